/*
 * Lists the device's videos from the media store in a grid and passes the picked one back through
 * a static field, not through the result intent. onCreate may first show an interstitial ad, then
 * reads every video path newest first into videoList, which the grid's adapter shows as a
 * thumbnail and a file name. A tap writes the absolute path to videoUri and closes with RESULT_OK.
 */
package com.bellatra.magicvfly.videogallery;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bellatra.magicvfly.MainActivity;
import com.bellatra.magicvfly.R;
import com.fenrevel.videoeditornew.Settings;

import java.io.File;
import java.util.ArrayList;

/**
 * The videos on the device, newest first. A tap leaves the picked file's path in videoUri and
 * returns RESULT_OK; the caller reads the path from there.
 */
public class ActivityVideoGallery extends Activity {
    /**
     * Static, so it keeps the last pick after this screen closes, until the next pick replaces it.
     */
    public static String videoUri;
    ArrayList<String> videoList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_gallery);

        // The ad is shown only when the caller asks for it with adsFlag and the settings report no
        // purchase.
        if (getIntent().getBooleanExtra("adsFlag", false) && !Settings.getSettings(this).getPurchaseFlag()) {
            if (MainActivity.interstitial != null && MainActivity.interstitial.isLoaded()) {
                MainActivity.interstitial.show();
            }
        }

        // Only the path column is read, sorted by DATE_ADDED descending.
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA}, null, null,
                MediaStore.Video.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                videoList.add(cursor.getString(0));
            }
            cursor.close();
        }

        GridView videoGrid = (GridView) findViewById(R.id.videoGrid);
        videoGrid.setEmptyView(findViewById(R.id.txtNoVideo));
        videoGrid.setAdapter(new ArrayAdapter<String>(this, R.layout.video_gallery_item, videoList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are reused as the grid scrolls, so each call resets the name and thumbnail
                // for the new position.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.video_gallery_item, parent, false);
                }
                ImageView thumb = (ImageView) convertView.findViewById(R.id.imgThumb);
                ((TextView) convertView.findViewById(R.id.txtVideoName)).setText(new File(videoList.get(position)).getName());
                // Glide loads the thumbnail from the file path; the default picture shows while it
                // loads and stays if loading fails.
                Glide.with(ActivityVideoGallery.this).load(videoList.get(position)).placeholder(R.drawable.video_default)
                        .error(R.drawable.video_default).into(thumb);
                return convertView;
            }
        });
        videoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The path from the media store is turned into an absolute file path before it is
                // stored.
                videoUri = new File(videoList.get(position)).getAbsolutePath();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
