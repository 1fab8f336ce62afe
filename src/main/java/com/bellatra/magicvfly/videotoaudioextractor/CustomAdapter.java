/*
 * Builds one list row per VideoSegmentsDetails, showing its name, its path, a Glide thumbnail and
 * a "start - end | length" time line. Each row's edit and delete icons carry tags that their click
 * listeners read back. Edit opens ActivityTrimmerNew through ActivitySelectedVideoList.navigation
 * with the path and list index. Delete asks for confirmation in alertForDelete. buttonEffect gives
 * both icons a pressed tint, and getTimeForTrackFormat turns the millisecond times into text.
 */
package com.bellatra.magicvfly.videotoaudioextractor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenrevel.videoeditornew.AppFlags;
import com.bellatra.magicvfly.R;

import java.util.ArrayList;

public class CustomAdapter extends ArrayAdapter<VideoSegmentsDetails> {

	/**
	 * Keeps its own reference to the list passed to ArrayAdapter, so getView reads segments
	 * directly; the inflater is made once from the given context.
	 */
	public CustomAdapter(Context context, int textViewResourceId,
			ArrayList<VideoSegmentsDetails> segments) {
		super(context, textViewResourceId, segments);
		this.segments = segments;
		this.context = context;
		inflator = LayoutInflater.from(context);
	}

	ArrayList<VideoSegmentsDetails> segments;
	LayoutInflater inflator;
	Context context;
	PopupWindow popupWindowCustom;
	String popUpContents[];

	/**
	 * Caches a row's child views so that a recycled row skips the findViewById lookups; it is
	 * stored as the row's tag.
	 */
	private class ViewHolder {

