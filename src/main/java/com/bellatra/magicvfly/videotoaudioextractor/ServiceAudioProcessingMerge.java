/*
 * Runs as a foreground IntentService that joins the audio of the segments in
 * AppFlags.VIDEO_DETAILS_LIST_AUDIO into one output file. onStartCommand posts the foreground
 * notification. onHandleIntent then runs on the worker thread: it holds a wake lock, opens the
 * recorder in prepareRecorder, and for each segment opens a grabber, seeks to the start and
 * records audio frames until the end time, a null frame or an error. Progress goes into the shared
 * AppFlags.progressVal, and setting AppFlags.isVideoDeleteConversionProgress stops the frame loop.
 * At the end it releases resources, asks the media scanner to index the file, posts a result
 * notification and clears the AppFlags busy flags.
 */
package com.bellatra.magicvfly.videotoaudioextractor;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.fenrevel.videoeditornew.ActivityProgressShow;
import com.fenrevel.videoeditornew.AppFlags;
import com.bellatra.magicvfly.MainActivity;
import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.mycreations.mergeaudiovideo.ActivityMergeVideoAudioCreations;

import java.io.File;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;

public class ServiceAudioProcessingMerge extends IntentService {
	/**
	 * Grabber for the segment being read; prepareImageGrabber replaces it for each segment, and it
	 * is stopped after each one.
	 */
	private FFmpegFrameGrabber imageGrabber;
	private FFmpegFrameRecorder recorder;
	private String outputAudioFile;
	File dir;
	String fname;
	/**
	 * After scaling, startTime and endTime hold the current segment's bounds and min and max the
	 * summing loop's, all in microseconds. prevTimeStamp accumulates the microseconds already read
	 * in earlier segments.
	 */
	long startTime, endTime, prevTimeStamp=0, min, max;
	boolean hasNoAudio = false;
	/**
	 * Static progress state: prevprog keeps the reported progress from going backward, and
	 * totalTime and totalVideoTime hold the summed segment length used as the percentage base.
	 */
	static int prevprog = 0;
	static long totalTime;
	static long totalVideoTime;
	public ServiceAudioProcessingMerge() {
		super("AudioExtractor");
		// Resets the progress guard each time a new service instance is created.
		prevprog=0;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The foreground notification is posted before super.onStartCommand queues the intent for
		// onHandleIntent; Android O and later need a channel, which startMyOwnForeground creates.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startMyOwnForeground();
		}else{
			Notification notification = new Notification(R.drawable.ic_launcher, "Video Editor",
				System.currentTimeMillis());
			Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
			notificationIntent.putExtra("notificationFlag", 1);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification = new Notification.Builder(this)
					.setContentIntent(pendingIntent).setSmallIcon(R.mipmap.ic_launcher)
					.setContentTitle("Video Editor").setContentText("Exporting Audio...").getNotification();
			int NOTIFICATION_ID = 51016;
			startForeground(NOTIFICATION_ID, notification);
		}

