/*
 * Reuses UtilFunctions for the joined audio files: listOfSongs runs the shared media-store query
 * on MyMergeAudios and wraps each path and duration row in a MediaItemMergeAudio, and getDuration
 * gives the same time format.
 */
package com.bellatra.magicvfly.mycreations.mergeaudiovideo;

import android.content.Context;

import com.bellatra.magicvfly.mycreations.audioimage.audio.files.UtilFunctions;

import java.util.ArrayList;

/**
 * The audio files the app joined into CE_VideoEditor/MyMergeAudios, newest first.
 */
public class UtilFunctionsMergeAudio {
    public static ArrayList<MediaItemMergeAudio> SONGS_LIST = new ArrayList<MediaItemMergeAudio>();

    public static ArrayList<MediaItemMergeAudio> listOfSongs(Context context) {
        ArrayList<MediaItemMergeAudio> songs = new ArrayList<MediaItemMergeAudio>();
        for (String[] row : UtilFunctions.listOfAudio(context, "MyMergeAudios")) {
            // row[1] is made by String.valueOf of a long in listOfAudio, so parseLong reads it
            // back.
            songs.add(new MediaItemMergeAudio(row[0], Long.parseLong(row[1])));
        }
        return songs;
    }

    public static String getDuration(long milliseconds) {
        return UtilFunctions.getDuration(milliseconds);
    }
}
