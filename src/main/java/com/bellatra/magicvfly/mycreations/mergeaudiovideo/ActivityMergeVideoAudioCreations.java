/*
 * Lists the app's saved creations in one grid with two tabs. The first tab shows MediaStore videos
 * whose path contains CE_VideoEditor/ plus videoFolder1. The second shows videoFolder2 the same
 * way or, when that is null, the song list from UtilFunctionsMergeAudio. onCreate, the tab buttons
 * and the static handler all rebuild the grid through initVideo or init, picked by viewFlag, and
 * each rebuild recounts countimg and toggles the empty view. Deleting goes through a confirm
 * dialog, a MediaStore delete and a media scan whose callback posts to the handler. Ringtone
 * actions first obtain WRITE_SETTINGS or WRITE_CONTACTS and keep the file path in a field until
 * the permission or picker result comes back.
 */
package com.bellatra.magicvfly.mycreations.mergeaudiovideo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;

import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.Settings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bellatra.magicvfly.MainActivity;
import com.bellatra.magicvfly.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Hosts a merged-video tab (viewFlag 1) and an audio tab (viewFlag 2). Most state is static, so
 * the static helpers reach the views of whichever instance last ran onCreate through
 * activityContext; calling them before onCreate fails with a null reference.
 */
public class ActivityMergeVideoAudioCreations extends Activity {

    /**
     * An OK result carrying this request code makes onActivityResult rebuild the current tab
     * through the handler.
     */
    private static final int RESULT_EDIT_ACTIVITY = 3333;
    /**
     * Set by setContactRingtone and read when the contact picker returns with request code 22;
     * onActivityResult turns it into a file URI.
     */
    String FilePath;
    public static CustomAdapterMergeAudio customAdapter;
    /**
     * Number of items in the tab built last; initVideo and init set it, and onCreate shows the
     * empty view when it is below 1.
     */
    static int countimg;
    /**
     * 1 selects the video tab, 2 the second tab; listOfVideos reads it to pick the folder and the
     * handler reads it to pick the builder.
     */
    static int viewFlag = 1;
    static Dialog audDialog;
    static LinearLayout emptyMsgText;
    static Button tvDeleteImg;
    static Button tvEditImg;
    static Button tvShareImg;
    static Button tvViewImg;

    public static final int RequestPermissionCode = 7;

    public static final int CODE_WRITE_SETTINGS_PERMISSION = 8;

    public static GridView imagegridOutput;
    /**
     * Latest instance, assigned in onCreate; the static helpers take their views, content
     * resolver, window and folder fields from it.
     */
    public static ActivityMergeVideoAudioCreations activityContext;
    public static AdapterMergeVideo mGridAdapterVideoOutput;

    /**
     * First visible grid position, saved by deleteVideo; both builders scroll back to it with
     * setSelection after rebuilding.
     */
    public static int listFirstPos;
    public int flag_isshowallbuceketsOutput = 1;

    static Cursor videoCursorOutput;
    TextView currentPath;


    /**
     * mSlowButton switches to the first tab and mFastButton to the second; vSlow and vFast are the
     * markers shown under the active one.
     */
    public LinearLayout mSlowButton;
    public LinearLayout mFastButton;
    View vSlow;
    View vFast;
    /**
     * contactRingtonePath waits for the WRITE_CONTACTS result; ringtonePath waits for the
     * write-settings result, which arrives in onActivityResult or onRequestPermissionsResult
     * depending on the API level.
     */
    String contactRingtonePath;
    String ringtonePath;


    AdView adView;
    /**
     * Static so initVideo and init can store the item count without an instance.
     */
    static Settings setting;

