/*
 * Renders each VideoSegmentsDetailsMerge of the shared segment list as a row showing a thumbnail,
 * name, path, fit mode and start, end and duration times, with edit and delete icons. Edit opens
 * ActivityTrimmerMerge in edit mode through ActivitySelectedVideoListMerge.navigation, so the
 * result returns to that activity and refreshes the list. Delete asks for confirmation, removes
 * the item from AppFlags.VIDEO_DETAILS_LIST and posts to that activity's handler, which replaces
 * this adapter with a new one. The adapter therefore needs that activity to be created first.
 */
package com.bellatra.magicvfly.mergevideo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenrevel.videoeditornew.AppFlags;
import com.bellatra.magicvfly.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class CustomAdapterMerge extends ArrayAdapter<VideoSegmentsDetailsMerge> {
	/**
	 * Caches each row's child views in the row's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView textViewSegmentName, textViewVideoPath, textViewSqType, textViewDuration;
		ImageView thumbnail, imgEdit, imgDelete;
	}
	
	ArrayList<VideoSegmentsDetailsMerge> segments;
	Context context;
	LayoutInflater inflator;
	PopupWindow popupWindowCustom;
	String[] popUpContents;
	
	/**
	 * The list passed here is the shared list itself, so ArrayAdapter's count and segments.get
	 * read the same data. The resource id reaches only super; rows are inflated from
	 * adaptor_videolistitem_merge.
	 */
	public CustomAdapterMerge(Context context, int resource, ArrayList<VideoSegmentsDetailsMerge> segments) {
		super(context,resource,segments);
		this.segments = segments;
		this.context=context;
		inflator = LayoutInflater.from(context);
		
	}
	
	@Override
	public View getView(int position,View convertView,ViewGroup parent){
		
		ViewHolder holder;
		
		// A recycled row is reused only if it is a LinearLayout. A null or other view is inflated
		// fresh and gets a new holder.
		if (convertView != null && convertView instanceof LinearLayout) {
			holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflator.inflate(
						R.layout.adaptor_videolistitem_merge, parent, false);
				holder = new ViewHolder();

				holder.textViewSegmentName = (TextView) convertView
						.findViewById(R.id.videoName);
				holder.textViewVideoPath = (TextView) convertView.findViewById(R.id.videoPath);
				holder.textViewSqType = (TextView) convertView.findViewById(R.id.videoSqType);
				holder.textViewDuration = (TextView) convertView.findViewById(R.id.videoDur);
				
				holder.thumbnail = (ImageView) convertView	.findViewById(R.id.imageView1);
				holder.thumbnail.setPadding(5, 5, 5, 5);
				
				holder.imgEdit = (ImageView) convertView.findViewById(R.id.imgEdit);
				holder.imgDelete = (ImageView) convertView.findViewById(R.id.imgDelete);
				
				convertView.setTag(holder);
			}
			
		VideoSegmentsDetailsMerge rowItem= segments.get(position);
		
		// Times are cast to int milliseconds. For example, start 5000 and end 20500 display as
		// "00:05 - 00:20 | 00:15".
		int startMs = (int)rowItem.getStartTime();
		int endMs = (int)rowItem.getEndTime();
		int durationMs = (int)(rowItem.getEndTime()-rowItem.getStartTime());
		holder.textViewDuration.setText(getTimeForTrackFormat(startMs,true)+" - "+getTimeForTrackFormat(endMs,true)+" | "+getTimeForTrackFormat(durationMs,true));
		
		holder.textViewSegmentName.setText(rowItem.getSegmentName());
		holder.textViewVideoPath.setText(rowItem.getVideoPath());	
		
		// Glide loads a frame from the video path into the thumbnail, using the default drawable
		// while loading and on failure.
		Glide.with(context)
		.load(rowItem.getVideoPath().toString())
		.placeholder(R.drawable.video_default)
		.error(R.drawable.video_default)
		.into(holder.thumbnail);
		

		// Output type 0, 1 and 2 map to Fit, Crop Sides and Stretch; other values set no text.
		if(rowItem.getOutputType() == 0)
		{
			holder.textViewSqType.setText("Fit");
		}
		else if(rowItem.getOutputType() == 1)
		{
			holder.textViewSqType.setText("Crop Sides");
		}
		else if(rowItem.getOutputType() == 2)
		{
			holder.textViewSqType.setText("Stretch");
		}

		// The edit tag packs path and row as "path##index". For example, "/v/a.mp4##2" splits back
		// into the path and listIndex 2.
		holder.imgEdit.setTag(rowItem.getVideoPath()+"##"+position);
		holder.imgDelete.setTag(rowItem.getVideoPath()); 
		// The delete icon's tag ends up holding the row position as a string, which the delete
		// click parses.
		holder.imgDelete.setTag(position+"");
		
		buttonEffect(holder.imgEdit);
		buttonEffect(holder.imgDelete);
		
		// Opens the trimmer to edit this segment
		holder.imgEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				String str = ((ImageView)((View)view.getParent()).findViewById(R.id.imgEdit)).getTag()
						.toString();
				String arr[] = str.split("##");
				String videoPath = arr[0];
				int listIndex = Integer.parseInt(arr[1]);
				Intent intent = new Intent(
						context,
						ActivityTrimmerMerge.class);
				intent.putExtra("videouripath", videoPath);
				intent.putExtra("editMode",true);
				intent.putExtra("listIndex",listIndex);
				// Started on the list activity, not on this adapter's context, so the trimmer's
				// result reaches that activity's onActivityResult.
				ActivitySelectedVideoListMerge.navigation.startActivityForResult(intent, ActivitySelectedVideoListMerge.RESULT_TRIMER_ACTIVITY);
			}
		});
		
		holder.imgDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				
				String positionTag = ((ImageView)((View)view.getParent()).findViewById(R.id.imgDelete)).getTag().toString();
				int position = Integer.parseInt(positionTag);
				alertForDelete(position);
			}
		});
		
		return convertView;
	} 

	/**
	 * Also clears the filter on cancel and scroll, so a press that slides off the icon does not
	 * leave it tinted.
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
	                case MotionEvent.ACTION_CANCEL:{
	                    v.getBackground().clearColorFilter();
	                    v.invalidate();
	                    break;
	                }
	                case MotionEvent.ACTION_SCROLL:
	                {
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
	 * OK removes by index from the shared list, then the handler message rebuilds the adapter;
	 * Cancel changes nothing.
	 */
	public void alertForDelete(final int pos) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Delete");
		builder.setMessage("Do you want to delete this segment");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){

				AppFlags.VIDEO_DETAILS_LIST.remove(pos);
				ActivitySelectedVideoListMerge.navigation.handler.sendEmptyMessage(0);
			}
		});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		AlertDialog alertShown = builder.create();
		alertShown.show();
	}
	
	/**
	 * Uses 1024-based steps with two decimals, and exact powers print as whole units. For example,
	 * 1536 gives "1.50 KB", and 1048576 gives "1 MB".
	 */
	public String setBytes(long len) 
	{
		String size;
		DecimalFormat df = new DecimalFormat("0.00");
		if (len < 1024) {
			size = len + " Byte";
		} else if (len < 1048576) {
			if (len == 1024) {
			size = 1 + " KB";
			} else {
				size = (df.format((float) ((double) len / 1024))) + " KB";
			}
		} else if (len < 1073741824) {
			if (len == 1048576) {
			size = 1 + " MB";
			} else {
				size = (df.format((float) ((double) len / 1048576))) + " MB";
			}
		} else {
			if (len == 1073741824) {
				size = 1 + " GB";
			} else {
				size = df.format((float) ((double) len / 1073741824)) + " GB";
			}
		}
		
		return size;
	}
	
	/**
	 * Formats milliseconds as mm:ss. For example, 75500 gives "01:15", or "1:15" when
	 * padMinutes is false.
	 */
	public String getTimeForTrackFormat(int timeInMillis,boolean padMinutes) {
		int min = timeInMillis / (60 * 1000);
		int sec = (timeInMillis - min * 60 * 1000) / 1000;
		
		String mm,ss;
		mm=(padMinutes && min<10? "0":"")+min;
		ss=(sec<10? "0":"")+sec;
		
		return (mm+":"+ss);
	}
}
