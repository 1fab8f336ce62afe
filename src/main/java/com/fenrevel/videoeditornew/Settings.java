/*
 * Stores a few app flags and counters in one private SharedPreferences file, with a getter and
 * setter per key. A single editor created in the constructor is reused, and every setter puts one
 * key and commits before returning. getSettings hands out one shared instance, built from the
 * first context it receives.
 */
package com.fenrevel.videoeditornew;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
    private SharedPreferences appSharedPrefs;
    private SharedPreferences.Editor prefsEditor;
    private String VIDEO_TEXT_SETTINGS = "cevideosettings";
    private String purchaseFlag = "purchaseFlag";
    private String neverFlag = "neverFlag";
    private String ratingFlag = "ratingFlag";
    private String videoCount = "videoCount";
    private String viewType = "viewType";
    private String COUNTER="COUNTER";
    /**
     * Shared instance. Once it is set, later getSettings calls ignore their context argument;
     * calling the public constructor directly gives a separate object over the same file.
     */
    private static Settings settings;

    public Settings(Context context) {
        this.appSharedPrefs = context.getSharedPreferences(VIDEO_TEXT_SETTINGS, Context.MODE_PRIVATE);
        // Each setter's put is followed by commit(), which writes on the calling thread and
        // returns a success flag that these setters discard.
        this.prefsEditor = appSharedPrefs.edit();
    }
    public static Settings getSettings(Context context){
        if(settings==null){
            settings=new Settings(context);
        }
        return settings;
    }
    public void setPurchaseFlag(boolean flag) {
        prefsEditor.putBoolean(purchaseFlag, flag).commit();
    }

    public boolean getPurchaseFlag() {
        return appSharedPrefs.getBoolean(purchaseFlag, false);
    }
    public void setViewType(int flag) {
        prefsEditor.putInt(viewType, flag).commit();
    }

    public int getViewType() {
        // The view type defaults to 2 when nothing has been stored yet.
        return appSharedPrefs.getInt(viewType, 2);
    }

    public boolean getNeverFlag() {
        return appSharedPrefs.getBoolean(neverFlag, false);
    }

    public void setNeverFlag(boolean neverFlagValue) {
        prefsEditor.putBoolean(neverFlag, neverFlagValue).commit();
    }
    public boolean getRatingFlag() {
        return appSharedPrefs.getBoolean(ratingFlag, false);
    }

    public void setRatingFlag(boolean ratingFlagValue) {
        prefsEditor.putBoolean(ratingFlag, ratingFlagValue).commit();
    }
    public void setVideoCount(int count){
        prefsEditor.putInt(videoCount, count).commit();
    }
    public int getVideoCount() {
        // Both counters default to 0 and are overwritten whole, so raising one means get, add and
        // set.
        return appSharedPrefs.getInt(videoCount, 0);
    }
    public void setCounter(int count){
        prefsEditor.putInt(COUNTER, count).commit();
    }
    public int getCounter(){
        return appSharedPrefs.getInt(COUNTER, 0);
    }

}
