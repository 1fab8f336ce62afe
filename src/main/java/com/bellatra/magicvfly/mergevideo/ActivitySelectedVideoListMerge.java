/*
 * Collects the video segments to merge in the shared list AppFlags.VIDEO_DETAILS_LIST and hands
 * them to ServiceVideoMerge. On creation it clears that list, opens ActivityTrimmerMerge for the
 * video passed in as "videouripath", and writes a blank audio resource to AppFlags.getaudiopath().
 * Adding a clip goes gallery, then a duration check, then the trimmer. Every successful trimmer
 * return posts to handler, which rebuilds the adapter through setListItems. The static navigation
 * field and handler let CustomAdapterMerge start edits and refresh the list after a delete.
 * Finishing needs two or more segments, then the audio dialog's OK button starts the service with
 * the chosen sound settings.
 */
package com.bellatra.magicvfly.mergevideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.Settings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.audiogallery.ActivitySelectAudio;
import com.bellatra.magicvfly.videogallery.ActivityVideoGallery;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ActivitySelectedVideoListMerge extends Activity {
	/**
	 * Request codes that tell the gallery, trimmer and audio-picker results apart in
	 * onActivityResult; the trimmer code is public because CustomAdapterMerge starts the trimmer
	 * with it on this activity.
	 */
	private static final int RESULT_LOAD_VIDEO = 1111;
	public static final int RESULT_TRIMER_ACTIVITY = 2222;
	public static ListView mediaListView;
	public static CustomAdapterMerge customAdapter;
	private static final int RESULT_LOAD_AUDIO = 3333;
	/**
	 * Set to the current instance in onCreate; convertToDp and CustomAdapterMerge reach the
	 * activity through it, so both need onCreate to have run first.
	 */
	public static ActivitySelectedVideoListMerge navigation;
	
	int count=0;
	Dialog dialog;
	LinearLayout musicInfoLayout;
	TextView musicInfo,musicSeekInfo;
	Intent intent = null;
	private String audioSource;
	private String videoPath;
	/**
	 * Start offset read from the picker's "minTime" extra and passed unchanged to the service as
	 * "musicPosition".
	 */
	int musicPosition=0;
	Button btnAddMoreSeg,btnfinish,btnfinish2;	
	String FilePath;
	public String pathAudio = "";
	public TextView mTextMusicName;
	public TextView mTextMusicPos;
	/**
	 * True keeps each clip's own sound; sent to the service as "isOrignalSound" and reset to true
	 * whenever the audio dialog opens.
	 */
	boolean isOriginal=true;
	RadioButton btnRadioMuteAudio,btnRadioSelectAudio;
	private AdView adView;
	
	// Settings Class object
	private Settings setting;
	
	/**
	 * Any message, whatever its contents, rebuilds the list. The no-argument Handler binds to the
	 * looper of the thread that creates the activity, so setListItems runs on the UI thread even
	 * when the message comes from an adapter dialog.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			setListItems();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selected_video);
		
		setting = Settings.getSettings(this);
		navigation=this;
		
		// Ads load only when the purchase flag is off. The view stays GONE until onAdLoaded fires,
		// so an offline device or a failed load leaves no empty slot, and adView stays null for
		// purchasers.
		if(!setting.getPurchaseFlag())
		{
			//AdView
			adView = (AdView)findViewById(R.id.ad);
			adView.setVisibility(View.GONE);
			if(AppFlags.isOnline(this))
			{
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
		
		btnAddMoreSeg=(Button)findViewById(R.id.btnAddMore);
		btnAddMoreSeg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Caps the list at five segments; the check runs only here, before the gallery
				// opens.
				if(AppFlags.VIDEO_DETAILS_LIST.size()>=5)
				{
					Toast.makeText(ActivitySelectedVideoListMerge.this, "Maximum 5 videos added", Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent intent = new Intent(ActivitySelectedVideoListMerge.this, ActivityVideoGallery.class);
					intent.putExtra("adsFlag", false);
					ActivitySelectedVideoListMerge.this.startActivityForResult(intent, RESULT_LOAD_VIDEO); 
				}
			}
		});
		
		btnfinish=(Button)findViewById(R.id.btnfinish);
		buttonEffect(btnfinish);
		
		// The adapter wraps the shared list object itself, so clearing it below empties the shown
		// rows without a new adapter.
		init();
		
		// Drops segments left from an earlier session, so listIndex below is 0 and the first
		// trimmed segment takes index 0.
		AppFlags.VIDEO_DETAILS_LIST.clear();
		videoPath=getIntent().getStringExtra("videouripath");
		Intent intent = new Intent(ActivitySelectedVideoListMerge.this,ActivityTrimmerMerge.class);
		intent.putExtra("videouripath", videoPath);	
		intent.putExtra("editMode", false);	
		intent.putExtra("listIndex", AppFlags.VIDEO_DETAILS_LIST.size());
		startActivityForResult(intent, RESULT_TRIMER_ACTIVITY);
		
		// Runs on every creation and overwrites the file at AppFlags.getaudiopath(); the boolean
		// result is ignored.
		saveBlankAudio();
	}

	
	private void init()
	{
		mediaListView = null;
		System.gc();
		mediaListView = (ListView)findViewById(R.id.PhoneAudioList);
		mediaListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,	int position, long id) {
			}
		});
		
		// Keeps the count stored in Settings equal to the list size; setListItems repeats this
		// after each change.
		count = AppFlags.VIDEO_DETAILS_LIST.size();
		setting.setVideoCount(count);
		
		customAdapter = null;
		System.gc();
		customAdapter = new CustomAdapterMerge(ActivitySelectedVideoListMerge.this,
				R.layout.adaptor_videolistitem, AppFlags.VIDEO_DETAILS_LIST);
		mediaListView.setAdapter(customAdapter);
		mediaListView.setFastScrollEnabled(true);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
		{
			if (requestCode == RESULT_LOAD_VIDEO)
			{
				// The chosen path is read from a static field on the gallery activity, not from
				// the returned Intent.
				videoPath=ActivityVideoGallery.videoUri;
				try {
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					retriever.setDataSource(videoPath);
					String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					retriever.release();
					long timeInmillisec = Long.parseLong( time );
					// Clips of 1500 ms or less are refused. A 1200 ms clip opens
					// alertDialoGallery, while a 2000 ms clip goes to the trimmer. A missing
					// duration makes parseLong throw, which lands in the catch below like an
					// unreadable file.
					if(timeInmillisec > 1500)
					{
						Intent intent = new Intent(ActivitySelectedVideoListMerge.this,ActivityTrimmerMerge.class);
						intent.putExtra("videouripath", videoPath);	
						intent.putExtra("editMode", false);
						intent.putExtra("listIndex", AppFlags.VIDEO_DETAILS_LIST.size());	
						startActivityForResult(intent, RESULT_TRIMER_ACTIVITY);
					}
					else
					{
						alertDialoGallery();
					}
				}catch(Exception e)
				{
					Toast.makeText(this, "Selected video not supported.", Toast.LENGTH_LONG).show();
					return;
				}
			}
		}
		
		// Only a successful trimmer return refreshes the list; a cancelled trim leaves it as it
		// was.
		if (requestCode == RESULT_TRIMER_ACTIVITY && resultCode == RESULT_OK) {
			handler.sendEmptyMessage(0);
		}
		
		// Result codes other than cancelled or OK are ignored here.
		if (requestCode == RESULT_LOAD_AUDIO) {
			
			// A cancelled pick falls back to the original sound and hides the
			// music info. These views exist only after DoneWithselectAudio has run.
			if (resultCode == RESULT_CANCELED) {
				audioSource=null;
				isOriginal=true;
				btnRadioMuteAudio.setChecked(true);
				musicInfoLayout.setVisibility(View.GONE);
			} else if (resultCode == RESULT_OK) {
				try {
					pathAudio = data.getStringExtra("path");
					// A result with no "path" is handled like a cancel: original sound, mute radio
					// checked, info hidden.
					if(pathAudio==null){
						pathAudio=null;
						isOriginal=true;
						btnRadioMuteAudio.setChecked(true);
						musicInfoLayout.setVisibility(View.GONE);
						return;
					}
					String Name = new File(data.getStringExtra("path")).getName();
					// Names over 25 characters keep their first 18 and last 7 characters. A
					// 30-character name becomes 18 + "..." + 7 = 28 characters, which keeps the
					// extension visible.
					if(Name.length() > 25)
					{
						Name = Name.substring(0, 18)+"..."+Name.substring(Name.length()-7);
					}
					mTextMusicName.setText("Song Name="+Name);
					
					int startSec = data.getIntExtra("minTime", 0);
					mTextMusicPos.setText("Start Position= "+getTimeForTrackFormat(startSec,true));
					// The position text is filled in but kept hidden; only the song name is shown.
					mTextMusicPos.setVisibility(View.GONE);
					
					audioSource=pathAudio;
					musicPosition=startSec;
					if(audioSource!=null)
					musicInfoLayout.setVisibility(View.VISIBLE);
					
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Builds a new adapter over the shared list instead of notifying the old one, then stores the
	 * new count.
	 */
	public void setListItems()
	{
		customAdapter = null;
		System.gc();
		customAdapter = new CustomAdapterMerge(ActivitySelectedVideoListMerge.this,
				R.layout.adaptor_videolistitem, AppFlags.VIDEO_DETAILS_LIST);
		mediaListView.setAdapter(customAdapter);
		mediaListView.setFastScrollEnabled(true);
		count = AppFlags.VIDEO_DETAILS_LIST.size();
		setting.setVideoCount(count);
	}
	
	/**
	 * Converts dp to pixels, rounding by adding 0.5 before truncation. For example, 3 dp at
	 * density 1.5 gives 4.5 + 0.5 = 5 px.
	 */
	public static int convertToDp(int sizeInDp) {
		int dpAsPixels = (int) (sizeInDp * navigation.getResources().getDisplayMetrics().density + 0.5f);
		return dpAsPixels;
	}
	
	/**
	 * Applies a colour filter to the background while pressed and clears it on release. Returning
	 * false lets the click listener still receive the tap.
	 */
	private void buttonEffect(View button){
	    button.setOnTouchListener(new OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
	            switch (event.getAction()) {
	                case MotionEvent.ACTION_DOWN: {
	                    v.getBackground().setColorFilter(0x4d000000,PorterDuff.Mode.SRC_ATOP);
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
	
	@Override
	protected void onPause() {
		if(adView != null)
		{
			adView.pause();
		}
		super.onPause();
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		if(adView != null)
		{
			adView.resume();
		}
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		try{
			if(adView != null)
			{
				adView.destroy();
			}
		}catch(Exception e){}
		super.onDestroy();
	}
	
	public void actFinish(View v) {
		finish();
	}
	
	/**
	 * Starts the merge service with the audio choice, sets the shared in-progress flag, and stores
	 * the first segment's path in AppFlags.strVidPath before returning RESULT_OK. When called
	 * through startAct, the list holds two or more items, so get(0) succeeds.
	 */
	private void generateCorrectVideoService()
	{
		intent = new Intent(this, ServiceVideoMerge.class);
		intent.putExtra("audioUri", audioSource);
		intent.putExtra("musicPosition", musicPosition);
		intent.putExtra("isOrignalSound", isOriginal);
		startService(intent);
		AppFlags.isVideoConversionProgress = true;
		try
		{
			AppFlags.strVidPath = AppFlags.VIDEO_DETAILS_LIST.get(0).getVideoPath();
			setResult(RESULT_OK);
			finish();
		}
		catch (Exception e) {
		}
	}
	
	public void startAct(View v){
		// Merging needs at least two segments; with fewer, only a toast is shown.
		if(AppFlags.VIDEO_DETAILS_LIST.size()<2){
			Toast.makeText(this, "Select at least 2 Videos", Toast.LENGTH_LONG).show();
		}else{
			DoneWithselectAudio();
		}
	}
	
	/**
	 * Not cancelable, so the user must pick a button. "Yes" reopens the gallery under the same
	 * request code, so the new pick goes through the duration check again.
	 */
	public void alertDialoGallery() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Info");
        builder.setMessage("Video should be more than 1 second."+"Try Again");
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(ActivitySelectedVideoListMerge.this,ActivityVideoGallery.class);
                startActivityForResult(intent,RESULT_LOAD_VIDEO);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.setIcon(R.drawable.info);
        alert.show();
    }
	
	/**
	 * Shows the full-screen audio choice dialog. audioSource and isOriginal are reset, so each
	 * opening defaults to the original sound. The views bound here are used by the RESULT_LOAD_AUDIO branch of
	 * onActivityResult.
	 */
	public void DoneWithselectAudio() {
		dialog = new Dialog(this);
		dialog.getWindow();
		// requestWindowFeature must come before setContentView, or the framework throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Window window = dialog.getWindow();
	    window.setGravity(Gravity.CENTER);
	    
	   	window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    
	   	dialog.setContentView(R.layout.audio_dialog_merge);
	    LayoutParams params = dialog.getWindow().getAttributes();
	    params.windowAnimations = R.style.PauseDialogAnimation;
	    dialog.setCanceledOnTouchOutside(false);
	    // The back key closes the dialog, but a touch outside does not.
	    dialog.setCancelable(true);
	    dialog.show();
	    
		
	    audioSource=null;
	    isOriginal=true;
	    musicInfoLayout=(LinearLayout)dialog.findViewById(R.id.musicSeekLayout);
		// musicInfo and mTextMusicName, like musicSeekInfo and mTextMusicPos, are bound to the
		// same view ids, so both names refer to one view.
		musicInfo=(TextView)dialog.findViewById(R.id.musicName);
		musicSeekInfo=(TextView)dialog.findViewById(R.id.musicPos);
		btnRadioMuteAudio=(RadioButton)dialog.findViewById(R.id.radio_original);
		btnRadioSelectAudio=(RadioButton)dialog.findViewById(R.id.radio_custom);
		mTextMusicName = (TextView) dialog.findViewById(R.id.musicName);
		mTextMusicPos = (TextView) dialog.findViewById(R.id.musicPos);
		btnRadioMuteAudio.setChecked(true);
		
		
		btnRadioMuteAudio.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				isOriginal=true;
				audioSource=null;
				musicInfoLayout.setVisibility(View.GONE);
			}
		});

		btnRadioSelectAudio.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// isOriginal is cleared before the pick. A cancelled pick, or one without a track,
				// sets it back to true in onActivityResult.
				isOriginal=false;
				if(audioSource!=null)
				musicInfoLayout.setVisibility(View.VISIBLE);
				try {
					Intent intent = new Intent(ActivitySelectedVideoListMerge.this,	ActivitySelectAudio.class);
					startActivityForResult(intent, RESULT_LOAD_AUDIO);
				} catch (Exception e) {	}
			}
		});
		Button btn_ok=(Button)dialog.findViewById(R.id.btn_ok);
		// The dialog is dismissed before the service starts, because generateCorrectVideoService
		// finishes the activity on success.
		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				generateCorrectVideoService();
			}
		});
	}

	
	/**
	 * Formats milliseconds as mm:ss and drops the leftover milliseconds. For example, 75500 gives
	 * "01:15", or "1:15" when padMinutes is false. The flag only controls zero-padding of
	 * minutes.
	 */
	public static String getTimeForTrackFormat(int timeInMillis, boolean padMinutes) {
		int min = timeInMillis / (60 * 1000);
		// Seconds come from the remainder after whole minutes, and hours are not split out. For
		// example, 3725000 ms gives "62:05".
		int sec = (timeInMillis - min * 60 * 1000) / 1000;

		String mm, ss;
		mm = (padMinutes && min < 10 ? "0" : "") + min;
		ss = (sec < 10 ? "0" : "") + sec;

		return (mm + ":" + ss);
	}
	
	/**
	 * Copies the raw blankaudio resource into a buffer sized by available() and writes it out. It
	 * returns true only when the write completes; a missing target directory or an IO error
	 * returns false.
	 */
	public boolean saveBlankAudio() 
    {
        InputStream inputStream = this.getBaseContext().getResources()
                .openRawResource(R.raw.blankaudio);
        try {
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            FileOutputStream outs;
            try {
                outs = new FileOutputStream(AppFlags.getaudiopath());
                outs.write(buffer);
                outs.flush();
                outs.close();
                return true;
            } catch (FileNotFoundException e) {
            }
        } catch (IOException e) {
        }

        return false;
    }
}
