/*
 * Binds image paths to two-column grid cells, each showing a thumbnail loaded by Glide and the
 * file name taken from the path. The constructor switches ActivityImageOutput's shared grid to two
 * columns, so that static grid must already exist. getView reuses a recycled cell only when it is
 * a LinearLayout carrying a ViewHolder tag, then sizes the image from the screen width. The static
 * MediaStore lookup and the size formatter stand apart from binding.
 */
package com.bellatra.magicvfly.mycreations.audioimage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bellatra.magicvfly.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class ImageOutputAdapter extends ArrayAdapter<ImageOutputMediaModel> {
    private Context main;
    private int bucketId;
    private String bucketName;
    private boolean mIsFromVideo;
    private List<ImageOutputMediaModel> mGalleryModelList = null;
    /**
     * Screen width in pixels, refreshed only when a cell is inflated; reused cells are sized from
     * the last stored value.
     */
    private int mWidth;
    String shareFileName;
    int numberofitem = 0;
    LayoutInflater viewInflater;

    public ImageOutputAdapter(Context main, int textViewResourceId, List<ImageOutputMediaModel> mGalleryModelList, boolean isFromVideo, String bucketName, int bucketId) {
        super(main, textViewResourceId, mGalleryModelList);
        this.mGalleryModelList = mGalleryModelList;
        this.main = main;
        this.mIsFromVideo = isFromVideo;
        this.bucketName = bucketName;
        this.bucketId = bucketId;
        viewInflater = LayoutInflater.from(this.main);
        ActivityImageOutput.imagegridOutput.setNumColumns(2);
    }

    @Override
    public int getCount() {
        return mGalleryModelList.size();
    }

    @Override
    public ImageOutputMediaModel getItem(int i) {
        return mGalleryModelList.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Picks the largest unit below the size and prints two decimals, with exact boundaries printed
     * as whole units: 1536 gives "1.50 KB", 1024 gives "1 KB", 512 gives "512 Byte".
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

    class ViewHolder {
        ImageView imageView1;
        TextView nameTextView;


    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewholder;
        File f;

        // Views of another type, or without a tag, are replaced, since binding needs the
        // ViewHolder's image and name views.
        if (convertView == null || !(convertView instanceof LinearLayout)) {
            mWidth = main.getResources().getDisplayMetrics().widthPixels;
            convertView = viewInflater.inflate(R.layout.imagelistitem, parent, false);
            viewholder = new ViewHolder();
            viewholder.imageView1 = (ImageView) convertView.findViewById(R.id.imageView1);
            viewholder.nameTextView = convertView.findViewById(R.id.videoName);

            convertView.setTag(viewholder);
        } else {
            if (convertView.getTag() != null) {
                viewholder = (ViewHolder) convertView.getTag();
            } else {
                mWidth = main.getResources().getDisplayMetrics().widthPixels;
                convertView = viewInflater.inflate(R.layout.imagelistitem, parent, false);
                viewholder = new ViewHolder();
                viewholder.imageView1 = (ImageView) convertView.findViewById(R.id.imageView1);
                viewholder.nameTextView = convertView.findViewById(R.id.videoName);
                convertView.setTag(viewholder);
            }
        }
        // Each cell gets half the screen width less 20 pixels, and half the screen width as
        // height: on a 1080-pixel screen that is 520 by 540. The cast needs the ImageView's parent
        // to be a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewholder.imageView1.getLayoutParams();
        lp.width = mWidth / 2 - 20;
        lp.height = mWidth / 2;
        viewholder.imageView1.setLayoutParams(lp);

        // The name is the last segment of the url path. A failure here leaves the name text as it
        // was, which on a recycled cell is the previous item's name.
        try {
            f = new File(mGalleryModelList.get(position).url);
            viewholder.nameTextView.setText(f.getName());
        } catch (Exception ignored) {
        }

        // The same drawable serves while loading and on failure. Glide clears the recycled
        // ImageView's earlier request when a new load targets it.
        Glide.with(main).load(mGalleryModelList.get(position).url.toString()).placeholder(R.drawable.backgroundvideo).error(R.drawable.backgroundvideo).into(viewholder.imageView1);

        return convertView;
    }

    /**
     * Finds the video whose DATA matches the path and returns the collection URI with "/<id>"
     * appended, or null when none matches. With LIKE, any _ or % in the path matches other characters.
     */
    public static String getVideoContentUriFromFilePath(Context ctx, String videoPath) {
        ContentResolver contentResolver = ctx.getContentResolver();
        Uri videosUri = MediaStore.Video.Media.getContentUri("external"); //here we are getting external matirial
        String[] projection = {MediaStore.Video.VideoColumns._ID};
        Cursor cursor = contentResolver.query(videosUri, projection, MediaStore.Video.VideoColumns.DATA + " LIKE ?", new String[]{videoPath}, null);
        // The cursor is closed on every exit, including when no row matches.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) cursor.close();
            return null;
        }
        int columnIndex = cursor.getColumnIndex(projection[0]);
        long videoId = cursor.getLong(columnIndex);
        cursor.close();
        if (videoId != -1) return videosUri.toString() + "/" + videoId;
        return null;
    }

    /**
     * Scales by screen density and adds 0.5 so the cast rounds to nearest: 7 at density 1.5 gives
     * 10.5, plus 0.5 is 11.
     */
    private int convertToDp(int val) {
        float r = val * main.getResources().getDisplayMetrics().density + 0.5f;
        return (int) r;
    }

}