    /**
     * Folders under CE_VideoEditor of the two tabs and the activityType that opens on the second.
     * The other creation lists set them before calling onCreate; without a second folder that tab
     * lists the merged audio.
     */
    protected String videoFolder1 = "MyMergeVideo";
    protected String videoFolder2;
    protected int secondTabType = 16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creations_mergeaudiovideo);

        // setting and activityContext have to be assigned before initVideo or init run further
        // down, because both read them statically.
        setting = Settings.getSettings(this);

        activityContext = this;
        imagegridOutput = (GridView) findViewById(R.id.simpleListview);
        currentPath = (TextView) findViewById(R.id.txt);
        viewFlag = 1;

        mSlowButton  = (LinearLayout) findViewById(R.id.btnSlowSpeed);
        mFastButton  = (LinearLayout)findViewById(R.id.btnFastSpeed);

        // The touch listener only tints the background while the button is pressed; it returns
        // false, so the click listeners below still fire.
        buttonEffect(mSlowButton);
        buttonEffect(mFastButton);

        vSlow = findViewById(R.id.vSlow);
        vFast = findViewById(R.id.vFast);

        // activityType 16 (secondTabType) opens on the audio tab; 15 and every other value open on
        // videos.
        if (AppFlags.activityType == 15) {
            viewFlag = 1;
        } else if (AppFlags.activityType == secondTabType) {
            viewFlag = 2;
        } else {
            viewFlag = 1;
        }


        // Ads run only for users without a purchase: a loaded interstitial is shown, and the
        // banner stays hidden until onAdLoaded reveals it. The request and the listener are set
        // only while online, and adView stays null for purchasers.
        if(! setting.getPurchaseFlag()){
            if (MainActivity.interstitial != null) {
                if (MainActivity.interstitial.isLoaded()) {
                    MainActivity.interstitial.show();
                }
            }
            adView = (AdView)findViewById(R.id.ad);
            adView.setVisibility(View.GONE);


            if (AppFlags.isOnline(this)) {
                AdRequest adRequest = new AdRequest.Builder().build();

                adView.loadAd(adRequest);

            adView.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });
            }

        }

        // viewFlag is set to 1 just before the check, so this button always calls initVideo and
        // then moves the marker to the first tab.
        mSlowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                viewFlag = 1;
                if (viewFlag == 1)
                    initVideo();
                else
                    init();

                vSlow.setVisibility(View.VISIBLE);
                vFast.setVisibility(View.GONE);
            }
        });

        // viewFlag is set to 2, so this button always calls init, which in turn delegates to
        // initVideo when videoFolder2 is set.
        mFastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                viewFlag = 2;
                if (viewFlag == 1)
                    initVideo();
                else
                    init();

                vSlow.setVisibility(View.GONE);
                vFast.setVisibility(View.VISIBLE);
            }
        });


        // Must be looked up before the tab is built below, because initVideo and init both toggle
        // it.
        emptyMsgText = (LinearLayout) findViewById(R.id.emptyView);

        if (viewFlag == 1) {
            initVideo();
            vSlow.setVisibility(View.VISIBLE);
            vFast.setVisibility(View.GONE);
        } else {
            init();
            vSlow.setVisibility(View.GONE);
            vFast.setVisibility(View.VISIBLE);
        }

        // countimg now holds the size of the tab just built, so the empty view matches it.
        if (countimg < 1) {
            emptyMsgText.setVisibility(View.VISIBLE);
        } else {
            emptyMsgText.setVisibility(View.GONE);
        }

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_EDIT_ACTIVITY
                && resultCode == Activity.RESULT_OK) {
            try {
                // The refresh runs through the handler, and any exception from sending the message
                // is ignored.
                handler.sendEmptyMessage(0);
            } catch (Exception e) {

            }
        }
        // Contact picked: assign the chosen file as that contact's ringtone
        if (requestCode == 22 && resultCode == Activity.RESULT_OK) {
            Uri contactUri = data.getData();

            Uri ringtoneUri = Uri.fromFile(new File(FilePath));


            ContentValues values = new ContentValues();
            values.put(ContactsContract.Contacts.CUSTOM_RINGTONE,
                    ringtoneUri.toString());
            getContentResolver().update(contactUri, values, null, null);
            Toast.makeText(this, "Rigntone set!", Toast.LENGTH_SHORT).show();
        }

        // The result code from the write-settings screen is not checked; canWrite decides whether
        // the saved ringtonePath is applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == CODE_WRITE_SETTINGS_PERMISSION && android.provider.Settings.System.canWrite(this)) {
                Log.e("TAG", "MainActivity.CODE_WRITE_SETTINGS_PERMISSION success");
                setRingtone(ringtonePath);
            }
        }
    }

    /**
     * Counts the list from listOfVideos and stores the count in setting only when it is nonzero.
     * It then either installs a new AdapterMergeVideo scrolled to listFirstPos or hides the grid,
     * shows the empty view and shows a toast.
     */
    private static void initVideo() {
        countimg = 0;
        imagegridOutput.setVisibility(View.VISIBLE);
        ArrayList<MyCreationsMediaModelMergeVideo> videos = listOfVideos();
        countimg = videos.size();
        if (countimg > 0) {
            setting.setVideoCount(countimg);
        }
        try {
            // Looked up again from activityContext on every rebuild, so the grid belongs to the
            // latest instance.
            imagegridOutput = (GridView) activityContext.findViewById(R.id.simpleListview);

            if (countimg > 0) {
                emptyMsgText.setVisibility(View.GONE);
                mGridAdapterVideoOutput = new AdapterMergeVideo(activityContext, R.layout.adapter_gridview_my_creations, videos);


                imagegridOutput.setAdapter(mGridAdapterVideoOutput);
                imagegridOutput.setSelection(listFirstPos);

            } else {
                // countimg is below 1 in this branch, so this check always shows the empty view.
                if (countimg < 1 || videoCursorOutput == null) {
                    emptyMsgText.setVisibility(View.VISIBLE);
                } else {
                    emptyMsgText.setVisibility(View.GONE);
                }

                imagegridOutput.setVisibility(View.GONE);
                Toast.makeText(activityContext,
                        "No video Found.", Toast.LENGTH_SHORT).show();
            }
        } finally {
            if (videoCursorOutput != null) {
                videoCursorOutput.close();
            }
        }
    }

    /**
     * Columns requested by listOfVideos; only DATA is read from each row.
     */
    static String[] proj = {MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.VideoColumns.DISPLAY_NAME,
            MediaStore.Video.VideoColumns.SIZE,
            MediaStore.Video.VideoColumns.DATE_TAKEN};



    /**
     * Synchronous query (loadInBackground runs on the calling thread) for the video folder of the
     * current tab, newest DATE_TAKEN first. Returns an empty list, never null, when nothing
     * matches or the cursor is null.
     */
    public static ArrayList<MyCreationsMediaModelMergeVideo> listOfVideos() {

        Cursor cursor = null;
        System.gc();
        final Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        CursorLoader videoLoader;
        if (viewFlag == 1) {
            final String orderBy = MediaStore.Video.Media.DATE_TAKEN;
            // With the default folder the pattern is "%CE_VideoEditor/MyMergeVideo%". The trailing
            // % also matches longer folder names that start with it, and "_size > 0" drops rows
            // with no data.
            videoLoader = new CursorLoader(activityContext, contentUri, proj, "_data like ? AND _size > ?", new String[]{"%CE_VideoEditor/" + activityContext.videoFolder1 + "%", "0"}, orderBy + " DESC");
            cursor = videoLoader.loadInBackground();
        } else {
             final String orderBy = MediaStore.Video.Media.DATE_TAKEN;
            videoLoader = new CursorLoader(activityContext, contentUri, proj, "_data like ? AND _size > ?", new String[]{"%CE_VideoEditor/" + activityContext.videoFolder2 + "%", "0"}, orderBy + " DESC");
            cursor = videoLoader.loadInBackground();
        }

        ArrayList<MyCreationsMediaModelMergeVideo> gridviewModelArrayList = new ArrayList<MyCreationsMediaModelMergeVideo>();

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // The count check guarantees a first row, so the do-while reads it before
                // advancing.
                cursor.moveToFirst();
                do {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                    String videoPath = cursor.getString(columnIndex).toString();

                    // Each row becomes a model holding its file path, created with false as its
                    // second argument.
                    MyCreationsMediaModelMergeVideo model = new MyCreationsMediaModelMergeVideo(videoPath, false);
                    gridviewModelArrayList.add(model);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return gridviewModelArrayList;
    }

    public static void deleteVideo(final String fileToDelete) {
        // Saved before the dialog so the rebuild after deletion returns to the same place in the
        // grid.
        listFirstPos = imagegridOutput.getFirstVisiblePosition();


        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activityContext);
        alertDialog.setTitle("Delete");
        alertDialog.setMessage("Do you want to delete this video?");

        alertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The row is removed first. The scan then runs on a new thread, and its
                        // completion callback sends the handler message that rebuilds the current
                        // tab.
                        deleteFileFromSDCard(fileToDelete);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                MediaScannerConnection.scanFile(activityContext.getApplicationContext(),
                                        new String[]{fileToDelete}, null,
                                        new MediaScannerConnection.OnScanCompletedListener() {
                                            public void onScanCompleted(String path,
                                                                        Uri uri) {
                                                handler.sendEmptyMessage(0);
                                            }
                                        });
                            }
                        }).start();
                    }
                });

        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.create().show();

    }

    /**
     * Any message rebuilds the tab selected by viewFlag; the message content is ignored. Both
     * onActivityResult and the delete scan callback post here.
     */
    static public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (viewFlag == 1) {
                initVideo();
            } else {
                init();
            }

        }

    };

    private static void deleteFileFromSDCard(String fileToDelete) {
        // Removes only the MediaStore video rows whose DATA equals the path exactly.
        activityContext.getContentResolver().delete(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.VideoColumns.DATA + "=?",
                new String[]{fileToDelete});

    }

    /**
     * Converts a dp value to pixels: it multiplies by the display density and adds 0.5 before
     * truncating, so 10 at density 2.625 gives 26.75 and then 26.
     */
    public static int convertToDp(int size) {
        return (int) (size * activityContext.getResources().getDisplayMetrics().density + 0.5f);
    }

    @SuppressLint("NewApi")
    private static int getDimension() {
        Display display = activityContext.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Returns the shorter screen side, so a 1080 by 2340 display gives 1080 in either
        // orientation.
        return (size.x > size.y) ? size.y : size.x;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();


    }

    @Override
    protected void onResume() {
        super.onResume();

        // adView is null for purchasers. A purchase made while the activity was away also hides an
        // existing banner here.
        if (adView != null) {
            adView.resume();
        }
        if(setting.getPurchaseFlag()){
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        try {
            // Any error thrown while destroying the banner is swallowed so super.onDestroy still
            // runs.
            if (adView != null) {
                adView.destroy();
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    public static void buttonEffect(View button){
        button.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // The ARGB filter darkens the background on press, and ACTION_UP removes
                        // it again.
                        v.getBackground().setColorFilter(0x4d000000, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                // Returning false leaves the event unconsumed, so normal click handling continues.
                return false;
            }
        });
    }

    public static void DoneWithselectAudio(String path) {

    }

    public void actFinish(View v) {
        this.finish();
    }
    /**
     * Builds the audio tab from UtilFunctionsMergeAudio (a list with a second video folder shows
     * that folder instead). The shared SONGS_LIST is cleared and then replaced, and unlike
     * initVideo the count is stored even when it is zero.
     */
    private static void init() {
        if (activityContext.videoFolder2 != null) {
            initVideo();
            return;
        }
        try {
            // SONGS_LIST is shared; it is emptied here before being replaced with a fresh list,
            // and any exception during the clear is ignored.
            if (UtilFunctionsMergeAudio.SONGS_LIST != null && UtilFunctionsMergeAudio.SONGS_LIST.size() > 0) {
                UtilFunctionsMergeAudio.SONGS_LIST.clear();
            }
        }catch (Exception e){

        }
        imagegridOutput = null;
        System.gc();
        // The grid is looked up again from the current activityContext before the new adapter is
        // attached.
        imagegridOutput = (GridView) activityContext.findViewById(R.id.simpleListview);
        UtilFunctionsMergeAudio.SONGS_LIST = UtilFunctionsMergeAudio.listOfSongs(activityContext);
        countimg = UtilFunctionsMergeAudio.SONGS_LIST.size();
        setting.setVideoCount(countimg);
        // Visibility changes only when it disagrees with the count. With no songs the grid itself
        // stays visible and just gets an empty adapter.
        if (emptyMsgText.isShown() && countimg > 0) {
            emptyMsgText.setVisibility(View.GONE);
            imagegridOutput.setVisibility(View.VISIBLE);
        } else if (!emptyMsgText.isShown() && countimg < 1) {
            emptyMsgText.setVisibility(View.VISIBLE);
        }

        customAdapter = null;
        System.gc();
            // The adapter is built directly over the shared SONGS_LIST.
            customAdapter = new CustomAdapterMergeAudio(activityContext, R.layout.adaptor_videolistitem, UtilFunctionsMergeAudio.SONGS_LIST);
        imagegridOutput.setAdapter(customAdapter);
        // listFirstPos is shared with the video tab, so both tabs restore the same saved position.
        imagegridOutput.setSelection(listFirstPos);
        imagegridOutput.setFastScrollEnabled(true);
    }

    /**
     * Keeps the path in FilePath and opens the contact picker; onActivityResult with request code
     * 22 finishes the assignment.
     */
    public void setContactRingtone(String PathStr) {
        FilePath = PathStr;
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, 22);



    }

    public void setDefaultRingtone(String PathStr) {
        Log.e("TAG", "setDefaultRingtone");
        ringtonePath = PathStr;

        // On API 23 and later WRITE_SETTINGS is granted through the system settings screen, with
        // the result arriving in onActivityResult. Earlier versions use a runtime request answered
        // in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (android.provider.Settings.System.canWrite(this)) {
                setRingtone(ringtonePath);
            } else {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + this.getPackageName()));
                startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
                setRingtone(ringtonePath);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_SETTINGS}, CODE_WRITE_SETTINGS_PERMISSION);
            }
        }


    }

    /**
     * Copies the file to one fixed name, myRingTone.mp3, so each call replaces the previous copy
     * and its MediaStore row. It then registers a row flagged as ringtone, notification and alarm,
     * and makes it the default ringtone. A failed copy or insert sets nothing.
     */
    public void setRingtone(String PathStr) {

        // Fixed folder media/ringtone under external storage; mkdirs is harmless when the folder
        // already exists, and its result is ignored.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/media/ringtone";
        File dst = new File(path);
        dst.mkdirs();

        File src = new File(PathStr);
        File dest = new File(path + "/myRingTone.mp3");

        // The previous copy's row goes first (with its file), so the fixed path can be inserted again.
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                new String[]{dest.getAbsolutePath()});
        // The copy happens after the old row is deleted, so the new file gets a fresh row below.
        boolean copied = copyFile(src, dest);

        ContentResolver resolver = this.getContentResolver();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, dest.getAbsolutePath());

        values.put(MediaStore.MediaColumns.TITLE, "My Ringtone");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        // The size is read after the copy; when the copy fails the insert is skipped anyway.
        values.put(MediaStore.MediaColumns.SIZE, dest.length());
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // Picks the audio table that matches the destination path.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(dest.getAbsolutePath());
        Uri newUri = copied ? resolver.insert(uri, values) : null;
        if (newUri == null) {
            Toast.makeText(this, "Ringtone not set!", Toast.LENGTH_SHORT).show();
            return;
        }


        try {
            // Only the default phone ringtone is changed here, even though the row is also flagged
            // as notification and alarm.
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);
            Toast.makeText(this, "Rigntone set!", Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Toast.makeText(this, "Ringtone not set!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Copies the whole file in one transferFrom starting at offset 0. Returns false when src does
     * not exist or the copy fails.
     */
    private boolean copyFile(File src, File dst) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            // A missing source opens nothing, and the method returns false.
            if (src.exists()) {
                inChannel = new FileInputStream(src).getChannel();
                outChannel = new FileOutputStream(dst).getChannel();
                if (inChannel != null && outChannel != null) {
                    // One transfer writes from position 0 of dst, with a count equal to the source
                    // file's size.
                    outChannel.transferFrom(inChannel, 0, inChannel.size());
                }
            }
            // True once the source exists and the transfer returned without throwing.
            return src.exists();
        } catch (Exception e) {
            return false;
        } finally {
            if (inChannel != null) {
                try {
                    inChannel.close();
                    if (outChannel != null) {
                        outChannel.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * The path is kept so the contact picker can be opened once WRITE_CONTACTS is granted (case
     * RequestPermissionCode below).
     */
    public void RequestMultiplePermission(String path) {
        contactRingtonePath=path;
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_CONTACTS}, RequestPermissionCode);

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case RequestPermissionCode:
                // An empty grantResults array, as when the request is interrupted, changes
                // nothing.
                if (grantResults.length > 0) {

                    boolean RecordPermissionStatus =
                            grantResults[0] == PackageManager.PERMISSION_GRANTED;

                    if (RecordPermissionStatus) {

                        Toast.makeText(this, "Permission Granted", Toast.LENGTH_LONG).show();

                        // Permission granted: the stored path goes on to the contact picker.
                        setContactRingtone(contactRingtonePath);
                    } else {

                        Toast.makeText(this,"Permission Denied",Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case CODE_WRITE_SETTINGS_PERMISSION:
                // This branch is the answer to the pre-API-23 WRITE_SETTINGS request and applies
                // the saved ringtonePath.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(ringtonePath);
                }
                break;
        }
    }

    /**
     * Only checks WRITE_CONTACTS and requests nothing; RequestMultiplePermission asks for it.
     */
    public boolean CheckingPermissionIsEnabledOrNot() {

        int WriteContactPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_CONTACTS);

        return WriteContactPermissionResult == PackageManager.PERMISSION_GRANTED;
    }

}