		TextView textViewSegmentName, textViewVideoPath, textViewDuration;
		ImageView thumbnail, imgEdit, imgDelete;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view is reused only when it is a LinearLayout, and its tag is then read as
		// this holder; otherwise a fresh row is inflated and a new holder is attached to it.
		if (convertView == null || !(convertView instanceof LinearLayout)) {

			convertView = inflator.inflate(
					R.layout.adaptor_videolist_item, parent, false);
			holder = new ViewHolder();
			holder.textViewSegmentName = (TextView) convertView
					.findViewById(R.id.videoName);
			holder.textViewVideoPath = (TextView) convertView
					.findViewById(R.id.videoPath);
			holder.textViewDuration = (TextView) convertView
					.findViewById(R.id.videoDur);
			holder.thumbnail = (ImageView) convertView
					.findViewById(R.id.imageView1);
			holder.thumbnail.setPadding(5, 5, 5, 5);
			holder.imgEdit = (ImageView) convertView
					.findViewById(R.id.imgEdit);
			holder.imgDelete = convertView.findViewById(R.id.imgDelete);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The duration line casts the millisecond times to int and formats start, end and their
		// difference: start 5000 and end 65000 show "00:05 - 01:05 | 01:00".
		VideoSegmentsDetails videoSegmentsDetails = segments.get(position);
		// Setting data to view

		holder.textViewDuration.setText(getTimeForTrackFormat(
				(int) videoSegmentsDetails.getStartTime(), true) + " - "
				+ getTimeForTrackFormat((int) videoSegmentsDetails.getEndTime(), true) + " | "
				+ getTimeForTrackFormat((int)(videoSegmentsDetails.getEndTime() - videoSegmentsDetails.getStartTime()), true));

		holder.textViewSegmentName.setText(videoSegmentsDetails.getSegmentName());
		holder.textViewVideoPath.setText(videoSegmentsDetails.getVideoPath());

		// Glide loads a picture from the video path into the thumbnail; the default video drawable
		// shows while loading and on error.
		Glide.with(context).load(videoSegmentsDetails.getVideoPath().toString())
				.placeholder(R.drawable.video_default).error(R.drawable.video_default).into(holder.thumbnail);
		// Packs path and position as "path##position" so that the edit listener can split them
		// apart again.
		holder.imgEdit.setTag(videoSegmentsDetails.getVideoPath()+"##"+position);
		holder.imgDelete.setTag(videoSegmentsDetails.getVideoPath());
		// This replaces the path set on the line above, so the delete icon's tag holds only the
		// position as text, which the delete listener parses as an int.
		holder.imgDelete.setTag(position+""); // store index in tag

		buttonEffect(holder.imgEdit);
		buttonEffect(holder.imgDelete);

		holder.imgEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The listener finds the icon again through the row's parent and reads the tag set
				// in getView, so it acts on the values from the row's latest binding.
				View vParent = (View)v.getParent();
				ImageView imgEdit = vParent.findViewById(R.id.imgEdit);
				String[] arr = imgEdit.getTag().toString().split("##");
				String path = arr[0];
				int index = Integer.parseInt(arr[1]);

				// The extras tell the trimmer which file to open, that an existing entry is being
				// edited, and that entry's index in the list.
				Intent i=new Intent(context,ActivityTrimmerNew.class);
				i.putExtra("videouripath", path);
				i.putExtra("editMode", true);
				i.putExtra("listIndex", index);

				// The result goes to the static ActivitySelectedVideoList.navigation.
				ActivitySelectedVideoList.navigation.startActivityForResult(
						i, ActivitySelectedVideoList.RESULT_TRIMER_ACTIVITY);
			}
		});

		holder.imgDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View vParent = (View)v.getParent();
				ImageView img = vParent.findViewById(R.id.imgDelete);
				// Parses the position string stored in the delete icon's tag; this local position
				// shadows getView's parameter.
				int position = Integer.parseInt(img.getTag().toString());
				alertForDelete(position);
			}
		});

		return convertView;
	}
	private void buttonEffect(View button){
		// Darkens the background with a translucent black filter while the view is pressed and
		// clears it on release, cancel or scroll. Returning false leaves the event unconsumed, so
		// click listeners still fire. The view must have a background, since getBackground() is
		// dereferenced.
		button.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						v.getBackground().setColorFilter(0x4D000000, PorterDuff.Mode.SRC_ATOP);
						v.invalidate();
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						v.getBackground().clearColorFilter();
						v.invalidate();
						break;
					}case MotionEvent.ACTION_SCROLL:{
						v.getBackground().clearColorFilter();
						v.invalidate();
						break;}
				}
				return false;
			}
		});
	}
	/**
	 * Removes the entry from AppFlags.VIDEO_DETAILS_LIST_AUDIO, not from segments. Message 0 to
	 * the navigation handler is what refreshes the screen.
	 */
	public void alertForDelete(final int index) {
		// The dialog is built on the adapter's context, which must be able to show dialogs, such
		// as an Activity.
		android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(context);
		alert.setTitle("Delete");
		alert.setMessage("Do you want to delete this segment");
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				AppFlags.VIDEO_DETAILS_LIST_AUDIO.remove(index);
				ActivitySelectedVideoList.navigation.handler.sendEmptyMessage(0);
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});
		android.app.AlertDialog alDialog=alert.create();
		alDialog.show();

	}
	/**
	 * Formats milliseconds as "mm:ss" and drops the leftover milliseconds. 65000 gives "01:05", or
	 * "1:05" when padMinutes is false. Minutes never wrap into hours: 3725000 gives
	 * "62:05". Seconds are always two digits.
	 */
	public String getTimeForTrackFormat(int timeInMills,
										boolean padMinutes) {
		String finalTimerString = "";
		String secondsString = "";

		// Convert total duration into minutes and seconds
		int minutes = timeInMills / (1000 * 60);
		int seconds = (timeInMills - minutes * 60 * 1000) / 1000;

		// Prepending 0 to minutes if it is one digit
		if (padMinutes && minutes < 10) {
			finalTimerString = finalTimerString + "0" + minutes + ":";
		} else {
			finalTimerString = finalTimerString + minutes + ":";
		}

		// Prepending 0 to seconds if it is one digit
		if (seconds < 10) {
			secondsString = "0" + seconds;
		} else {
			secondsString = "" + seconds;
		}

		finalTimerString = finalTimerString + secondsString;

		// return timer string
		return finalTimerString;
	}

}
