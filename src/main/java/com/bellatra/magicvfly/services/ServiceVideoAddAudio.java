/*
 * Exports one clip per intent. It measures the first decodable frame, picks a smaller target size
 * when the short side is 720 or more, and starts the recorder. A second thread then decodes,
 * resizes and rotates frames into a bounded queue, which the worker thread drains into the
 * recorder until the clip end. Audio goes in after the pictures: first the source's own sound from
 * min, then the music reopened as often as needed, mixed through a filter when both are on.
 * Progress, cancellation and the output path are shared through static AppFlags fields. The run
 * ends by deleting a cancelled output, posting a result notice and releasing the wake lock,
 * grabbers and recorder.
 */
package com.bellatra.magicvfly.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.fenrevel.videoeditornew.ActivityProgressShow;
import com.fenrevel.videoeditornew.AppFlags;
import com.bellatra.magicvfly.MainActivity;
import com.bellatra.magicvfly.R;
import com.bellatra.magicvfly.mycreations.reverseaddaudio.ActivityReverseAddAudioCreations;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameFilter;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.IplImage;

/**
 * Exports a trimmed clip of inputVideoFile as MP4, resized and rotated, with its own audio, a
 * chosen music track looped to the clip length, or both mixed. The work runs on the IntentService
 * worker thread, and one extra thread decodes frames.
 */
public class ServiceVideoAddAudio extends IntentService {
	String inputVideoFile;
	String inputAudioFile;
	String inputAudioFileorignal;
	String outputVideoFile;
	PowerManager.WakeLock wakeLock;
	File dir;
	String fname;
	/**
	 * imageGrabber is opened, read and closed only on the grabber thread. soundGrabber and
	 * recorder are used on the worker thread, which alone writes frames to the recorder.
	 */
	public FFmpegFrameGrabber imageGrabber;
	public FFmpegFrameGrabber soundGrabber;
	public FFmpegFrameRecorder recorder;
	Thread grabberThread;
	/**
	 * Clip bounds arrive in milliseconds and are kept in microseconds after the scaling in
	 * onHandleIntent, the same unit as grabber and recorder timestamps.
	 */
	long min;
	long max;
	int musicPosition = 0;
	/**
	 * Clip-relative time of the last recorded picture, static so a progress screen can read it;
	 * the constructor resets it to 0.
	 */
	public static long processingFrame = 0;
	/**
	 * totalTime is added to, not set, so it relies on the constructor's reset; totalVideoTime
	 * copies it and is the divisor for progress.
	 */
	static long totalTime;
	static long totalVideoTime = 0;
	/**
	 * Set by each constructor call, so serviceClose stops the most recently created instance.
	 */
	public static ServiceVideoAddAudio servceobj;

	/**
	 * Rotation in degrees from the source metadata; it stays 0 when the key is missing or does not
	 * parse, which means no turn.
	 */
	int orientation;
	int imageHeight;
	int imageWidth;
	IPLBuffer iplBuffer;
	static int percent = 0;
	boolean b = false;

	/**
	 * old* is the decoded source size, new* the target size; any difference between the two makes
	 * every frame get resized.
	 */
	int oldH = 0, oldW = 0, newH = 0, newW = 0;
	boolean isOrignalSound = false;
	int progressTemp = 0;
	/**
	 * Floor for the published progress, so AppFlags.progressVal never moves backwards.
	 */
	int prevProgress = 0;

	/**
	 * Resets the static counters that the progress display reads before any intent is handled.
	 */
	public ServiceVideoAddAudio() {
		super("ServiceVideoProcessing");
		processingFrame = 0;
		totalVideoTime = 0;
		totalTime = 0;
		servceobj = this;
		percent = 0;
		AppFlags.vidProcess = 0;

	}