		return super.onStartCommand(intent, flags, startId);
	}
	PowerManager.WakeLock wakeLock;
	@Override
	protected void onHandleIntent(Intent intent) {

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Held for the length of the export and released in releaseResource.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:VideoEditor");
		if(!wakeLock.isHeld())
			wakeLock.acquire();

		// The list must hold at least one segment, since get(0) here and in prepareRecorder throws
		// on an empty list.
		AppFlags.strVidPath=AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(0).getVideoPath();
		prepareRecorder();
		// Without a started recorder nothing is recorded; the export ends as failed.
		boolean failed = recorder == null;

		totalTime = 0;
		for (int k = 0; k < AppFlags.VIDEO_DETAILS_LIST_AUDIO.size(); k++) {
			min = AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(k).getStartTime();
			max = AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(k).getEndTime();

			// Segment times are milliseconds; multiplying by 1000 gives the microseconds that
			// JavaCV grabbers use, so a 2000 to 7000 ms segment adds 5,000,000 to totalTime.
			min*=1000;
			max*=1000;
			totalTime +=(max-min);
		}
		totalVideoTime = totalTime;

		for (int j = 0; !failed && j < AppFlags.VIDEO_DETAILS_LIST_AUDIO.size(); j++) {
			prepareImageGrabber(AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(j).getVideoPath());

			startTime = AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(j).getStartTime();
			endTime = AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(j).getEndTime();

			startTime*=1000;
			endTime*=1000;

			Frame frame;
			long timestamp = 0;
			try {
				// Seeks only for a positive start; a start of 0 reads from the beginning of the
				// file.
				if(startTime != 0 && startTime > 0) {
					imageGrabber.setTimestamp(startTime);
				}
			} catch (FrameGrabber.Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Checked before every grab; once the flag is set, this segment and each later one
			// read no frames.
			while (!AppFlags.isVideoDeleteConversionProgress) {

				try {
					frame = imageGrabber.grabFrame();
					if (frame == null) {
						break;
					}
					// Only frames without image data, the audio samples, are written; video frames
					// are read and dropped. The frame that reaches endTime is written before the
					// break below.
					if (frame.image == null)
						recorder.record(frame);
					timestamp = imageGrabber.getTimestamp();
					// Progress counts the time elapsed in the segments. With totalVideoTime
					// 10,000,000 and elapsed 2,500,000, progress is 25.0.
					double elapsed = prevTimeStamp + (timestamp - startTime);
					double progress = elapsed * 100;
					progress = (progress / totalVideoTime);
					try {
						// Rounds to one decimal in the default locale; where that locale writes a
						// comma, parsing throws and the value is truncated instead.
						progress = Double.parseDouble(String.format("%.1f", progress));
					}catch (Exception e){
						progress=(int)progress;
					}

					AppFlags.vidProcess=0;
					// The reported value only rises: a reading below prevprog is ignored.
					if(prevprog <= (int)progress) {
						AppFlags.progressVal=(int)progress;
						prevprog = (int)progress;
					}

					if (timestamp >= endTime) {
						break;
					}
				}

				catch (FrameGrabber.Exception e) {
					e.printStackTrace();
					break;
				} catch (FrameRecorder.Exception e) {
					e.printStackTrace();
					break;
				}catch (Exception e){
					e.printStackTrace();
					break;
				}
			}

			// Carries the time read in this segment into the next segment's progress base.
			prevTimeStamp = prevTimeStamp+(timestamp - startTime);
			try {
				imageGrabber.stop();
				imageGrabber.release();
			} catch (FrameGrabber.Exception e) {
				e.printStackTrace();
			}
		}

		releaseResource();
		if (failed) {
			// With no started recorder the output path is deleted; the scan and the result
			// notification below still run.
			new File(outputAudioFile).delete();
		}
		scanMediaCard();
		prevprog = 100;
		AppFlags.progressVal= 100;
		String msg = "Export Successful";

		final String NOTIFICATION_CHANNEL_ID = "my_channel_01";

		String channelName = getString(R.string.app_name);
		NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Video Editor")
				.setContentText("Exporting audio");

		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// The result uses the same channel id and notification id 51016 as the foreground
		// notification, so it replaces that one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					NOTIFICATION_CHANNEL_ID,
					channelName,
					NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// A cancel takes precedence over a failure in the message.
		if(AppFlags.isVideoDeleteConversionProgress){
			msg = "Exporting audio Cancel";
		} else if (failed) {
			msg = "Export Failed";
		}
		notificationCompat.setContentText(msg)
				.setProgress(0, 0, false);
		notificationCompat.setAutoCancel(true);
		Intent notificationIntent = new Intent(ServiceAudioProcessingMerge.this, ActivityMergeVideoAudioCreations.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(ServiceAudioProcessingMerge.this);
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(MainActivity.class);
		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(notificationIntent);
		PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationCompat.setContentIntent(contentIntent);
		notificationManager.notify(51016, notificationCompat.build());
		// Detached from the ending service, the result stays visible; a tap opens the creations.
		stopForeground(false);
		// Clears the busy flags directly; the scan callback clears them again when it completes.
		AppFlags.isVideoConversionProgress=false;
		AppFlags.isVideoDeleteConversionProgress=false;
		// A second release finds the recorder and grabber already null and only checks the wake
		// lock.
		releaseResource();
		scanMediaCard();
	}

	private void prepareRecorder() {
		File root = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/CE_VideoEditor/MyMergeAudios");
		if (!root.exists()) {
			root.mkdirs();
		}
		dir = new File(root.getAbsolutePath());

		if (!dir.exists()) {
			dir.mkdirs();
		}
		outputAudioFile = dir.getAbsolutePath() + "/CE_Audio_" + System.currentTimeMillis() + ".mp3";
		AppFlags.strname=outputAudioFile;
		// The first segment's video is opened only to read its audio channel count, which then
		// sizes the recorder for every segment.
		FFmpegFrameGrabber grabberaudio = new FFmpegFrameGrabber(AppFlags.VIDEO_DETAILS_LIST_AUDIO.get(0).getVideoPath());
		try {
			grabberaudio.start();
			int audioChannels = grabberaudio.getAudioChannels();
			recorder = new FFmpegFrameRecorder(outputAudioFile, audioChannels);
			recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
			recorder.setFormat("mp4");
			recorder.start();
		} catch (FrameRecorder.Exception e) {
			e.printStackTrace();
			// Any failure leaves recorder null, which onHandleIntent treats as a failed export.
			recorder = null;
		}catch (Exception e) {
			e.printStackTrace();
			recorder = null;
		}
		finally {
			// The probe grabber is stopped and released whether or not the recorder started.
			try {
				grabberaudio.stop();
				grabberaudio.release();
			} catch (FrameGrabber.Exception e) {
				e.printStackTrace();
			}
		}
	}
	private void scanMediaCard() {
		try {
			// Asks the media scanner to index the output path; its callback clears both AppFlags
			// busy flags. Any exception here is swallowed.
			MediaScannerConnection.scanFile(
					getApplicationContext(),
					new String[] { outputAudioFile},
					null,
					new MediaScannerConnection.OnScanCompletedListener() {

						@Override
						public void onScanCompleted(String path, Uri uri) {
							AppFlags.isVideoConversionProgress=false;
							AppFlags.isVideoDeleteConversionProgress = false;
						}
					});
		} catch (Exception e) {
		}
	}

	/**
	 * Stops and releases the recorder, which finishes the output file, and then the grabber,
	 * nulling each so that a repeated call skips them. It then releases the wake lock if it is
	 * still held. Any exception ends the method silently.
	 */
	private void releaseResource() {
		try {
			if (recorder != null) {
				recorder.stop();
				recorder.release();
				recorder = null;
			}
			if (imageGrabber != null) {
				imageGrabber.stop();
				imageGrabber.release();
				imageGrabber = null;
			}
			if(wakeLock.isHeld())
				wakeLock.release();
		} catch (Exception e) {}
	}
	private void prepareImageGrabber(String videoURI) {
		try {
			imageGrabber = new FFmpegFrameGrabber(videoURI);
			imageGrabber.start();
		} catch (FrameGrabber.Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onDestroy() {
		if (hasNoAudio)
			Toast.makeText(this, "Video have no audio.", Toast.LENGTH_LONG).show();
		else
			Toast.makeText(this, "Done!", Toast.LENGTH_SHORT).show();

		super.onDestroy();
	}


	@RequiresApi(api = Build.VERSION_CODES.O)
	private void startMyOwnForeground(){
		String NOTIFICATION_CHANNEL_ID = "my_channel_01";
		String channelName = getString(R.string.app_name);
		// Creates channel "my_channel_01", which onHandleIntent reuses for the result
		// notification; the ongoing notification posted here also uses id 51016.
		NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
		notificationChannel.setLightColor(Color.BLUE);
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); manager.createNotificationChannel(notificationChannel);
		final Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
		notificationIntent.putExtra("notificationFlag", 1);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		final Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle("Video Editor")
				.setContentText("Exporting Audio...")
				.setOngoing(true).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Video Editor")
				.setPriority(Notification.PRIORITY_MIN)
				.setCategory(Notification.CATEGORY_SERVICE)
				.build();
		int NOTIFICATION_ID = 51016;
		startForeground(NOTIFICATION_ID, notification);
	}
}
