/*
 * Collects trimmed video segments into the shared AppFlags.VIDEO_DETAILS_LIST_AUDIO list and, once
 * the user confirms, starts an audio processing service over them. On creation it clears that list
 * and at once opens the trimmer for the path passed in "videouripath". Each further segment goes
 * from the gallery to a duration check and then to the trimmer. Every successful trimmer return
 * rebuilds the list view through a Handler. A banner ad is requested only when the purchase flag
 * is unset and the device is online.
 */
package com.bellatra.magicvfly.videotoaudioextractor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.fenrevel.videoeditornew.AppFlags;
import com.fenrevel.videoeditornew.Settings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.videogallery.ActivityVideoGallery;

public class ActivitySelectedVideoList extends Activity
{
	public static final int RESULT_TRIMER_ACTIVITY = 2222;
	private static final int RESULT_LOAD_VIDEO = 1111;
	private String videoPath;
	Button btnfinish, btnAddMoreSeg,btnfinish2;
	int count = 0;
/**
 * These static references point at this activity's views; they are replaced each time init or
 * setListItems runs.
 */
public static CustomAdapter customAdapter;
public static ListView mediaListView;
	public static ActivitySelectedVideoList navigation;
	String FilePath;
	Intent intent=null;
	private Settings setting;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selected_video);
		setting = Settings.getSettings(this);

		// convertToDp reads this static reference, so it only works after onCreate has run.
		this.navigation = this;

		if (!setting.getPurchaseFlag()) {
			adView = (AdView) findViewById(R.id.ad);
			// The banner stays hidden until onAdLoaded makes it visible, so a failed load leaves
			// no empty space.
			adView.setVisibility(View.GONE);
			if (AppFlags.isOnline(ActivitySelectedVideoList.this)) {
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


		btnAddMoreSeg =(Button) findViewById(R.id.btnAddMore);
		btnAddMoreSeg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Caps the shared list at five entries; the check runs before the gallery opens,
				// so a sixth pick is never offered.
				if (AppFlags.VIDEO_DETAILS_LIST_AUDIO.size() >= 5) {
					Toast.makeText(ActivitySelectedVideoList.this, "Maximum 5 videos added", Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent  intent = new Intent(ActivitySelectedVideoList.this,ActivityVideoGallery.class);
					intent.putExtra("adsFlag",false);
					startActivityForResult(intent, RESULT_LOAD_VIDEO);
				}
			}
		});


		btnfinish =(Button) findViewById(R.id.btnfinish);
		buttonEffect(btnfinish);

		init();
		// Clearing happens after init has bound the adapter; the view only shows new entries once
		// the trimmer returns OK and setListItems rebuilds it.
		AppFlags.VIDEO_DETAILS_LIST_AUDIO.clear();
		videoPath = getIntent().getStringExtra("videouripath");

		Intent intent = new Intent(ActivitySelectedVideoList.this, ActivityTrimmerNew.class);
		intent.putExtra("videouripath", videoPath);
		intent.putExtra("editMode", false);
		// The list was just cleared, so the first segment is sent with index 0.
		intent.putExtra("listIndex", AppFlags.VIDEO_DETAILS_LIST_AUDIO.size());
		startActivityForResult(intent, RESULT_TRIMER_ACTIVITY);

}



	private void init()
	{
		 mediaListView=null;
		System.gc();

		mediaListView = (ListView) findViewById(R.id.PhoneAudioList);
		mediaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


			}
		});

		count = AppFlags.VIDEO_DETAILS_LIST_AUDIO.size();

		customAdapter=null;
		System.gc();

		customAdapter = new CustomAdapter(ActivitySelectedVideoList.this, R.layout.adaptor_videolistitem, AppFlags.VIDEO_DETAILS_LIST_AUDIO);
		mediaListView.setAdapter(customAdapter);
		mediaListView.setFastScrollEnabled(true);
	}

	public void actFinish(View v) {
		finish();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case RESULT_LOAD_VIDEO: {
					// The chosen path is read from the gallery's static field, not from the result
					// Intent.
					videoPath=ActivityVideoGallery.videoUri;

						Intent intent = new Intent(ActivitySelectedVideoList.this, ActivityTrimmerNew.class);
					try {
						MediaMetadataRetriever retriever = new MediaMetadataRetriever();
						retriever.setDataSource(videoPath);
						String time = retriever
								.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
						retriever.release();
						// A missing duration makes parseLong throw; that failure and any
						// setDataSource failure fall into the catch below and show the unsupported
						// toast.
						long timeInmillisec = Long.parseLong( time );
						// Only clips longer than 1500 ms go to the trimmer: 1501 ms is accepted,
						// while exactly 1500 ms opens the retry dialog.
						if(timeInmillisec > 1500) {
							intent.putExtra("videouripath", videoPath);
							intent.putExtra("editMode", false);
							intent.putExtra("listIndex", AppFlags.VIDEO_DETAILS_LIST_AUDIO.size());
							startActivityForResult(intent, RESULT_TRIMER_ACTIVITY);
						}
						else
						{
							alertDialoGallery();
						}
					}catch (Exception e)
					{
						Toast.makeText(ActivitySelectedVideoList.this,"Selected video not supported.",Toast.LENGTH_LONG).show();
					}

				}
				break;


			}
		}


		// To update list after returning from ActivityTrimmerNew.
		if(requestCode == RESULT_TRIMER_ACTIVITY && resultCode == RESULT_OK)
		{
			// The refresh is queued on the handler, so it runs after onActivityResult has
			// returned.
			handler.sendEmptyMessage(0);
		}


	}

	/**
	 * Any message, whatever its contents, triggers a full rebuild of the list view.
	 */
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			setListItems();
		}
	};

	/**
	 * Builds a fresh adapter over the shared list instead of notifying the old one, then resyncs
	 * count with the list size.
	 */
	public void setListItems() {
		customAdapter=null;
		System.gc();

		customAdapter = new CustomAdapter(ActivitySelectedVideoList.this, R.layout.adaptor_videolistitem, AppFlags.VIDEO_DETAILS_LIST_AUDIO);
		mediaListView.setAdapter(customAdapter);
		mediaListView.setFastScrollEnabled(true);
		count = AppFlags.VIDEO_DETAILS_LIST_AUDIO.size();
	}


	/**
	 * Multiplies by the display density and rounds half up: 10 at density 1.5 gives 15.5, which is
	 * cast to 15.
	 */
	public static int convertToDp(int i) {
		// Get the screen's density scale
		final float scale = navigation.getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (i * scale + 0.5f);
	}

	/**
	 * Returning false from onTouch lets the normal click still be delivered. The tint is applied
	 * on ACTION_DOWN and removed on ACTION_UP.
	 */
	private void buttonEffect(View button){
		button.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						v.getBackground().setColorFilter(0x4D000000,PorterDuff.Mode.SRC_ATOP);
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
		if (null != adView) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (null != adView) {
			adView.resume();
		}
	}

	@Override
	public void finish() {
		super.finish();
	}
	@Override
	protected void onDestroy() {
		// Exceptions from destroying the ad are swallowed, so super.onDestroy always runs.
		try{
			if (null != adView) {
				adView.destroy();
			}
		}catch(Exception e)
		{

		}
		super.onDestroy();
	}
	/**
	 * Starts the merge service and sets the in-progress flag before reading the first segment. If
	 * the list were empty, get(0) would throw and the activity would stay open, but startAct only
	 * calls this with at least one entry.
	 */
	private void generateCorrectVideoService()
	{
		intent = new Intent(ActivitySelectedVideoList.this,ServiceAudioProcessingMerge.class);
		startService(intent);
		AppFlags.isVideoConversionProgress=true;
		try {
			AppFlags.strVidPath= AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(0).getVideoPath();
			// RESULT_OK tells the caller that processing has started.
			setResult(RESULT_OK);
			finish();
		}
		catch(Exception e)
		{

		}
	}

	public void startAct(View v) {

		if (AppFlags.VIDEO_DETAILS_LIST_AUDIO.size() < 1) {

			Toast.makeText(this, "Please select a video first", Toast.LENGTH_LONG).show();
		}

		else {
			generateCorrectVideoService();
		}
	}


	/**
	 * Yes reopens the gallery under the same request code, so the next pick goes through the
	 * duration check again. No only dismisses the dialog.
	 */
	public void alertDialoGallery() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				ActivitySelectedVideoList.this);


		alertDialogBuilder.setTitle("Info");
		alertDialogBuilder
				.setMessage("Video should be more than 1 second.Try Again");
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						Intent intent = new Intent(ActivitySelectedVideoList.this,
								ActivityVideoGallery.class);
						startActivityForResult(intent, RESULT_LOAD_VIDEO);

					}
				});

		alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();

			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setIcon(R.drawable.info);
		alertDialog.show();

	}


	/**
	 * Minutes get a leading zero only when padMinutes is true. Seconds are truncated,
	 * e.g. 65999 ms gives "1:05" or "01:05"; minutes are not wrapped, so 3600000 gives "60:00".
	 */
	public static String getTimeForTrackFormat(int timeInMillis, boolean padMinutes) {
		StringBuilder sb = new StringBuilder();
		int minutes = timeInMillis / (1000 * 60);
		int seconds = (timeInMillis-minutes*60*1000) / 1000;

		// Padding applies only below ten minutes, so 600000 ms gives "10:00" whatever padMinutes
		// is.
		if (minutes < 10) {
			if (padMinutes) {
				sb.append("0");
			}

		}
		sb.append(minutes);
		sb.append(":");
		// Seconds are always two digits: 61000 ms gives "1:01".
		if (seconds < 10) {
			sb.append("0");
		}
		sb.append(seconds);
		return sb.toString();
	}
}
