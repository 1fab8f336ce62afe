/*
 * Lists saved audio files in a single column, and each row shows name, duration and size with
 * play, share, delete and more buttons. Each button carries the row's file path as its tag, and
 * its click handler reads the path back from the same row before acting. Delete asks first, then
 * removes the MediaStore row and the file, rescans the path on a worker thread and sends message 0
 * to the activity's static handler when the scan ends. Share turns the path into a MediaStore
 * content Uri. The more button offers default or contact ringtone, and the creations activity
 * carries out both.
 */
package com.bellatra.magicvfly.mycreations.mergeaudiovideo;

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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class CustomAdapterMergeAudio extends ArrayAdapter<MediaItemMergeAudio> {

    Context context;
    LayoutInflater inflator;
    ArrayList<MediaItemMergeAudio> listOfSongs;
    String[] popUpContents;
    PopupWindow popupWindowCustom;
    Settings settings;

    public CustomAdapterMergeAudio(Context context, int resource, ArrayList<MediaItemMergeAudio> listOfSongs) {
        super(context, resource, listOfSongs);
        this.listOfSongs = listOfSongs;
        this.context = context;
        inflator = LayoutInflater.from(context);
        settings = Settings.getSettings(context);
        // Sets the creations activity's shared static grid to one column; AdapterMergeVideo sets
        // it to two, so the last adapter built decides.
        ActivityMergeVideoAudioCreations.imagegridOutput.setNumColumns(1);
    }

    String[] proj = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_ADDED};

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A non-null LinearLayout is reused and its tag is read as the ViewHolder set below; only
        // other views lead to a new inflate.
        if (convertView == null || !(convertView instanceof LinearLayout)) {
            convertView = inflator.inflate(R.layout.adaptor_videolistitem, parent, false);
            holder = new ViewHolder();
            holder.textViewSongName = (TextView) convertView.findViewById(R.id.videoName);
            // Duration text goes into the view with id videoSize and the byte size into videoDur.
            holder.textViewDuration = (TextView) convertView.findViewById(R.id.videoSize);
            holder.textViewSize = (TextView) convertView.findViewById(R.id.videoDur);
            holder.audioImage = (ImageView) convertView.findViewById(R.id.imageView1);
            // Padding is in raw pixels, and the music icon is set only here, since no bind step
            // changes it.
            holder.audioImage.setPadding(5, 5, 5, 5);
            holder.imgPlay = (ImageView)convertView.findViewById(R.id.imgPlay);
            holder.imgDelete = (ImageView)convertView.findViewById(R.id.imgDelete);
            holder.imgShare = (ImageView)convertView.findViewById(R.id.imgshare);
            holder.imgMoreOpt = (ImageView)convertView.findViewById(R.id.imgMore);
            holder.audioImage.setImageResource(R.drawable.music50);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MediaItemMergeAudio currentListData = listOfSongs.get(position);
        // The duration comes from the item, not the file, so it is set even when the file steps
        // below fail; on an exception only the size label is reset.
        holder.textViewDuration.setText(UtilFunctionsMergeAudio.getDuration(currentListData.getDuration()));
        try {
            File file = new File(currentListData.getPath());
            holder.textViewSongName.setText(file.getName());
            holder.textViewSize.setText(setBytes(file.length()));
        } catch (Exception e) {
            holder.textViewSize.setText("0 byte");
        }
        // Tagging all four buttons with the path lets each click handler find its file from the
        // tapped view, so a recycled row always acts on the item it now shows.
        holder.imgMoreOpt.setTag(currentListData.getPath());
        holder.imgPlay.setTag(currentListData.getPath());
        holder.imgDelete.setTag(currentListData.getPath());
        holder.imgShare.setTag(currentListData.getPath());
        buttonEffect(holder.imgMoreOpt);
        buttonEffect(holder.imgPlay);
        buttonEffect(holder.imgDelete);
        buttonEffect(holder.imgShare);
        holder.imgMoreOpt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Goes up to the button's parent and looks up imgMore there, which works only
                // while the four buttons share one parent in the row layout.
                View row = (View)v.getParent();
                ImageView taggedButton = (ImageView)row.findViewById(R.id.imgMore);
                String FilePath = taggedButton.getTag().toString();
                ContextMenuList(FilePath);
            }
        });
        holder.imgPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                View row = (View)v.getParent();
                ImageView taggedButton = (ImageView)row.findViewById(R.id.imgPlay);
                String FilePath = taggedButton.getTag().toString();
                Uri uri = Uri.fromFile(new File(FilePath));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "audio/*");
                context.startActivity(intent);
            }
        });
        holder.imgDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                View row = (View)v.getParent();
                ImageView taggedButton = (ImageView)row.findViewById(R.id.imgDelete);
                String FilePath = taggedButton.getTag().toString();
                alertForDelete(FilePath);
            }
        });
        holder.imgShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                View row = (View)v.getParent();
                ImageView taggedButton = (ImageView)row.findViewById(R.id.imgshare);
                String FilePath = taggedButton.getTag().toString();
                shareAudio(FilePath);
            }
        });
        return convertView;
    }

    private class ViewHolder {
        TextView textViewSongName, textViewDuration, textViewSize;
        ImageView audioImage, imgPlay, imgShare, imgDelete, imgMoreOpt;
    }

    /**
     * Darkens the button's background with a translucent black overlay while pressed and clears it
     * on up, cancel or scroll. Returning false leaves the event unconsumed, so the click listener
     * still fires. The button needs a background, since getBackground is dereferenced.
     */
    private void buttonEffect(View button) {
        button.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(0x4D000000, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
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
     * Shows a two-item list where the item index picks the action, and both actions run on the
     * creations activity's static instance. A contact ringtone needs permissions first; without
     * them the path goes to RequestMultiplePermission instead of being set.
     */
    public void ContextMenuList(final String FilePath)
    {
        final CharSequence[] items = {"Set Default Ringtone", "Set Contact Ringtone"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    ActivityMergeVideoAudioCreations.activityContext.setDefaultRingtone(FilePath);
                } else if (item == 1) {
                    if (ActivityMergeVideoAudioCreations.activityContext.CheckingPermissionIsEnabledOrNot()) {
                        ActivityMergeVideoAudioCreations.activityContext.setContactRingtone(FilePath);
                    } else {
                        ActivityMergeVideoAudioCreations.activityContext.RequestMultiplePermission(FilePath);
                    }
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void shareAudio(final String FilePath) {
        // Posting to a Handler on the UI thread's looper moves the MediaStore lookup and the
        // chooser to a later turn of that loop.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                String content = getAudioContentUriFromFilePath(context, FilePath);
                // A file with no MediaStore audio row is not shared, and nothing is shown.
                if (content == null) return;
                Uri path = Uri.parse(content);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "VideoEditor");
                // The type is fixed to audio/mp3 whatever the file's real format.
                shareIntent.setType("audio/mp3");
                shareIntent.putExtra(Intent.EXTRA_STREAM, path);
                try {
                    // If no app accepts ACTION_SEND, the exception is caught and nothing happens.
                    context.startActivity(Intent.createChooser(shareIntent, "Upload audio via:"));
                } catch (ActivityNotFoundException e) {

                }
            }
        });
    }

    /**
     * Queries the MediaStore audio table. The Video column constants resolve to the same "_id" and
     * "_data" names, so the lookup works on audio rows. It returns null when no row matches.
     */
    public static String getAudioContentUriFromFilePath(Context context, String filePath) {
        ContentResolver cr = context.getContentResolver();
        Uri audioUri = MediaStore.Audio.Media.getContentUri("external");
        String[] projection = {MediaStore.Video.VideoColumns._ID};
        // The raw path is the LIKE pattern, so any underscore or percent sign in it acts as an SQL
        // wildcard.
        Cursor cursor = cr.query(audioUri, projection, MediaStore.Video.Media.DATA + " LIKE ?", new String[]{filePath}, null);
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) cursor.close();
            return null;
        }
        int columnIndex = cursor.getColumnIndex(projection[0]);
        long audioId = cursor.getLong(columnIndex);
        cursor.close();
        return (audioId != -1) ? audioUri.toString() + "/" + audioId : null;
    }

    public void alertForDelete(final String FilePath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Delete");
        builder.setMessage("Do you want to delete this audio");
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row and file go first, then the removed path is scanned on a new
                        // thread; message 0 reaches the activity's static handler only from the
                        // scan's completion callback.
                        deleteFileFromSDCard(FilePath);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                MediaScannerConnection.scanFile(context, new String[]{FilePath}, null,
                                        new MediaScannerConnection.OnScanCompletedListener() {
                                            public void onScanCompleted(String path, Uri uri) {
                                                ActivityMergeVideoAudioCreations.handler.sendEmptyMessage(0);
                                            }
                                        });
                            }
                        }).start();
                    }
                });
        // Cancel needs no work, because the dialog closes itself.
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void deleteFileFromSDCard(String path) {
        // The MediaStore row is matched by exact DATA equality, unlike the LIKE lookups used for
        // sharing.
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.DATA + "=?", new String[]{path});
        File fdelete = new File(path);
        // Even when no file exists at the path, its MediaStore row has already been removed above.
        if (fdelete.exists()) {
            fdelete.delete();
        }
    }

    /**
     * Copies the whole source with transferFrom. Returns false, doing nothing, if the source is
     * missing, and false if the copy fails.
     */
    private boolean copyFile(File sourceFile, File destFile) {
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        if (!sourceFile.exists()) {
            return false;
        }
        try {
            inputChannel = new FileInputStream(sourceFile).getChannel();
            outputChannel = new FileOutputStream(destFile).getChannel();
            // transferFrom is called once with the full source size, writing from offset 0 of the
            // destination.
            if (outputChannel != null && inputChannel != null)
                outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // The output is opened only after the input succeeds, so a null input means there is
            // nothing else to close.
            if (null != inputChannel) {
                try {
                    inputChannel.close();
                    if (null != outputChannel) {
                        outputChannel.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies the file to a fixed name, myRingTone.mp3, so each call replaces the previous copy and
     * its MediaStore row. It then inserts a row flagged as ringtone, notification and alarm, but
     * not music. A failed copy or insert sets nothing.
     */
    public void setRingtone(String filePath, int ringtoneType) {
        // The ringtone folder sits under the external storage root; mkdirs creates it if missing
        // and leaves an existing one as is.
        String ringtoneDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/media/ringtone";
        new File(ringtoneDir).mkdirs();
        File sourceFile = new File(filePath);
        File ringtoneFile = new File(ringtoneDir + "/myRingTone.mp3");
        ContentResolver contentResolver = context.getContentResolver();
        // The previous copy's row goes first (with its file), so the fixed path can be inserted again.
        contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?",
                new String[]{ringtoneFile.getAbsolutePath()});
        // The copy comes after the old row is deleted and before the size is read, so SIZE records
        // the new copy's length.
        boolean copied = copyFile(sourceFile, ringtoneFile);
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
        contentValues.put(MediaStore.MediaColumns.TITLE, "My Ringtone");
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        contentValues.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
        contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        contentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
        contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // Insertion is tried only after a successful copy; otherwise uri stays null and the
        // not-set toast shows.
        Uri uri = copied ? contentResolver.insert(MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath()), contentValues) : null;
        if (uri == null) {
            Toast.makeText(context, "Ringtone not set!", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // A failure here, such as a missing settings-write permission, gets its own toast.
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
            Toast.makeText(context, "Rigntone set!", Toast.LENGTH_SHORT).show();
        } catch (Throwable x) {
            Toast.makeText(context, "Ringtone not set!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same scale as AdapterMergeVideo.setBytes, with 1024-based units and exact powers printed
     * whole: 1048576 gives "1 MB", 2621440 gives "2.50 MB", 1610612736 gives "1.50 GB".
     */
    public String setBytes(long bytes) {
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        String result;
        if (bytes < 1024) {
            result = bytes + " Byte";
        } else if (bytes < 1048576) {
            if (bytes == 1024)
                result = 1 + " KB";
            else
                result = decimalFormat.format((float) (bytes / 1024.0)) + " KB";
        } else if (bytes < 1073741824) {
            if (bytes == 1048576)
                result = 1 + " MB";
            else
                result = decimalFormat.format((float) (bytes / 1048576.0)) + " MB";
        } else {
            if (bytes == 1073741824)
                result = 1 + " GB";
            else
                result = decimalFormat.format((float) (bytes / 1073741824.0)) + " GB";
        }

        return result;
    }

}
