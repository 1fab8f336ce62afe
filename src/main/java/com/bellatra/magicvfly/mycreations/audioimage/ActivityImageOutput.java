/*
 * Shows the user's saved output in one shared GridView, as either an audio list built from
 * UtilFunctions.listOfSongs or a grid of MediaStore images whose path contains
 * CE_VideoEditor/MyImages, newest first. Two tab buttons set the static viewFlag, and init or
 * initImages reloads the chosen view. Most state is static and reaches the current screen through
 * activityContext, so static helpers and the shared handler can reload after an edit returns or a
 * deleted file is rescanned. Tapping an image opens a full-screen dialog to view, edit, delete or
 * share it. Audio paths can become the default or a contact's ringtone through permission
 * round-trips whose results come back to this activity.
 */
package com.bellatra.magicvfly.mycreations.audioimage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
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
import com.bellatra.magicvfly.mycreations.audioimage.audio.files.CustomAdapter;
import com.bellatra.magicvfly.mycreations.audioimage.audio.files.UtilFunctions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class ActivityImageOutput extends Activity {

    /**
     * The latest options dialog; each showImageOptions call replaces it, and its buttons dismiss
     * whatever this field holds at click time.
     */
    static Dialog optionsDialog;
    /**
     * Request code for the WRITE_CONTACTS runtime request; a grant continues into
     * setContactRingtone.
     */
    public static final int RequestPermissionCode = 7;
    /**
     * Used both as the activity request code for the system write-settings screen (API 23+) and as
     * the runtime permission request code below that level.
     */
    public static final int CODE_WRITE_SETTINGS_PERMISSION = 8;
    /**
     * Edit screen request code; a RESULT_OK return triggers a reload through handler.
     */
    private static final int RESULT_EDIT_ACTIVITY = 3333;
    /**
     * Item count of the last loaded view, set by init, initImages or setAdapter; it is saved
     * through setting.setVideoCount and decides whether the empty view shows.
     */
    static int countimg;
    static Settings setting;
    public static CustomAdapter customAdapter;
    /**
     * Grid position restored by setAdapter after the image adapter is attached; 0 scrolls to the
     * top.
     */
    public static int listFirstPos;
    public static GridView imagegridOutput;
    public static ImageOutputAdapter mGridAdapterImageOutput;
    /**
     * Built by setAdapter in cursor order, so a grid click position indexes straight into it.
     */
    static ArrayList<ImageOutputMediaModel> mGalleryModelList;
    /**
     * Closed in initImages' finally block, so it holds no readable rows once initImages returns.
     */
    static Cursor imageCursor;
    static LinearLayout emptyMsgText;
    static Button tvViewImg, tvEditImg, tvDeleteImg, tvShareImg;
    View vFast, vSlow;
    public LinearLayout mFastButton, mSlowButton;
    /**
     * 1 selects the audio list and any other value the image grid; the handler, the tab buttons
     * and onCreate branch on it.
     */
    static int viewFlag = 1;
    TextView currentPath;
    /**
     * Shared refresh point. The message content is ignored; it reloads whichever view viewFlag
     * selects, with 1 meaning the list from init and anything else meaning the image grid from
     * initImages.
     */
    public static Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (viewFlag == 1) {
                init();
            } else {
                initImages();
            }
        }
    };

    /**
     * Latest created instance; every static helper reads views, resources and the content resolver
     * through it, so onCreate must run before any of them.
     */
    public static ActivityImageOutput activityContext;

    public int flag_isshowallbuceketsOutput = 1;
    List<Integer> videoBucketListOutput = new ArrayList<Integer>();
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creations_image_audio);

        // Must be assigned before init or initImages, which both write the item count through
        // setting.
        setting = Settings.getSettings(this);
        // Set before any init call, because the static loaders resolve views through this
        // reference.
        activityContext = this;
        imagegridOutput = (GridView) findViewById(R.id.simpleListview);
        currentPath = (TextView) findViewById(R.id.txt);
        viewFlag = 1;

        mSlowButton = (LinearLayout) findViewById(R.id.btnSlowSpeed);
        mFastButton = (LinearLayout) findViewById(R.id.btnFastSpeed);
        buttonEffect(mSlowButton);
        buttonEffect(mFastButton);
        vSlow = (View) findViewById(R.id.vSlow);
        vFast = (View) findViewById(R.id.vFast);

        // AppFlags.activityType 6 opens the image grid; 5 or any other value opens the audio list.
        if (AppFlags.activityType == 5)
            viewFlag = 1;
        else if (AppFlags.activityType == 6)
            viewFlag = 2;
        else
            viewFlag = 1;
        // Ads appear only when no purchase is recorded; the banner stays hidden until onAdLoaded
        // fires and is requested only when online.
        if (!setting.getPurchaseFlag()) {
            if (MainActivity.interstitial != null && MainActivity.interstitial.isLoaded()) {
                MainActivity.interstitial.show();
            }
            adView = (AdView) findViewById(R.id.ad);
            adView.setVisibility(View.GONE);
            if (AppFlags.isOnline(this)) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                    }
                });
            }

        }
        // Audio tab: sets viewFlag to 1, so the check that follows always runs init; vSlow and
        // vFast mark which tab is active.
        mSlowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewFlag = 1;
                if (viewFlag == 1) {
                    init();
                } else {
                    initImages();
                }
                vSlow.setVisibility(View.VISIBLE);
                vFast.setVisibility(View.GONE);
            }
        });
        // Image tab: sets viewFlag to 2, so initImages runs, then moves the active-tab marker to
        // vFast.
        mFastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewFlag = 2;
                if (viewFlag == 1) {
                    init();
                } else {
                    initImages();
                }
                vSlow.setVisibility(View.GONE);
                vFast.setVisibility(View.VISIBLE);
            }
        });

        // Found before the first load, since init and initImages toggle it.
        emptyMsgText = (LinearLayout) findViewById(R.id.emptyView);


        if (viewFlag == 1) {
            init();
            vSlow.setVisibility(View.VISIBLE);
            vFast.setVisibility(View.GONE);
        } else {

            initImages();
            vSlow.setVisibility(View.GONE);
            vFast.setVisibility(View.VISIBLE);

        }

        // countimg was just set by init or initImages above, so this reflects the view that was
        // loaded.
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

    /**
     * Three independent checks: an edit that returned, a picked contact, and a return from the
     * write-settings screen.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_EDIT_ACTIVITY && resultCode == RESULT_OK) {

            try {
                // An empty message is enough; the handler ignores its content and reloads
                // whichever view viewFlag selects.
                handler.sendEmptyMessage(0);

            } catch (Exception e) {
            }
        }


        // Code 22 is the contact picker started by setContactRingtone; the returned Uri is the
        // picked contact, and its CUSTOM_RINGTONE is set to a file Uri built from FilePath.
        if (requestCode == 22 && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            final File sourceFile = new File(FilePath);

            final Uri newUri = Uri.fromFile(sourceFile);

            ContentValues values = new ContentValues();
            values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, newUri.toString());
            getContentResolver().update(uri, values, null, null);
            Toast.makeText(this, "Rigntone set!", Toast.LENGTH_SHORT).show();
        }
        // On API 23 and above, only a return with write access now granted continues to
        // setRingtone with the path kept in ringtonePath; otherwise nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == CODE_WRITE_SETTINGS_PERMISSION && android.provider.Settings.System.canWrite(this)) {
                Log.e("TAG", "MainActivity.CODE_WRITE_SETTINGS_PERMISSION success");
                setRingtone(ringtonePath);
            }
        }
    }

    /**
     * Rebuilds the image grid: resets counts and models, queries MediaStore, shows the grid or the
     * empty state, and closes the cursor.
     */
    private static void initImages() {

        String[] proj = {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_TAKEN};

        countimg = 0;
        imageCursor = null;
        mGridAdapterImageOutput = null;
        mGalleryModelList = null;
        imagegridOutput.setVisibility(View.VISIBLE);


        // Matches rows whose path contains CE_VideoEditor/MyImages and whose size is above 0, so
        // zero-byte files are left out; for example a path ending in
        // /CE_VideoEditor/MyImages/a.jpg with size 2048 matches.
        String where = MediaStore.Images.Media.DATA + " like ? AND " + MediaStore.Images.Media.SIZE + " > ?";
        // loadInBackground runs the query on the calling thread here and returns the cursor
        // directly, sorted by DATE_TAKEN descending.
        imageCursor = new CursorLoader(activityContext, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                proj, where, new String[]{"%" + "CE_VideoEditor/MyImages" + "%", "0"},
                MediaStore.Images.Media.DATE_TAKEN + " DESC").loadInBackground();


        if (imageCursor != null) {
            countimg = imageCursor.getCount();
            setting.setVideoCount(countimg);
        }
        // Bucket entries come from each row's id, path and name; duplicates by contains are
        // skipped, and only the first entry is used further on.
        List<ImageOutPutBucketEntry> list = new ArrayList<ImageOutPutBucketEntry>();
        try {
            // This pass leaves the cursor at its end; setAdapter repositions with moveToPosition,
            // so it still reads every row.
            while (imageCursor != null && imageCursor.moveToNext()) {

                ImageOutPutBucketEntry entry = new ImageOutPutBucketEntry(imageCursor.getInt(0), imageCursor.getString(1), imageCursor.getString(2));
                if (!list.contains(entry))
                    list.add(entry);
            }

            // Looked up again because init may have replaced the shared grid reference.
            imagegridOutput = (GridView) activityContext.findViewById(R.id.simpleListview);
            // No rows: the empty view shows, the grid hides and a toast reports that nothing was
            // found.
            if (imageCursor == null || imageCursor.getCount() <= 0) {
                if (countimg < 1 || imageCursor == null) {
                    emptyMsgText.setVisibility(View.VISIBLE);
                } else {
                    emptyMsgText.setVisibility(View.GONE);
                }
                imagegridOutput.setVisibility(View.GONE);
                Toast.makeText(activityContext, "No Image Found.", Toast.LENGTH_SHORT).show();

            } else {
                countimg = imageCursor.getCount();
                if (countimg < 1) {
                    emptyMsgText.setVisibility(View.VISIBLE);
                } else {
                    emptyMsgText.setVisibility(View.GONE);
                }

                // Safe to read index 0 here, because a non-empty cursor made the loop add at least
                // one entry; its values come from the newest row.
                setAdapter(imageCursor, list.get(0).bucketName, list.get(0).bucketId);
            }
        } finally {
            // Closing is safe after setAdapter because the rows were already copied into models.
            if (imageCursor != null) {
                imageCursor.close();
            }
        }

    }

    /**
     * Copies every cursor row into an ImageOutputMediaModel of path, id as text and an unselected
     * flag, then attaches a new adapter; an empty cursor leaves the grid untouched.
     */
    private static void setAdapter(Cursor imagecursor, String bucketName, int buckteId) {


        if (imagecursor.getCount() > 0) {
            mGalleryModelList = new ArrayList<ImageOutputMediaModel>();


            for (int i = 0; i < imagecursor.getCount(); i++) {
                imagecursor.moveToPosition(i);
                int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int idColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media._ID);
                ImageOutputMediaModel imgModel = new ImageOutputMediaModel(imagecursor.getString(dataColumnIndex).toString(), imagecursor.getInt(idColumnIndex) + "", false);

                mGalleryModelList.add(imgModel);
            }

            countimg = mGalleryModelList.size();
            mGridAdapterImageOutput = new ImageOutputAdapter(activityContext, 0, mGalleryModelList, false, bucketName, buckteId);
            imagegridOutput.setAdapter(mGridAdapterImageOutput);
            imagegridOutput.setSelection(listFirstPos);
            // A click opens the options dialog for the tapped model's file path.
            imagegridOutput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    System.gc();
                    showImageOptions(mGalleryModelList.get(position).url);
                }
            });
            activityContext.registerForContextMenu(imagegridOutput);
        }


    }

    /**
     * Asks before deleting; OK removes the MediaStore row and the file, then scans the path so the
     * reload waits until the scan has finished.
     */
    public static void alertForDelete(final String fileToDelete) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                activityContext);
        builder.setTitle("Delete");
        builder.setMessage("Do you want to delete this Image");
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Runs on the UI thread before the scan is started, so the scan sees the
                        // file already gone.
                        deleteFileFromSDCard(fileToDelete);

                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {

                                        MediaScannerConnection.scanFile(activityContext,
                                                new String[]{fileToDelete},
                                                null,
                                                new MediaScannerConnection.OnScanCompletedListener() {
                                                    @Override
                                                    public void onScanCompleted(String s, Uri uri) {

                                                        // The scan callback does not run on the UI thread;
                                                        // sending to handler moves the reload onto the
                                                        // handler's thread.
                                                        handler.sendEmptyMessage(0);
                                                    }
                                                });
                                    }
                                }).start();
                            }
                        }).start();

                    }
                });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.create().show();
    }

    /**
     * Deletes the MediaStore row with the exact path first, then removes the file if it is still
     * present.
     */
    private static void deleteFileFromSDCard(String filePath) {
        String selection = MediaStore.MediaColumns.DATA + "=?";

        activityContext.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, new String[]{filePath});
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Scales by display density and adds 0.5 before truncating, which rounds positive values; 10
     * at density 1.5 gives 15 + 0.5 = 15.5, truncated to 15.
     */
    public static int convertToDp(int value) {
        Resources r = activityContext.getResources();
        return (int) (value * r.getDisplayMetrics().density + 0.5f);
    }

    /**
     * Returns the smaller screen side, so 1080 by 1920 gives 1080 in either orientation.
     */
    @SuppressLint("NewApi")
    private static int getDimension() {

        Display display = activityContext.getWindowManager()
                .getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        if (width <= height)
            return width;
        else
            return height;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Resumes the banner, and hides it if a purchase has been recorded since it was shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
        if (setting.getPurchaseFlag()) {
            if (adView != null)
                adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Errors while destroying the banner are swallowed so super.onDestroy always runs.
        try {
            if (adView != null)
                adView.destroy();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Builds a full-screen, untitled, cancelable dialog for one image path; each button acts on
     * that path and then dismisses the dialog.
     */
    public static void showImageOptions(final String filename) {
        optionsDialog = new Dialog(activityContext);
        optionsDialog.getWindow();
        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        optionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window wd = optionsDialog.getWindow();
        wd.setGravity(Gravity.CENTER);
        wd.setLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        optionsDialog.setContentView(R.layout.img_options_dialog);
        optionsDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        optionsDialog.setCanceledOnTouchOutside(true);
        optionsDialog.setCancelable(true);
        optionsDialog.show();

        // Looked up after setContentView, which inflated these buttons into the dialog.
        tvViewImg = (Button) optionsDialog.findViewById(R.id.viewImg);
        tvEditImg = (Button) optionsDialog.findViewById(R.id.editImg);
        tvDeleteImg = (Button) optionsDialog.findViewById(R.id.deleteImg);
        tvShareImg = (Button) optionsDialog.findViewById(R.id.shareImg);

        buttonEffect(tvViewImg);
        buttonEffect(tvEditImg);
        buttonEffect(tvDeleteImg);
        buttonEffect(tvShareImg);
        tvViewImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewIntent = new Intent();
                viewIntent.setAction(android.content.Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.fromFile(new File(filename)), "image/*");
                activityContext.startActivity(viewIntent);
                optionsDialog.dismiss();
            }
        });
        tvEditImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(activityContext, ActivitEditImage.class);
                in.putExtra("imagePath", filename);
                // Started for result so onActivityResult can reload the grid once editing returns
                // RESULT_OK.
                activityContext.startActivityForResult(in, RESULT_EDIT_ACTIVITY);
                optionsDialog.dismiss();
            }
        });
        tvDeleteImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete confirmation is a separate dialog, so the options dialog is closed at
                // once.
                alertForDelete(filename);
                optionsDialog.dismiss();
            }
        });
        tvShareImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shares the file as image/jpeg through a chooser; if no app can take it,
                // ActivityNotFoundException is caught and nothing is shown.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Video Editor");
                emailIntent.setType("image/jpeg");
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filename)));

                try {

                    activityContext.startActivity(Intent.createChooser(emailIntent,
                            "Upload image via:"));

                } catch (ActivityNotFoundException ex) {

                }
                optionsDialog.dismiss();
            }
        });


    }

    /**
     * Darkens the view's background with a translucent black filter while pressed and clears it on
     * release; returning false leaves the event unconsumed so click listeners still fire.
     */
    public static void buttonEffect(View button) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Set Mode to be SRC_ATOP for setting color of button
                        // when pressed
                        v.getBackground().setColorFilter(0x4D000000, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                        // Clear the color filter
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;

                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Closes this screen; its View parameter fits a click handler signature.
     */
    public void actFinish(View view) {
        finish();
    }

    /**
     * Rebuilds the audio list in the shared grid: clears and reloads UtilFunctions.SONGS_LIST,
     * updates the count and empty view, and attaches a new CustomAdapter.
     */
    private static void init() {

        try {
            if (UtilFunctions.SONGS_LIST != null && UtilFunctions.SONGS_LIST.size() > 0) {
                UtilFunctions.SONGS_LIST.clear();
            }
        } catch (Exception e) {

        }

        imagegridOutput = null;
        System.gc();

        // Made visible again because initImages hides the same grid when it finds no images.
        imagegridOutput = (GridView) activityContext.findViewById(R.id.simpleListview);
        // The image tab hides the shared grid when it has no images.
        imagegridOutput.setVisibility(View.VISIBLE);
        // Replaces the image click listener with one that does nothing, so audio rows do not open
        // the image options dialog.
        imagegridOutput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            }
        });
        // Replaces the shared list with a fresh one, so the clear above only empties the old list.
        UtilFunctions.SONGS_LIST = UtilFunctions.listOfSongs(activityContext);
        countimg = UtilFunctions.SONGS_LIST.size();
        setting.setVideoCount(countimg);

        // The empty view changes only when its state disagrees with the new count; isShown is also
        // false when a parent is hidden.
        if (emptyMsgText.isShown() && countimg > 0) {
            emptyMsgText.setVisibility(View.GONE);

        } else if ((!emptyMsgText.isShown()) && (countimg < 1)) {
            emptyMsgText.setVisibility(View.VISIBLE);

        }

        customAdapter = null;
        System.gc();
        customAdapter = new CustomAdapter(activityContext, R.layout.adaptor_videolistitem,
                UtilFunctions.SONGS_LIST);
        imagegridOutput.setAdapter(customAdapter);
        imagegridOutput.setFastScrollEnabled(true);

    }

    /**
     * Path kept across the contact picker round-trip and read when request 22 returns.
     */
    String FilePath;

    /**
     * Stores the path, then opens the contact picker with request code 22.
     */
    public void setContactRingtone(String path) {
        FilePath = path;
        Intent contactPickerIntent = new Intent(
                Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);

        startActivityForResult(contactPickerIntent, 22);
    }

    /**
     * Path kept across the permission round-trip so setRingtone can use it once write access is
     * granted.
     */
    String ringtonePath;

    /**
     * Checks write-settings access in the way that fits the API level; when it is missing, both
     * branches come back with CODE_WRITE_SETTINGS_PERMISSION to the result handlers above and
     * below.
     */
    public void setDefaultRingtone(String path) {
        Log.e("TAG", "setDefaultRingtone");
        ringtonePath = path;

        boolean settingsCanWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settingsCanWrite = android.provider.Settings.System.canWrite(this);
        } else {
            int resultWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS);
            settingsCanWrite = resultWrite == PackageManager.PERMISSION_GRANTED;
        }

        if (settingsCanWrite) {
            setRingtone(ringtonePath);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The system screen is opened for this package only, through a package: data Uri.
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + this.getPackageName()));
            startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_SETTINGS}, CODE_WRITE_SETTINGS_PERMISSION);
        }
    }

    /**
     * Always copies to the same media/ringtone/myRingTone.mp3, so each call replaces the previous
     * ringtone file and its MediaStore row. It then inserts a row flagged as ringtone, notification
     * and alarm, and makes that row the default ringtone. A failed copy or insert sets nothing.
     */
    public void setRingtone(String fromPath) {

        // Save .mp3 to sdcard
        String ringtoneDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "media/ringtone";

        // Creates the ringtone directory, including missing parents, before copying into it.
        File dirMusic = new File(ringtoneDir);
        if (!dirMusic.exists()) {
            dirMusic.mkdirs();
        }
        File sourceFile = new File(fromPath);
        File ringtoneFile = new File(ringtoneDir + "/myRingTone.mp3");
        // The previous copy's row goes first (with its file), so the fixed path can be inserted again.
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                new String[]{ringtoneFile.getAbsolutePath()});
        // The copy result gates the MediaStore insert below.
        boolean copied = copyFile(sourceFile, ringtoneFile);

        // Insert it into the database
        ContentResolver contentResolver = getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
        contentValues.put(MediaStore.MediaColumns.TITLE, "My Ringtone");
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        // Read after the copy, so the size is that of the new file.
        contentValues.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
        contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        contentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
        contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // Picks the internal or external audio collection from where the path sits.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath());
        final Uri ringtoneUri = copied ? contentResolver.insert(uri, contentValues) : null;
        if (ringtoneUri == null) {
            Toast.makeText(this, "Ringtone not set!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Set it as ringtone
        try {
            // Writes the system default ringtone; any Throwable, including a missing permission,
            // ends in the failure toast instead of a crash.
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, ringtoneUri);
            Toast.makeText(this, "Rigntone set!", Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Toast.makeText(this, "Ringtone not set!", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Returns whether dst now holds the whole source. A missing source returns false without
     * creating dst; a copy error returns false too.
     */
    private boolean copyFile(File src, File dst) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            if (!src.exists()) {
                return false;
            }

            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();

            if (outChannel != null && inChannel != null) {
                // One transfer from position 0 for the source's full size.
                outChannel.transferFrom(inChannel, 0, inChannel.size());
            }
            return true;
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
     * Path kept while the WRITE_CONTACTS request is pending and passed to setContactRingtone on
     * grant.
     */
    String contactRingtonePath;

    /**
     * Stores the path and asks for WRITE_CONTACTS; the answer arrives in
     * onRequestPermissionsResult under RequestPermissionCode.
     */
    public void RequestMultiplePermission(String path) {
        contactRingtonePath = path;
        // Creating String Array with Permissions.
        ActivityCompat.requestPermissions(ActivityImageOutput.this, new String[]
                {
                        Manifest.permission.WRITE_CONTACTS
                }, RequestPermissionCode);
    }

    /**
     * Dispatches on the request code; an empty grantResults array, as with a cancelled request,
     * leaves both cases doing nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RequestPermissionCode:

                if (grantResults.length > 0) {
                    boolean callPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                    if (callPermission) {

                        Toast.makeText(ActivityImageOutput.this, "Permission Granted", Toast.LENGTH_LONG).show();
                        setContactRingtone(contactRingtonePath);
                    } else {
                        Toast.makeText(ActivityImageOutput.this, "Permission Denied", Toast.LENGTH_LONG).show();
                    }
                }

                break;
            case CODE_WRITE_SETTINGS_PERMISSION:
                // Reached from setDefaultRingtone's runtime request below API 23; on a grant it
                // sets the ringtone from ringtonePath.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(ringtonePath);
                }
                break;
        }
    }

    /**
     * Reports whether WRITE_CONTACTS is granted, checked against the application context.
     */
    public boolean CheckingPermissionIsEnabledOrNot() {

        int FirstPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_CONTACTS);
        return FirstPermissionResult == PackageManager.PERMISSION_GRANTED;
    }
}
