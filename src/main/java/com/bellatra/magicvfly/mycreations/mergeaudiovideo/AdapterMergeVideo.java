/*
 * Fills the creations grid with saved video files, two cells per row. Each cell shows the file
 * name, a formatted size and a Glide thumbnail loaded from the path. When the context is
 * ActivityMergeVideoAudioCreations, each cell also wires delete to that activity's static
 * deleteVideo, play to a video viewer, and share. A share click writes the path into
 * shareFileName, and shareVideo reads that field inside a posted Runnable, resolves it to a
 * MediaStore content Uri and opens a chooser. Construction needs an Activity context, and the
 * activity's static grid must already be in place.
 */
package com.bellatra.magicvfly.mycreations.mergeaudiovideo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bellatra.magicvfly.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;

public class AdapterMergeVideo extends ArrayAdapter<MyCreationsMediaModelMergeVideo> {

    Context con;
    ArrayList<MyCreationsMediaModelMergeVideo> listOfVideos;
    LayoutInflater inflator;
    /**
     * Path passed from a share click to shareVideo; the posted Runnable reads whatever value the
     * field holds when it runs, so the latest click wins.
     */
    String shareFileName;
    /**
     * Shorter screen side in pixels, the base for each thumbnail's edge length.
     */
    int shortSide;

