/*
 * Plays the video named by the intent's "videouripath" extra, lets the user scrub it with a seek
 * bar, and saves the frame at the paused position as a JPEG. onPrepared reads the duration, stores
 * it in the static MP_DURATION and sets the bar's range to match. The Handler-based observer reads
 * that duration while it moves the bar every 50 ms during playback. The play button toggles
 * playback through performVideoViewClick, and the capture button refuses while playing, otherwise
 * extracting a frame and handing it to saveImage. A banner ad is requested only when online and
 * replaces a spacer layout once it loads.
 */
package com.bellatra.magicvfly.videotrimmer.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.fenrevel.videoeditornew.AppFlags;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bellatra.magicvfly.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActivityGrabFrame extends Activity implements
		MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener {
	View videoPlayBtn;
	ViewGroup layout;
	String filePath;
	private VideoView videoView;
	LinearLayout marginSetLayout;
	Button btnCapture;
	int count;
	File inputDir;

	private StateObserver videoStateObserver = new StateObserver();
	String imageLoc;

	/**
	 * A self-rescheduling loop on the handler's queue: each message copies the playback position
	 * into the seek bar and posts the runnable again 50 ms later while the video plays and is
	 * before MP_DURATION, otherwise it stops.
	 */
	private class StateObserver extends Handler {
		/**
		 * Keeps repeated start calls from queuing a second message chain; handleMessage clears it
		 * so the next delayed runnable can queue one message again.
		 */
		private boolean alreadyStarted = false;
		private Runnable observerWork = new Runnable() {
			public void run() {
				startVideoProgressObserving();
			}
		};

		private void startVideoProgressObserving() {
			if (!alreadyStarted) {
				alreadyStarted = true;
				sendEmptyMessage(0);
			}
		}

		public void handleMessage(Message msg) {
			alreadyStarted = false;
			videoSeekBar.setProgress(videoView.getCurrentPosition());
			// For a 10000 ms video, playing from the start gives roughly 200 updates before the
			// position reaches the duration.
			if (videoView.isPlaying() && videoView.getCurrentPosition() < MP_DURATION) {
				postDelayed(observerWork, 50);
			} else {
				// Only pauses when playback is still running at or past MP_DURATION; if the user
				// already paused, the loop simply ends here.
				if (videoView.isPlaying()) {
					videoView.pause();
					videoPlayBtn.setBackgroundResource(R.drawable.icon_video_play);
					videoSeekBar.setProgress(videoView.getCurrentPosition());
					videoView.seekTo(videoSeekBar.getProgress());
				}
			}
		}
	}

	/**
	 * Despite the name, converts dp to pixels, rounding half up: 10 dp at density 2.0 gives 20.5,
	 * truncated to 20 px.
	 */
	public int convertToDp(int dp) {
		DisplayMetrics displayMetrics =	getResources().getDisplayMetrics();
		return (int) (dp * displayMetrics.density + 0.5f); // Change Dp to Pixel
	}

	SeekBar videoSeekBar;
	ListView audiolist;
	TextView emptyText;
	int currentListItemPosition = 0;
	String[] proj = new String[] {
			MediaStore.Audio.Media._ID,                // 0
			MediaStore.Audio.Media.DATA,               // 1
			MediaStore.Audio.Media.DISPLAY_NAME,       // 2
			MediaStore.Audio.Media.SIZE,               // 3
			MediaStore.Audio.Media.DATE_ADDED,         // 4
	};

	AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grab_frame_new);

		marginSetLayout = (LinearLayout)findViewById(R.id.marginManageLayout);
		adView  = (AdView) findViewById(R.id.ad);
		// The spacer stays visible until an ad actually loads, so the layout keeps its height
		// without a banner.
		adView.setVisibility(View.GONE);
		marginSetLayout.setVisibility(View.VISIBLE);

		if(AppFlags.isOnline(this)){
			adView.loadAd(new AdRequest.Builder().build());
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					marginSetLayout.setVisibility(View.GONE);
					adView.setVisibility(View.VISIBLE);
				}
			});
		}

        videoView = (VideoView) findViewById(R.id.addcutsvideoview);
        videoPath = getIntent().getStringExtra("videouripath");
        videoView.setVideoURI(Uri.parse(videoPath));
        videoView.setOnPreparedListener(this);

        videoPlayBtn = findViewById(R.id.videoplaybtn);
        buttonEffect(videoPlayBtn);

        videoSeekBar = (SeekBar) findViewById(R.id.musicGrabSeekBar);
        videoSeekBar.setOnSeekBarChangeListener(this);

        videoPlayBtn.setBackgroundResource(R.drawable.icon_video_play);
        videoPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(videoPath == null) {
            		Toast.makeText(ActivityGrabFrame.this,  "Pl. Select a Video.", Toast.LENGTH_LONG).show();
            	}else {
            		try {
            			// Any exception from toggling playback clears videoPath, so later play
            			// clicks show the select-a-video toast.
            			performVideoViewClick();
            		} catch (Exception e) {
            			videoPath = null;
            		}
            	}

            }
        });

        btnCapture = (Button)findViewById(R.id.btnCapture);
        buttonEffect(btnCapture);
        btnCapture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				  if(videoView.isPlaying()) {
					  Toast.makeText(ActivityGrabFrame.this, "Please. pause the Video To capture Image"
						  , Toast.LENGTH_LONG).show();
				  } else {
					  MediaMetadataRetriever mMMR = new MediaMetadataRetriever();
					  mMMR.setDataSource(videoPath);
					  // getFrameAtTime expects microseconds, so the millisecond position is
					  // multiplied by 1000 as a long. An int product would overflow past 2147483
					  // ms. OPTION_CLOSEST_SYNC returns the nearest sync frame, which can differ
					  // from the frame on screen.
					  Bitmap capturedFrame = mMMR.getFrameAtTime(videoView.getCurrentPosition()*1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
					  // The retriever returns null when no frame can be decoded at that time.
					  if(capturedFrame != null) {
						  saveImage(capturedFrame);
					  } else {
						  Toast.makeText(ActivityGrabFrame.this,  "There is some issue. Pl. try again"
								  , Toast.LENGTH_LONG).show();
					  }
				  }
			}
		});
	}
	/**
	 * On pause, the position is written to the bar and the video is sought back to it, so the
	 * shown frame matches what capture will read. On start, the observer is kicked so the bar
	 * follows playback.
	 */
	private void performVideoViewClick() {
		if (videoView.isPlaying()) {
			videoView.pause();
			videoSeekBar.setProgress(videoView.getCurrentPosition());
			videoView.seekTo(videoSeekBar.getProgress());
			videoPlayBtn.setBackgroundResource(R.drawable.icon_video_play);
 		} else {
			videoView.start();
			videoSeekBar.setProgress(videoView.getCurrentPosition());
			videoStateObserver.startVideoProgressObserving();
		    videoPlayBtn.setBackgroundResource(R.drawable.video_pause);
	    }
	}

	public static  int MP_DURATION;
	static int startTime, endTime;
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Static, so it is shared by every instance and overwritten on each preparation; the
		// observer compares against it.
		MP_DURATION = mp.getDuration();
		startTime = 0; endTime = MP_DURATION;
		videoView.seekTo(0);
		videoSeekBar.setMax(mp.getDuration());
		videoSeekBar.setProgress(0);
		// Starting and immediately pausing makes the view render the first frame while leaving
		// playback stopped.
		videoView.start();
		videoView.pause();
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@SuppressLint("ClickableViewAccessibility")
	private void buttonEffect(View button){
	    button.setOnTouchListener(new View.OnTouchListener() {

	       @Override

	        public boolean onTouch(View v, MotionEvent event) {

	           switch(event.getAction()) {

	           case MotionEvent.ACTION_DOWN: {
	            v.getBackground().setColorFilter(0xe0f47521,PorterDuff.Mode.SRC_ATOP);
	                v.invalidate();
	                break;
	            }
	           case MotionEvent.ACTION_UP: {
	                v.getBackground().clearColorFilter();
	                v.invalidate();
	                break;
	            }

	          }
	          return false;
	        }
	    });
	}

	private String videoPath = null;

    /**
     * Ensures both the app folder and its MyImages subfolder exist. It then writes the bitmap as a
     * JPEG at quality 90, named from the current millisecond time so successive captures do not
     * collide. An IOException is swallowed, so a failed write shows no toast.
     */
    void saveImage(Bitmap
    		finalBitmap) {
    	File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
    			"/CE_VideoEditor");
         if(!dir.exists()) {
             dir.mkdirs();
         }
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/CE_VideoEditor/MyImages");
        try{
            if (!mediaStorageDir.exists()){
                 mediaStorageDir.mkdirs();
            }
          String fname = "CE_Image"+ System.currentTimeMillis() + ".jpg";
          // Holds the path of the most recent saved image, reused for the toast and the media
          // scan.
          imageLoc = mediaStorageDir + "/" + fname;
         File file = new File (mediaStorageDir, fname);

         FileOutputStream out = new FileOutputStream(file);
          finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
          out.flush();
          out.close();
          Toast.makeText(ActivityGrabFrame.this,  "Image Saved: " +imageLoc,
        		  Toast.LENGTH_LONG).show();
          try {
        	   // Asks the media scanner to index the new file so it appears in galleries; the
        	   // completion callback does nothing.
        	   MediaScannerConnection.scanFile(getApplicationContext(),
        			   new String[] { imageLoc}, null,
        		new MediaScannerConnection.OnScanCompletedListener() {
        		public void onScanCompleted(String path, Uri uri)  {
        		} });
        	} catch (Exception e) {
        	}
         } catch(IOException e) {
         }
   }

	@Override
	protected void onPause() {
		// Forwards the activity lifecycle to the ad view, which must be paused, resumed and
		// destroyed along with it.
		if (adView != null) {
    		adView.pause();
    	}
		super.onPause();
	}

   @Override
   public void onResume()
   {  super.onResume();
   	if (adView != null) {
   		 adView.resume();
   	  }
   }

   @Override
   public void finish() {
	   super.finish();
   }

   @Override
   protected void onDestroy()
   {
       try {
       	if (adView != null) {
           	adView.destroy();
           }
       } catch(Exception e) {

       }
       super.onDestroy();
   }

   @Override
   protected void onStart()
   {
       super.onStart();
   }

   @Override
   protected void onStop()
   {
       super.onStop();
   }

   // seekBar Methods
  	@Override
  	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
  		// Seeks only while paused, so the observer's own progress updates during playback do not
  		// feed back into seekTo and make the video jump.
  		if(!videoView.isPlaying()) {
  			videoView.seekTo(progress);
  		}
  	}

  	/**
  	 * Its single View parameter matches the signature Android requires for handlers named in a
  	 * layout's onClick attribute.
  	 */
  	public void actFinish(View v) {
  		finish();
  	}

  	@Override
  	public void onStartTrackingTouch(SeekBar seekBar) {
  	}
  	@Override
  	public void onStopTrackingTouch(SeekBar seekBar) {
  	}
}
