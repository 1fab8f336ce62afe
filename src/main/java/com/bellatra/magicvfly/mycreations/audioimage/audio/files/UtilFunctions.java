/*
 * Queries the media store for audio files whose path lies under one CE_VideoEditor subfolder and
 * turns each row into a path and a duration. listOfAudio does the query for any folder,
 * listOfSongs applies it to MyAudio and wraps each row in a MediaItem, and getDuration formats
 * milliseconds for display.
 */
package com.bellatra.magicvfly.mycreations.audioimage.audio.files;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * The MP3 files the app wrote to CE_VideoEditor/MyAudio, newest first, read from the media
 * store.
 */
public class UtilFunctions {
    public static ArrayList<MediaItem> SONGS_LIST = new ArrayList<MediaItem>();

    public static ArrayList<MediaItem> listOfSongs(Context context) {
        ArrayList<MediaItem> songs = new ArrayList<MediaItem>();
        for (String[] row : listOfAudio(context, "MyAudio")) {
            // row[1] always comes from String.valueOf of a long, so parseLong reads it back
            // without fail.
            songs.add(new MediaItem(row[0], Long.parseLong(row[1])));
        }
        return songs;
    }

    /**
     * Path and duration (ms, "0" when unknown) of each audio file under
     * CE_VideoEditor/&lt;folder&gt;, newest first.
     */
    public static ArrayList<String[]> listOfAudio(Context context, String folder) {
        ArrayList<String[]> rows = new ArrayList<String[]>();
        String[] projection = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};
        // The LIKE pattern matches the folder anywhere in the path, and DATE_ADDED DESC puts the
        // newest file first.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.Media.DATA + " like ?", new String[]{"%CE_VideoEditor/" + folder + "/%"},
                MediaStore.Audio.Media.DATE_ADDED + " DESC");
        // A null cursor gives an empty list, so callers need no null check.
        if (cursor == null) {
            return rows;
        }
        while (cursor.moveToNext()) {
            rows.add(new String[]{cursor.getString(0), String.valueOf(cursor.getLong(1))});
        }
        cursor.close();
        return rows;
    }

    /**
     * Formats milliseconds as minutes:seconds, with hours in front when there are any, for
     * example 75500 gives "1:15" and 3725000 gives "1:02:05".
     */
    public static String getDuration(long milliseconds) {
        long seconds = milliseconds / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        // Seconds are reduced after minutes are taken from the full count: 75500 ms is 75 s,
        // giving 1 minute and 15 seconds; 5000 ms gives "0:05".
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }
}