	/**
	 * Moves the service to the foreground before the base class queues the intent for
	 * onHandleIntent; from Android O it goes through a notification channel.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startMyOwnForeground();
		} else {
			int icon;
			icon = R.drawable.ic_launcher;
			CharSequence tickerText = "Video Editor";
			long when = System.currentTimeMillis();
			Notification notification = new Notification(icon, tickerText, when);
			Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			Notification notifs = new Notification.Builder(this).setContentIntent(contentIntent).setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Video Editor").setContentText("Exporting Video...").getNotification();
			startForeground(51016, notifs);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static void serviceClose() {
		servceobj.stopSelf();
	}

	/**
	 * Removes the MediaStore row whose DATA column equals the path, deletes the file, then rescans
	 * that path on a new thread so the media index drops it.
	 */
	private void deleteFileFromSDCard(final String filePath) {
		getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{filePath});
		File fileTemp = new File(filePath);
		if (fileTemp.exists()) {
			fileTemp.delete();
		}
		Runnable refresh = new Runnable() {
			public void run() {
				MediaScannerConnection.scanFile(getApplicationContext(), new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {

					}
				});
			}
		};
		Thread th=new Thread(refresh);
		th.start();

	}

	/**
	 * Bounded hand-off from the grabber thread to the worker: put blocks while 12 entries wait and
	 * get blocks while it is empty, so only about a dozen decoded native images exist at once.
	 */
	private class IPLBuffer {

		private static final int BUFFER_SIZE = 12;
		private ArrayBlockingQueue<IplImageWithInfo> queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);

		public void put(IplImageWithInfo images) throws InterruptedException {
			queue.put(images);
		}

		public IplImageWithInfo get() throws InterruptedException {
			return queue.take();

		}

		/**
		 * Used only after a cancel. It frees the native images still waiting; take does not block
		 * here because it runs only while entries remain.
		 */
		public void releaseQueue() {
			while (!queue.isEmpty()) {
				try {
					IplImageWithInfo iplImageWithInfo = queue.take();
					if (iplImageWithInfo.iplImages != null) {
						iplImageWithInfo.iplImages.release();
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * sourceTime is the source timestamp in microseconds, timeStamp is the same value measured
	 * from min, and a null iplImages marks a frame that failed to decode.
	 */
	private class IplImageWithInfo {
		IplImage iplImages;
		long timeStamp;
		long sourceTime;

		public IplImageWithInfo(IplImage iplImages, long timeStamp, long sourceTime) {
			this.iplImages = iplImages;
			this.timeStamp = timeStamp;
			this.sourceTime = sourceTime;
		}
	}

	@Override
	protected void onHandleIntent(Intent i) {

		// A screen-dim wake lock keeps the device awake for the whole export; releaseResource lets
		// it go.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:videoEditor");
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		AppFlags.isVideoConversionProgress = true;
		AppFlags.isVideoDeleteConversionProgress = false;
		inputVideoFile = i.getStringExtra("videoUri");
		inputAudioFile = i.getStringExtra("audioUri");
		musicPosition = i.getIntExtra("musicPosition", 0);
		isOrignalSound = i.getBooleanExtra("isOrignalSound", false);
		OpenCVFrameConverter.ToIplImage toIplImage = new OpenCVFrameConverter.ToIplImage();
		AppFlags.strVidPath = inputVideoFile;
		min = i.getLongExtra("min", 0);
		max = i.getLongExtra("max", 0);
		// For example, a min of 2000 ms becomes 2,000,000 µs.
		min = min * 1000;
		max = max * 1000;
		try {
			// A throwaway grabber only measures the first frame that has a picture. Audio frames
			// convert to null and are stepped over by the inner loop. If every try fails, oldH and
			// oldW stay 0.
			FFmpegFrameGrabber fmpegFrameGrabber = new FFmpegFrameGrabber(inputVideoFile);
			fmpegFrameGrabber.start();
			int count = 0;
			do {

				Frame frame = fmpegFrameGrabber.grab();
				IplImage iplImage = toIplImage.convert(frame);
				// The end of the file or a failed grab ends this try, so at most 11 tries are made.
				while (iplImage == null) {
					try {
						frame = fmpegFrameGrabber.grab();
						if (frame == null) break;
						iplImage = toIplImage.convert(frame);
					} catch (Exception e) {
						break;
					}
				}
				if (iplImage != null) {
					oldH = iplImage.height();
					oldW = iplImage.width();
					break;
				}
				count++;
			} while (count <= 10);
			try {
				fmpegFrameGrabber.stop();
				fmpegFrameGrabber.release();
			} catch (FrameGrabber.Exception e) {
				e.printStackTrace();
			}
			System.gc();
		} catch (FrameGrabber.Exception e) {
			e.printStackTrace();
		}
		System.gc();

		newH = oldH;
		newW = oldW;

		// Example: a 1080x1920 portrait source gets newW 640 and newH 1920*640/1080 = 1137 by
		// integer division. 1920x1080 gives 1137x640. Square frames, or a short side under 720,
		// keep their size.
		if (oldH > oldW && oldW >= 720) {
			newW = 640;
			newH = (oldH * newW) / oldW;

		} else if (oldW > oldH && oldH >= 720) {

			newH = 640;
			newW = (oldW * newH) / oldH;
		}

		// The music must be open before prepareRecorder, which takes the recorder's audio channel
		// count from it.
		if (inputAudioFile != null) {
			prepareSoundGrabber();
		}

		prepareRecorder();
		// Clip length in µs, for example 8,000,000 - 2,000,000 = 6,000,000.
		totalTime += (max - min);
		totalVideoTime = totalTime;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				MediaMetadataRetriever mdr = new MediaMetadataRetriever();
				mdr.setDataSource(inputVideoFile);
				// When reading or parsing fails, orientation keeps the value prepareRecorder set.
				orientation = Short.parseShort(mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
			} catch (Exception e) {

			}
		}
		iplBuffer = new IPLBuffer();
		grabberThread = new Thread(new ImageGrabber(iplBuffer));
		// Without a started recorder nothing can be written: no frame is decoded, and the export
		// ends the way a cancelled one does and is reported as failed.
		if (recorder == null) {
			AppFlags.isVideoDeleteConversionProgress = true;
		} else {
			grabberThread.start();
		}
		try {
			Thread.sleep(30);
		} catch (InterruptedException e1) {
		}
		IplImageWithInfo iplImageWithInfo = null;

		// The loop ends once a queued entry's source time reaches max. The grabber thread always
		// queues a final entry at max.
		long recordTimeStamp = min;
		int nullCOunt = 0;

		while ((recordTimeStamp < max) && (!AppFlags.isVideoDeleteConversionProgress)) {
			try {

				Thread.sleep(20);

			} catch (InterruptedException e1) {
			}
			try {

				iplImageWithInfo = iplBuffer.get();
				IplImage iplImages = iplImageWithInfo.iplImages;
				if (iplImages != null) {
					nullCOunt = 0;

					// The recorder's timestamp is never set in this loop, so output timing follows
					// the order of frames and the recorder's frame rate.
					recordTimeStamp = iplImageWithInfo.sourceTime;
					recorder.record(toIplImage.convert(iplImageWithInfo.iplImages));
					// Once taken from the queue, an image belongs to this loop and is freed right
					// after it is recorded.
					iplImageWithInfo.iplImages.release();
					processingFrame = iplImageWithInfo.timeStamp;

				} else {
					// Ten failed entries in a row stop the encoding; any good frame resets the
					// count. A failed entry still moves recordTimeStamp forward.
					nullCOunt++;
					if (nullCOunt >= 10) {
						break;
					}
					recordTimeStamp = iplImageWithInfo.sourceTime;
				}
				// Progress is the clip-relative timestamp as a percentage. For example, 1,500,000
				// of 6,000,000 µs gives 25.0, and percent is 25.
				double processedTimes100 = processingFrame * 100.0;
				double progress = processedTimes100 / totalVideoTime;

				try {
					// String.format uses the default locale. Where the decimal mark is a comma,
					// the parse throws and the catch truncates instead.
					progress = Double.parseDouble(String.format("%.1f", progress));
				} catch (Exception e) {
					progress = (int) progress;
				}
				AppFlags.vidProcess = 0;
				percent = (int) progress;
				if (prevProgress <= percent) {

					AppFlags.progressVal = percent;
					prevProgress = percent;
				}
				// Every 50 entries, while under 8%, prevProgress and percent go up by one without
				// touching AppFlags.progressVal. Later updates then wait until the real percentage
				// reaches the raised floor. Example: prevProgress 3 becomes 4, and a real 3% is no
				// longer published.
				progressTemp++;
				if (progressTemp == 50) {
					if (prevProgress < 8) {
						if (percent < 8) {
							prevProgress = prevProgress + 1;
							percent = prevProgress;
						}
					}
					progressTemp = 0;
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
				System.gc();
			} catch (FrameRecorder.Exception e) {
				// record threw before the normal release, so the frame's image is freed here.
				if (iplImageWithInfo.iplImages != null) {
					iplImageWithInfo.iplImages.release();
				}

				e.printStackTrace();
				System.gc();

			} finally {
				// At 0%, and at every multiple of 10, this requests a garbage collection after
				// each entry.
				if (percent % 10 == 0) {
					System.gc();
				}
			}

		}

		System.gc();
		FFmpegFrameFilter mixer = null;
		try {
			// Copies only the original audio frames (image == null), starting at min and covering
			// the length already recorded. With a music track too, they are read at the music's
			// rate and channels and go to input 0 of a mix (amix) instead, the music to input 1.
			if (isOrignalSound && !AppFlags.isVideoDeleteConversionProgress) {
				FFmpegFrameGrabber fmpegFrameGrabber = new FFmpegFrameGrabber(inputVideoFile);
				if (inputAudioFile != null) {
					// The source audio is resampled to the music's rate and channels, so both
					// inputs of the mix share one format.
					fmpegFrameGrabber.setSampleRate(soundGrabber.getSampleRate());
					fmpegFrameGrabber.setAudioChannels(soundGrabber.getAudioChannels());
					mixer = new FFmpegFrameFilter("[0:a][1:a]amix=inputs=2[a]", soundGrabber.getAudioChannels());
					mixer.setSampleRate(soundGrabber.getSampleRate());
					mixer.setAudioInputs(2);
					mixer.start();
				}
				try {
					fmpegFrameGrabber.start();
				} catch (FrameGrabber.Exception e2) {
					e2.printStackTrace();
				}
				try {
					// Seeks to the clip start so the copied sound lines up with the recorded
					// pictures.
					long timeStamp = min;
					if (timeStamp > 0) {
						try {

							fmpegFrameGrabber.setTimestamp(timeStamp);
						} catch (FrameGrabber.Exception e) {

						}
					}

				} catch (Exception e1) {

				}
				// Example: with min 2,000,000 and 6,000,000 µs recorded, copying stops after the
				// grabber passes 8,000,000.
				long end = recorder.getTimestamp() + fmpegFrameGrabber.getTimestamp();
				long lengthInTime = fmpegFrameGrabber.getLengthInTime();
				while (((fmpegFrameGrabber.getTimestamp() <= end) && (fmpegFrameGrabber.getTimestamp() < lengthInTime)) && (!AppFlags.isVideoDeleteConversionProgress)) {
					try {

						// At the end of the file grabFrame gives null. Reading its fields then
						// throws, and the catch ends the copy.
						Frame videoFrame = fmpegFrameGrabber.grabFrame();
						if (mixer != null && videoFrame.samples != null) {
							mixer.push(0, videoFrame);
						} else if (videoFrame.image == null) {
							recorder.record(videoFrame);
							// Set to 1 while source audio is written; the picture loop keeps it at
							// 0.
							AppFlags.vidProcess = 1;
						}
					} catch (Exception e) {

						break;
					}
				}

				try {
					fmpegFrameGrabber.stop();
					fmpegFrameGrabber.release();
				} catch (FrameGrabber.Exception e) {
					e.printStackTrace();
				}

			}
		} catch (Exception e) {
		}

		// Opens the music again on every pass of the outer loop, so a track shorter than the video
		// is looped. musicWritten adds up the time played so far. For example, a 30 s clip
		// with 12 s of music needs three passes.
		if (inputAudioFile != null) {
			int failCount = 0;
			long musicLength = 0;
			long leadInTime = 0;
			long videoLength = 0;
			long musicWritten = 0;
			boolean firstPass = true;
			try {
				do {
					// A fresh grabber starts each pass at the beginning of the music track.
					if (inputAudioFile != null) {
						try {
							if (soundGrabber != null) {
								soundGrabber.stop();
								soundGrabber.release();
								soundGrabber = null;
								System.gc();
							}
						} catch (FrameGrabber.Exception e) {
						}
						prepareSoundGrabber();
					}
					// musicPosition is in milliseconds, since it is scaled by 1000 to compare with
					// µs timestamps. Frames are read and dropped until leadInTime reaches it, for
					// example 5000 ms up to 5,000,000 µs. Eleven null grabs in a row give up.
					if (musicPosition > 0) {

						// skip the music up to the chosen start position
						leadInTime = 0;
						outerloop:
						while (true) {

							failCount = 0;
							do {
								if (musicPosition * 1000 > leadInTime) {
									Frame audioFrame = soundGrabber.grabFrame();
									leadInTime = soundGrabber.getTimestamp();
									if (audioFrame != null) {
										continue outerloop;
									}
									++failCount;
									continue;

								} else {
									break outerloop;
								}
							}
							while (failCount <= 10);
							break;
						}

					}
					// Fixed on the first pass. videoLength is what the recorder holds after the
					// pictures and any original sound.
					if (firstPass) {
						musicLength = soundGrabber.getLengthInTime();
						videoLength = recorder.getTimestamp();
						firstPass = false;
					}
					failCount = 0;
					do {

						// A pass stops when earlier passes plus this one's music time reach
						// videoLength, or the track ends. Example: with videoLength 30 s and 24 s
						// already written from start 0, it stops just past 6 s.
						if (!(((soundGrabber.getTimestamp() + musicWritten) - leadInTime <= videoLength) && (soundGrabber.getTimestamp() < musicLength))) {
							break;
						}
						if (AppFlags.isVideoDeleteConversionProgress) {
							break;
						}
						try {

							Frame audioFrame = soundGrabber.grabFrame();
							// When mixing, the music frame goes to input 1 and whatever the filter
							// has ready is recorded at once. Without a mixer, music frames are
							// recorded directly.
							if (mixer != null && audioFrame.samples != null) {
								mixer.push(1, audioFrame);
								recordMix(mixer);
							} else if (audioFrame.image == null) {
								recorder.record(audioFrame);
							}
						} catch (FrameRecorder.Exception e) {
							// A recorder or grabber error stops the recorder and ends the whole
							// export state through releaseResource before the pass is left.
							e.printStackTrace();
							releaseResource();
							break;
						} catch (FrameGrabber.Exception e) {
							e.printStackTrace();
							releaseResource();
							break;
						} catch (Exception e) {
							// Other exceptions, such as a null frame at the end of the track, are
							// counted per pass and are not reset by good frames; the third one
							// ends the pass.
							++failCount;

							if (failCount <= 2) {
								continue;
							} else {
								break;
							}
						}
					} while (true);
					// A pass that adds nothing (a track that does not open, or a start past its end)
					// ends the looping.
					musicWritten += (soundGrabber.getTimestamp() - leadInTime);
				} while (musicWritten <= videoLength && soundGrabber.getTimestamp() > leadInTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Ends both inputs of the mix and records what it still holds.
		if (mixer != null) {
			try {
				// A null push marks the end of each input, so amix can give up its remaining
				// samples.
				mixer.push(0, null);
				mixer.push(1, null);
				recordMix(mixer);
				mixer.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			// AppFlags.strname holds the output path set in prepareRecorder.
			if (AppFlags.isVideoDeleteConversionProgress) {
				deleteFileFromSDCard(AppFlags.strname);
			}
		} catch (Exception e) {
		}
		if (AppFlags.isVideoDeleteConversionProgress) {
			iplBuffer.releaseQueue();
		}
		AppFlags.isVideoConversionProgress = false;

		try {
			scanMediaCard();
		} catch (Exception e) {

		}

		CharSequence contentTitle = getString(R.string.app_name);
		// The flag set with no recorder means the export failed, the flag set with a recorder
		// means it was cancelled, and a cleared flag means success.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ServiceVideoAddAudio.this, "my_channel_01").setSmallIcon(R.drawable.ic_launcher).setContentTitle("Video Editor").setContentText(AppFlags.isVideoDeleteConversionProgress ? (recorder == null ? "Export Failed" : "Exporting video Cancel") : "Export Successful"); // ContentText

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Uses the same channel id as the foreground notice.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			String notificationChannelId = "my_channel_01";

			// The user-visible name of the channel.
			CharSequence name = contentTitle;

			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channel = new NotificationChannel(notificationChannelId, name, importance);
			manager.createNotificationChannel(channel);
		}

		// setProgress(0, 0, false) removes any progress bar, and auto-cancel dismisses the notice
		// when it is tapped.
		builder.setContentText(AppFlags.isVideoDeleteConversionProgress ? (recorder == null ? "Export Failed" : "Exporting video Cancel") : "Export Successful") // ContentText
				.setProgress(0, 0, false)
				.setAutoCancel(true);

		// Tapping opens the creations screen, with MainActivity placed under it on the back stack.
		Intent notifyIntent = new Intent(ServiceVideoAddAudio.this, ActivityReverseAddAudioCreations.class);

		// Create the TaskStack, to generate a "parent" activity
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(ServiceVideoAddAudio.this);
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(notifyIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);

		// The same id as the foreground notice, so this result replaces the exporting message.
		manager.notify(51016, builder.build());
		// Detached from the ending service, the notice stays.
		stopForeground(false);
		// Stopping the recorder here completes the output file and resets the shared flags for the
		// next export.
		releaseResource();

		try {
			// This second scan runs after the recorder has stopped, so it indexes the completed
			// file.
			scanMediaCard();
		} catch (Exception e) {

		}

	}

	/**
	 * Producer that runs on grabberThread and feeds the queue the worker thread drains. It opens
	 * its own grabber and closes it when it ends.
	 */
	private class ImageGrabber implements Runnable {

		IPLBuffer iplBuffer;

		public ImageGrabber(IPLBuffer iplBuffer) {
			this.iplBuffer = iplBuffer;
		}

		@Override
		public void run() {

			OpenCVFrameConverter.ToIplImage toIplImage = new OpenCVFrameConverter.ToIplImage();
			IplImage iplImage = null;
			IplImage resizedImage = null;
			prepareImageGrabber();
			try {
				Thread.sleep(40);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			try {

				// Seeks to the clip start; a min of 0 reads from the beginning.
				if (min != 0 && min > 0) {
					imageGrabber.setTimestamp(min);
				}

			} catch (Exception e1) {

			}
			long sourceTime = min;
			long recordTimeStamp = sourceTime;
			// Stays 0, so each entry's timeStamp is simply the clip-relative time.
			long recorderTimeStamp = 0;
			int nullCount = 0;

			while ((sourceTime < max) && (!AppFlags.isVideoDeleteConversionProgress)) {
				try {
					try {
						Frame frame = null;
						try {
							// A failed grab is retried once. A second failure reaches the outer
							// catch and stops decoding.
							frame = imageGrabber.grab();

						} catch (FrameGrabber.Exception e) {
							frame = imageGrabber.grab();
						}
						// audio frames are skipped, missing frames are counted
						if (frame == null || frame.audioChannels >= 1) {
							if (frame == null) {
								nullCount++;
								// A failed entry carries the current sourceTime, so the consumer's
								// position does not move.
								iplBuffer.put(new IplImageWithInfo(null, 0, sourceTime));
								if (nullCount >= 10) {
									break;
								}
							}
							continue;
						}
						iplImage = toIplImage.convert(frame);
						if (iplImage != null && ((oldH != newH) || (oldW != newW))) {

							// A new native image at the target size is made for each frame and
							// freed after the rotated copy is queued.
							resizedImage = IplImage.create(newW, newH, iplImage.depth(), iplImage.nChannels());
							opencv_imgproc.cvResize(iplImage, resizedImage);
							iplImage = resizedImage;
						}
						long videoTimeStamp = imageGrabber.getTimestamp();
						sourceTime = videoTimeStamp;
						// Example: the grabber at 3,500,000 µs with min 2,000,000 gives 1,500,000.
						// A position before min is clamped to 0.
						recordTimeStamp = sourceTime - min;
						if (recordTimeStamp < 0) {
							recordTimeStamp = 0;
						}

						if (iplImage == null) {
							nullCount++;
							iplBuffer.put(new IplImageWithInfo(null, 0, sourceTime));
							if (nullCount >= 10) {
								break;
							}
							continue;
						}

						IplImage transposedImage = null;
						try {
							// The transposed image swaps width and height. An allocation that runs
							// out of memory is retried once after a collection.
							transposedImage = IplImage.create(iplImage.height(), iplImage.width(), iplImage.depth(), iplImage.nChannels());
						} catch (OutOfMemoryError e) {
							System.gc();
							transposedImage = IplImage.create(iplImage.height(), iplImage.width(), iplImage.depth(), iplImage.nChannels());
						}

						// A transpose then a flip around the y axis (mode 1) turns the frame 90°
						// clockwise. For 270, a flip around the x axis (mode 0) turns it 90°
						// counterclockwise.
						opencv_core.cvTranspose(iplImage, transposedImage);

						if (orientation != 270) {

							opencv_core.cvFlip(transposedImage, transposedImage, 1);

						} else {

							opencv_core.cvFlip(transposedImage, transposedImage, 0);
						}

						if (orientation != 0 && orientation != 180) {

							// For 90 and 270 the turned frame is queued and the consumer owns it,
							// matching the recorder's swapped width and height.
							iplBuffer.put(new IplImageWithInfo(transposedImage, recorderTimeStamp + recordTimeStamp, sourceTime));
							if (resizedImage != null) {
								try {
									resizedImage.release();
								} catch (Exception e) {
								}
							}
						} else {
							// transpose back for unrotated or upside-down videos
							IplImage rotatedImage = IplImage.create(transposedImage.height(), transposedImage.width(), transposedImage.depth(), transposedImage.nChannels());

							// For 0 the clockwise frame is transposed and flipped around x, which
							// gives back the source frame. For 180 the flip is around y, which
							// turns the frame by 180°.
							opencv_core.cvTranspose(transposedImage, rotatedImage);

							if (orientation != 180) {
								opencv_core.cvFlip(rotatedImage, rotatedImage, 0);
							} else {
								opencv_core.cvFlip(rotatedImage, rotatedImage, 1);
							}

							iplBuffer.put(new IplImageWithInfo(rotatedImage, recorderTimeStamp + recordTimeStamp, sourceTime));
							// Only the queued rotated copy survives, so the intermediate is freed.
							transposedImage.release();
							if (resizedImage != null) {
								try {
									resizedImage.release();
								} catch (Exception e) {
								}
							}
						}
						nullCount = 0;

					} catch (FrameGrabber.Exception exp) {
						// The recorder stays with the encoding loop, which releases it when it ends.
						exp.printStackTrace();
						break;
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Whatever ended the loop, an entry at max ends the encoding loop, so it never waits
			// on an empty queue.
			try {
				iplBuffer.put(new IplImageWithInfo(null, 0, max));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				// The grabber is closed only after the final entry is queued, so the worker is
				// never left waiting.
				imageGrabber.stop();
				imageGrabber.release();
			} catch (FrameGrabber.Exception e) {
				e.printStackTrace();
			}
			System.gc();
		}
	}

	/**
	 * Builds the output folders and a name from the current time in ms, and publishes the path in
	 * AppFlags.strname for deletion on cancel. It then decodes one frame again, resized to the
	 * target, to size the recorder.
	 */
	private void prepareRecorder() {

		String fpathi = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/CE_VideoEditor";
		dir = new File(fpathi);

		if (!dir.exists()) {
			dir.mkdirs();
		}
		String fpath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/CE_VideoEditor/AudioVideoMix";
		dir = new File(fpath);

		if (!dir.exists()) {
			dir.mkdirs();
		}
		outputVideoFile = dir.getAbsolutePath() + "/CE_Video_"
				+ System.currentTimeMillis() + ".mp4";
		AppFlags.strname = outputVideoFile;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				MediaMetadataRetriever mdr = new MediaMetadataRetriever();
				mdr.setDataSource(inputVideoFile);
				orientation = Short.parseShort(mdr
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
			} catch (Exception e) {

			}

		}
		OpenCVFrameConverter.ToIplImage toIplImage = new OpenCVFrameConverter.ToIplImage();
		FFmpegFrameGrabber fmpegFrameGrabber = null;
		try {
			fmpegFrameGrabber = new FFmpegFrameGrabber(inputVideoFile);
			fmpegFrameGrabber.start();
			IplImage iplImage = toIplImage.convert(fmpegFrameGrabber.grab());
			while (iplImage == null) {
				Frame frame = fmpegFrameGrabber.grab();
				if (frame == null) break;
				iplImage = toIplImage.convert(frame);
			}
			if (iplImage != null) {
				if (oldH != newH || oldW != newW) {

					IplImage dstImage = IplImage.create(newW, newH, iplImage.depth(), iplImage.nChannels());
					opencv_imgproc.cvResize(iplImage, dstImage);
					iplImage = dstImage;
				}

				imageWidth = iplImage.width();
				imageHeight = iplImage.height();
				// For 0 or 180 the frame is recorded as it is. Other rotations come out
				// transposed, so width and height are swapped.
				if ((orientation == 0) || (orientation == 180)) {
					if (inputAudioFile == null) {
						recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, fmpegFrameGrabber.getAudioChannels());
					} else {
						// With music, the channel count comes from the music track, which the mix
						// and direct music frames both match.
						recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth, imageHeight, soundGrabber.getAudioChannels());
					}
				} else {
					if (inputAudioFile == null) {
						recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, fmpegFrameGrabber.getAudioChannels());
					} else {
						recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight, imageWidth, soundGrabber.getAudioChannels());
					}
				}
				FFmpegLogCallback.set();
				// MPEG-4 video in an MP4 container at 3 Mbit/s. The frame rate is
				// AppFlags.frameValue truncated, for example 29.97 gives 29.
				recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
				recorder.setFormat("mp4");

				recorder.setVideoBitrate(3000000);
				int frameRate = (int) AppFlags.frameValue;
				recorder.setFrameRate(frameRate);
				recorder.start();

			}

		} catch (FrameRecorder.Exception e) {
			e.printStackTrace();
			// A recorder that could not start is left null, which onHandleIntent reports as a
			// failed export. A source with no decodable picture also leaves it null.
			recorder = null;
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			try {
				fmpegFrameGrabber.stop();
				fmpegFrameGrabber.release();
			} catch (FrameGrabber.Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void prepareImageGrabber() {
		try {
			imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
			imageGrabber.start();
		} catch (FrameGrabber.Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases the wake lock and the music grabber, then stops the recorder, which completes the
	 * output file. It resets the shared flags, including frameValue back to 24.0 for the next
	 * export.
	 */
	private void releaseResource() {

		try {

			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			if (inputAudioFile != null && soundGrabber != null) {
				soundGrabber.stop();
				soundGrabber.release();
			}
			System.gc();
			try {

				if (recorder != null) {
					recorder.stop();
					recorder.release();
				}

			} catch (FrameRecorder.Exception e) {
			}
		} catch (FrameGrabber.Exception e) {
		}
		AppFlags.isVideoConversionProgress = false;
		AppFlags.isVideoDeleteConversionProgress = false;
		AppFlags.frameValue = 24.0;
		AppFlags.vidProcess = 0;
	}

	/**
	 * Adds the output file to the media index; when the scan completes, the conversion flag is
	 * cleared again.
	 */
	private void scanMediaCard() {
		try {
			MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputVideoFile}, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							AppFlags.isVideoConversionProgress = false;

						}
					});
		} catch (Exception e) {
		}

	}

	/**
	 * Records the mixed sound the filter has ready.
	 */
	private void recordMix(FFmpegFrameFilter mixer) throws Exception {
		Frame frame;
		// pullSamples gives null once the filter has nothing ready. This runs after each music
		// frame and once after both inputs are ended.
		while ((frame = mixer.pullSamples()) != null) {
			recorder.record(frame);
		}
	}

	private void prepareSoundGrabber() {
		try {
			// When start fails, the error is only logged, and later reads of soundGrabber see the
			// unstarted grabber.
			soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
			soundGrabber.start();

		} catch (FrameGrabber.Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On Android O and above the channel's high importance governs, not the builder's minimum
	 * priority. Where a setter is called twice, the later call wins, so the drawable icon is the
	 * one shown. The notice is ongoing until the result replaces it.
	 */
	@RequiresApi(Build.VERSION_CODES.O)
	private void startMyOwnForeground() {
		CharSequence contentTitle = getString(R.string.app_name);
		String NOTIFICATION_CHANNEL_ID = "my_channel_01";
		NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, contentTitle, NotificationManager.IMPORTANCE_HIGH);
		chan.setLightColor(Color.BLUE);
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(chan);
		Intent notificationIntent = new Intent(this, ActivityProgressShow.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		Notification notifs = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID).setContentIntent(contentIntent).setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Video Editor").setContentText("Exporting Video...").setOngoing(true).setSmallIcon(R.drawable.ic_launcher).setContentTitle("Video Editor").setPriority(Notification.PRIORITY_MIN).setCategory(Notification.CATEGORY_SERVICE).build();
		startForeground(51016, notifs);
	}
}
