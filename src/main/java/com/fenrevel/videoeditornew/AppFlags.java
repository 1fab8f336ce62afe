/*
 * Process-wide static fields that screens and services read and write directly. The last writer
 * wins, and every reader sees the same values and the same list instances. Two helpers give the
 * blank-audio path and the network state.
 */
package com.fenrevel.videoeditornew;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.bellatra.magicvfly.mergevideo.VideoSegmentsDetailsMerge;
import com.bellatra.magicvfly.videotoaudioextractor.VideoSegmentsDetails;

import java.io.File;
import java.util.ArrayList;

/**
 * State shared by the screens and the export services: which tool runs, the running export's
 * progress and paths, and the segments picked for merging.
 */
public class AppFlags {
    /** The tool picked on a home screen; it selects the editor and the creation list. */
    public static int activityType = 1;
    /**
     * True while a service exports. The progress screen keeps polling until it drops, then opens
     * the creation list.
     */
    public static boolean isVideoConversionProgress = false;
    /** Set by the progress screen's Cancel: the running service stops and deletes its output. */
    public static boolean isVideoDeleteConversionProgress = false;
    /** 0 to 100. */
    public static int progressVal = 0;
    /** 0 while the picture is processed, 1 while the sound is. */
    public static int vidProcess = 0;
    /** The source video of the running export. */
    public static String strVidPath = "";
    /** The output file of the running export. */
    public static String strname = "";
    /** Frame rate the recorders use; editors set it to the source's rate. */
    public static double frameValue = 24;
    /**
     * Both lists live as long as the process and are shared, not copied, between screens.
     */
    public static ArrayList<VideoSegmentsDetailsMerge> VIDEO_DETAILS_LIST = new ArrayList<VideoSegmentsDetailsMerge>();
    public static ArrayList<VideoSegmentsDetails> VIDEO_DETAILS_LIST_AUDIO = new ArrayList<VideoSegmentsDetails>();

    /** Where the bundled blank audio is copied, for merged clips that have no sound. */
    public static String getaudiopath() {
        // mkdirs does nothing when the folder already exists, and its result is not checked. The
        // path is returned whether or not the file is there yet.
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VideoEditor");
        dir.mkdirs();
        return new File(dir, "blankaudio.wav").getAbsolutePath();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network, as in airplane mode, gives false rather than a null error.
        return netInfo != null && netInfo.isConnected();
    }
}