    public AdapterMergeVideo(Context context, int resource, ArrayList<MyCreationsMediaModelMergeVideo> listOfVideos) {
        super(context, resource, listOfVideos);
        this.listOfVideos = listOfVideos;
        con = context;
        inflator = LayoutInflater.from(context);
        // The shorter screen side in pixels, computed once. The context must be an Activity,
        // because getDimension casts it.
        shortSide = getDimension();
        // Each construction forces the activity's static grid to two columns;
        // CustomAdapterMergeAudio sets the same grid to one, so the adapter built last decides the
        // layout.
        ActivityMergeVideoAudioCreations.imagegridOutput.setNumColumns(2);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        System.gc();
        ViewHolder holder;

        // Only a LinearLayout can be a cell from this layout; a null or any other view is never
        // reused.
        if (convertView == null || !(convertView instanceof LinearLayout)) {
            convertView = inflator.inflate(R.layout.adapter_gridview_my_creations, parent, false);
            holder = new ViewHolder();
            holder.videoName = convertView.findViewById(R.id.videoName);
            holder.videoSize = convertView.findViewById(R.id.videoSize);
            holder.iv = convertView.findViewById(R.id.imageView1);
            // Square thumbnail: half the short side minus 20dp. With a 1080 px short side and
            // density 3, that is 540 - 60 = 480 px per edge.
            holder.iv.getLayoutParams().width = ((shortSide / 2) - convertToDp(20));
            holder.iv.getLayoutParams().height = ((shortSide / 2) - convertToDp(20));
            holder.imgDelete = convertView.findViewById(R.id.delete_img);
            holder.imgShare = convertView.findViewById(R.id.share_img);
            holder.imgPlay = convertView.findViewById(R.id.play_img);
            convertView.setTag(holder);
        } else {
            // A LinearLayout with no tag was not built here, so it is dropped and a cell is
            // inflated just as in the first branch.
            if (convertView.getTag() != null)
                holder = (ViewHolder) convertView.getTag();
            else {
                convertView = inflator.inflate(R.layout.adapter_gridview_my_creations, parent, false);
                holder = new ViewHolder();
                holder.videoName = convertView.findViewById(R.id.videoName);
                holder.videoSize = convertView.findViewById(R.id.videoSize);
                holder.iv = convertView.findViewById(R.id.imageView1);
                holder.iv.getLayoutParams().width = ((shortSide / 2) - convertToDp(20));
                holder.iv.getLayoutParams().height = ((shortSide / 2) - convertToDp(20));
                holder.imgDelete = convertView.findViewById(R.id.delete_img);
                holder.imgShare = convertView.findViewById(R.id.share_img);
                holder.imgPlay = convertView.findViewById(R.id.play_img);
                convertView.setTag(holder);
            }
        }
        try {
            // new File throws on a null url; the catch then only sets the size label and leaves
            // the name text as it was.
            File file = new File(listOfVideos.get(position).url);
            holder.videoSize.setText(setBytes(file.length()));
            holder.videoName.setText(file.getName());
        } catch (Exception e) {
            holder.videoSize.setText("0 byte");
        }
        // Glide loads a frame from the video path; the placeholder shows while it loads and also
        // stands in when loading fails.
        Glide.with(con).load(listOfVideos.get(position).url.toString()).placeholder(R.drawable.backgroundvideo)
                .error(R.drawable.backgroundvideo).into(holder.iv);
        // Listeners are set again on each bind, so a recycled cell acts on the position it now
        // shows. They are only attached when the context is the creations activity, whose static
        // members they call.
        if (listOfVideos.size() > 0 && con instanceof ActivityMergeVideoAudioCreations) {
            holder.imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityMergeVideoAudioCreations.deleteVideo(listOfVideos.get(position).url);
                }
            });
            holder.imgPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String path = listOfVideos.get(position).url;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
                    intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
                    ActivityMergeVideoAudioCreations.activityContext.startActivity(intent);
                }
            });
            holder.imgShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareFileName = listOfVideos.get(position).url;
                    shareVideo();
                }
            });
        }
        System.gc();
        return convertView;
    }

    /**
     * Finds the MediaStore video row whose DATA matches filePath and returns its content Uri with
     * the _ID appended, or null when no row matches.
     */
    public static String getVideoContentUriFromFilePath(Context con, String filePath) {
        ContentResolver cr = con.getContentResolver();
        Uri videoUri = MediaStore.Video.Media.getContentUri("external");
        String[] projection = {MediaStore.Video.VideoColumns._ID};
        // DATA LIKE ? takes the raw path as its pattern: a path with no wildcard characters
        // matches only itself, but an underscore or percent sign in the path acts as an SQL
        // wildcard.
        Cursor cursor = cr.query(videoUri, projection, MediaStore.Video.Media.DATA + " LIKE ?", new String[]{filePath}, null);
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) cursor.close();
            return null;
        }
        int vidsColumnIdx = cursor.getColumnIndex(projection[0]);
        long vidId = cursor.getLong(vidsColumnIdx);
        cursor.close();
        return (vidId != -1) ? videoUri.toString() + "/" + vidId : null;
    }

    public void shareVideo() {
        // new Handler() binds to the calling thread's looper, the UI thread for a click, so the
        // lookup and chooser run on a later turn of that loop.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                String content = getVideoContentUriFromFilePath(ActivityMergeVideoAudioCreations.activityContext, shareFileName);
                // With no MediaStore row for the file, nothing is shared and nothing is shown.
                if (content == null) return;
                Uri path = Uri.parse(content);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "VideoEditor");
                shareIntent.setType("video/mp4");
                shareIntent.putExtra(Intent.EXTRA_STREAM, path);
                // If no app handles ACTION_SEND, the exception is caught and the click does
                // nothing.
                try {
                    ActivityMergeVideoAudioCreations.activityContext.startActivity(Intent.createChooser(shareIntent,
                            "Upload video via:"));
                } catch (ActivityNotFoundException e) {
                }
            }
        });
    }

    private class ViewHolder {
        ImageView iv;
        TextView videoName, videoSize;
        ImageView vi1;
        Button imgPlay, imgShare, imgDelete;
    }

    private void buttonEffect(View button) {
        button.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(0xe0f47521, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                return false;
            }
        });
    }

    @SuppressWarnings("deprecation")
    private int getDimension() {
        // Needs con to be an Activity, since the cast throws otherwise. The result is the smaller
        // of the display's width and height, so 1080x2340 gives 1080 in either orientation.
        Display display = ((Activity) con).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        if (width > height) {
            width = height;
        }
        return width;
    }

    /**
     * Picks the largest 1024-based unit the value reaches, and exact powers print whole: 1000
     * gives "1000 Byte", 1024 gives "1 KB", 1536 gives "1.50 KB", 3145728 gives "3.00 MB".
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

    /**
     * Turns a dp value into pixels, rounding half up: 20 at density 2.625 gives 52.5 + 0.5 = 53.0,
     * truncated to 53.
     */
    public int convertToDp(int dp) {
        return (int) ((dp * con.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * nextInt(2) yields 0 or 1, so index is 1 or 2; the loop draws again while index exceeds the
     * list size, so a one-item list always yields 1.
     */
    public int setIndex() {
        Random rand;
        int index;
        int randomNumber = 1;
        do {
            rand = new Random();
            randomNumber = 1;
            index = randomNumber + rand.nextInt(2);
        } while (listOfVideos.size() < index);
        return index;
    }

}
