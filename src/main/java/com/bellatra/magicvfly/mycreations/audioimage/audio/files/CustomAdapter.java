/*
 * Lists audio MediaItems as one-column rows that show file name, duration and size beside play,
 * delete, share and more-options buttons. Each bind stores the item's path in every button's tag.
 * Each click reads that tag back and hands the path to its action: playing through an ACTION_VIEW
 * intent, sharing the MediaStore content URI, deleting after confirmation, or a ringtone menu.
 * Delete and the ringtone menu both use the static ActivityImageOutput.activityContext, which must
 * be set before they run. setRingtone copies a file to a fixed location, registers it and makes it
 * the default ringtone.
 */
package com.bellatra.magicvfly.mycreations.audioimage.audio.files;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrevel.videoeditornew.Settings;
import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.mycreations.audioimage.ActivityImageOutput;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class CustomAdapter extends ArrayAdapter<MediaItem> {
    LayoutInflater inflator;
    String[] proj = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATE_ADDED};
    Context context;
    String popUpContents[];
    PopupWindow popupWindowCustom;
    Settings settings;
    /**
     * The same list passed to super; getView reads items from it by position.
     */
    ArrayList<MediaItem> listOfSongs;

    public CustomAdapter(Context context, int resource, ArrayList<MediaItem> listOfSongs) {
        super(context, resource, listOfSongs);
        this.listOfSongs = listOfSongs;
        this.context = context;
        this.inflator = LayoutInflater.from(this.context);
        settings = Settings.getSettings(context);
        // Constructing this adapter switches ActivityImageOutput's shared grid to one column. That
        // static grid must be set first, or the call throws a NullPointerException.
        ActivityImageOutput.imagegridOutput.setNumColumns(1);
    }

    private class ViewHolder {
        TextView textViewSongName, textViewDuration, textViewSize;
        ImageView audioImage, imgDelete, imgPlay, imgShare, imgMoreOpt;

    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Only a LinearLayout is reused as a row; anything else is replaced by a freshly inflated
        // row with its own ViewHolder.
        if (convertView == null || !(convertView instanceof LinearLayout)) {
            convertView = inflator.inflate(R.layout.adaptor_videolistitem, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.textViewSongName = (TextView) convertView.findViewById(R.id.videoName);
            viewHolder.textViewDuration = (TextView) convertView.findViewById(R.id.videoSize);
            viewHolder.textViewSize = (TextView) convertView.findViewById(R.id.videoDur);
            viewHolder.audioImage = (ImageView) convertView.findViewById(R.id.imageView1);
             viewHolder.audioImage.setPadding(5,5,5,5);
            viewHolder.imgPlay = (ImageView) convertView.findViewById(R.id.imgPlay);
            viewHolder.imgDelete = (ImageView) convertView.findViewById(R.id.imgDelete);
            viewHolder.imgShare = (ImageView) convertView.findViewById(R.id.imgshare);
            viewHolder.imgMoreOpt = (ImageView) convertView.findViewById(R.id.imgMore);
             // The icon and padding are set once at inflation, since every row shows the same
             // music image.
             viewHolder.audioImage.setImageResource(R.drawable.music50);
            convertView.setTag(viewHolder);

        } else {
            // A reused LinearLayout is taken to carry a ViewHolder tag from an earlier inflation.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        MediaItem mediaItem = listOfSongs.get(position);
        // The duration comes from the MediaItem and is formatted by UtilFunctions; it is not read
        // from the file.
        viewHolder.textViewDuration.setText(UtilFunctions.getDuration(mediaItem.getDuration()));
        // File.length gives 0 for a missing file, so such rows show "0 Byte". The catch handles
        // exceptions such as a null path, which leaves the name unchanged and shows "0 byte".
        try {
            File file = new File(mediaItem.getPath());
            viewHolder.textViewSongName.setText(file.getName());
            viewHolder.textViewSize.setText(setBytes(file.length()));
        } catch (Exception e) {
            viewHolder.textViewSize.setText("0 byte");
        }
        // Tags are rewritten on every bind, so a recycled row's buttons carry the current item's
        // path and not the one they were first bound to.
        viewHolder.imgMoreOpt.setTag(mediaItem.getPath());
        viewHolder.imgPlay.setTag(mediaItem.getPath());
        viewHolder.imgDelete.setTag(mediaItem.getPath());
        viewHolder.imgShare.setTag(mediaItem.getPath());
        // Each call replaces the view's single touch listener, so rebinding does not stack them.
        buttonEffect(viewHolder.imgMoreOpt);
        buttonEffect(viewHolder.imgPlay);
        buttonEffect(viewHolder.imgDelete);
        buttonEffect(viewHolder.imgShare);

        viewHolder.imgMoreOpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The path is read back from the button found through the clicked view's parent,
                // not from a captured position, so it follows whatever item the row last showed.
                View myview = (View) view.getParent();
                ImageView moreopt = myview.findViewById(R.id.imgMore);
                String filepath = moreopt.getTag().toString();
                ContextMenuList(filepath);
            }
        });

        viewHolder.imgPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The file is opened through a file URI with an audio MIME type. Any failure, such
                // as no app to play it, is swallowed and the tap does nothing.
                try {
                    View myview = (View) view.getParent();
                    String filepath = myview.findViewById(R.id.imgPlay).getTag().toString();
                    Uri intentUri = Uri.fromFile(new File(filepath));
                    Intent playintent = new Intent(Intent.ACTION_VIEW);
                    playintent.setDataAndType(intentUri, "audio/*");
                    context.startActivity(playintent);
                } catch (Exception e) {

                }
            }
        });

        viewHolder.imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View myview = (View) view.getParent();
                ImageView deleteButton = myview.findViewById(R.id.imgDelete);
                String filepath = deleteButton.getTag().toString();
                alertForDelete(filepath);
            }
        });

        viewHolder.imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View myview = (View) view.getParent();
                ImageView shareButton = myview.findViewById(R.id.imgshare);
                String filepath = shareButton.getTag().toString();
                shareAudio(filepath);
            }
        });


        return convertView;

    }


    /**
     * Darkens the button's background with a translucent black filter while pressed and clears it
     * on release or cancel. Returning false leaves the event unconsumed, so the click listener
     * still fires. The view must have a background, or getBackground returns null and the call
     * throws.
     */
    private void buttonEffect(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(0x4D000000, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_SCROLL: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                return false;
            }
        });
    }


    /**
     * Item 0 sets the default ringtone. Item 1 sets a contact ringtone when the activity's
     * permission check passes; otherwise it asks for permissions and passes the path along.
     */
    public void ContextMenuList(final String FilePath) {
        final CharSequence[] items = {"Set Default Ringtone", "Set Contact Ringtone"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                if (item == 0) {
                    ActivityImageOutput.activityContext.setDefaultRingtone(FilePath);

                } else if (item == 1) {
                    if (ActivityImageOutput.activityContext.CheckingPermissionIsEnabledOrNot())
                        ActivityImageOutput.activityContext.setContactRingtone(FilePath);
                    else
                        ActivityImageOutput.activityContext.RequestMultiplePermission(FilePath);

                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void shareAudio(final String FilePath) {
        // The Handler binds to the calling thread's Looper, so this must run on a thread that has
        // one, such as the UI thread. The share then runs on a later pass of that loop.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                String mContent = getAudioContentUriFromFilePath(context, FilePath);
                // A file with no MediaStore row is not shared, and nothing is shown.
                if (mContent == null) return;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "VideoEditor");
                // The type is always audio/mp3 whatever the file's format, and the stream is the
                // content URI, not the file path.
                shareIntent.setType("audio/mp3");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mContent));
                try {
                    // When no app can take the chooser, the exception is dropped.
                    context.startActivity(Intent.createChooser(shareIntent, "Upload audio via:"));
                } catch (ActivityNotFoundException ex) {
                }
            }

        });
    }

    /**
     * Audio version of the video lookup. It queries the external audio collection and, when a row
     * is found, returns its URI with "/<id>" appended, such as ".../audio/media/42"; else null.
     */
    public static String getAudioContentUriFromFilePath(Context ctx, String audioPath) {
        ContentResolver contentResolver = ctx.getContentResolver();
        Uri audioUri = MediaStore.Audio.Media.getContentUri("external"); //here we are getting external matirial
        String[] projection = {MediaStore.Audio.AudioColumns._ID};
        // The path goes in as a bound argument, so the LIKE pattern is the path itself; an
        // underscore or percent in it also matches other characters.
        Cursor cursor = contentResolver.query(audioUri, projection, MediaStore.Audio.AudioColumns.DATA + " LIKE ?", new String[]{audioPath}, null);
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) cursor.close();
            return null;
        }
        int columnIndex = cursor.getColumnIndex(projection[0]);
        long audioId = cursor.getLong(columnIndex);
        cursor.close();
        if (audioId != -1) return audioUri.toString() + "/" + audioId;
        return null;
    }

    /**
     * OK deletes the row and the file first, then scans the path on a new thread; Cancel only
     * closes the dialog.
     */
    public void alertForDelete(final String FilePath) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("Delete");
        alertDialogBuilder.setMessage("Do you want to delete this audio");
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                deleteFileFromSDCard(FilePath);
                Thread thread = new Thread() {

                    public void run() {
                        // Once the scanner reports back for the deleted path, an empty message 0
                        // goes to ActivityImageOutput's handler. The callback does not touch views
                        // itself, and activityContext must still be set when it arrives.
                        MediaScannerConnection.scanFile(
                                context,
                                new String[]{FilePath},
                                null,
                                new MediaScannerConnection.OnScanCompletedListener() {

                                    public void onScanCompleted(String path, Uri uri) {
                                        ActivityImageOutput.activityContext.handler.sendEmptyMessage(0);
                                    }    //end of onScanCompleted
                                });    //end of scanFile
                    }    //end of run
                };
                thread.start();


            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    /**
     * The MediaStore row is removed by exact DATA match before the file itself. Neither result is
     * checked, and a missing file is skipped.
     */
    private void deleteFileFromSDCard(String fileName) {
        ContentResolver contentResolver = context.getContentResolver();

        contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.DATA + "=?", new String[]{fileName});

        File f = new File(fileName);
        if (f.exists())
            f.delete();
    }

    /**
     * Copies the whole source with one transferFrom. It returns false without doing anything when
     * the source is missing, and false when the copy fails.
     */
    private boolean copyFile(File oldLocation, File newLocation) {
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            // A missing source returns before any stream opens, so newLocation is not created or
            // truncated.
            if (!oldLocation.exists())
                return false;
            inputChannel = new FileInputStream(oldLocation).getChannel();
            // Opening the output creates or truncates the destination, which overwrites an earlier
            // copy.
            outputChannel = new FileOutputStream(newLocation).getChannel();
            if (outputChannel == null || inputChannel == null)
                return false;
            // transferFrom at position 0 for the source's full size copies the whole file in one
            // call.
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (inputChannel != null) {
                    inputChannel.close();
                    if (outputChannel != null)
                        outputChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Copies the file to media/ringtone/myRingTone.mp3 on external storage, replacing any earlier
     * copy and its MediaStore row. It then inserts a row flagged as ringtone, notification and
     * alarm, and makes it the default ringtone. A failed copy or insert sets nothing.
     */
    public void setRingtone(String filePath, int RingtoneType) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/media/ringtone";
        File newSoundDirectory = new File(path);
        // The mkdirs result is not checked. An existing directory is fine, and a directory that
        // cannot be made shows up as a failed copy.
        newSoundDirectory.mkdirs();
        File sourceFile = new File(filePath);
        // The name is fixed, so each call overwrites the previous ringtone copy.
        File ringtoneFile = new File(newSoundDirectory + "/myRingTone.mp3");


        ContentResolver contentResolver = context.getContentResolver();
        // The previous copy's row goes first (with its file), so the fixed path can be inserted again.
        contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?",
                new String[]{ringtoneFile.getAbsolutePath()});
        // This runs after the delete, so the row for the fixed path is gone before the new file
        // and row are made.
        boolean copied = copyFile(sourceFile, ringtoneFile);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, "My Ringtone");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        // The length is read after the copy, so the row records the new file's size; if the copy
        // failed, the values are not used.
        values.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // getContentUriForPath picks the external or internal audio collection from the path. The
        // insert is skipped when the copy failed, and a null result either way leads to the
        // failure toast.
        Uri newUri = copied ? contentResolver.insert(MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath()), values) : null;
        if (newUri == null) {
            Toast.makeText(context, "Ringtone not set!", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Setting the default ringtone needs write-settings permission.
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
            Toast.makeText(context, "Rigntone set!", Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Toast.makeText(context, "Ringtone not set!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same formatter as ImageOutputAdapter: 2,621,440 bytes is 2.5 MB and prints "2.50 MB",
     * exactly 1,073,741,824 prints "1 GB", and larger sizes stay in GB, such as "1.50 GB".
     */
    public String setBytes(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024L) return size + " Byte";
        else if (size < 1048576L) {
            if (size == 1024L) return "1 KB";
            return df.format((float) (size / 1024.0)) + " KB";
        } else if (size < 1073741824L) {
            if (size == 1048576L) return "1 MB";
            return df.format((float) (size / 1048576.0)) + " MB";
        } else if (size == 1073741824L) return "1 GB";
        return df.format((float) (size / 1073741824.0)) + " GB";
    }
}
