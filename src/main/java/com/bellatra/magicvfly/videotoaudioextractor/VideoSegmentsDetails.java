/*
 * Holds one segment to process: a display name, the source video path, start and end times and an
 * audio flag, with plain getters and setters. The adapter formats the times as milliseconds, and
 * the export service multiplies them by 1000 to get microseconds for seeking, so both treat the
 * stored values as milliseconds.
 */
package com.bellatra.magicvfly.videotoaudioextractor;

public class VideoSegmentsDetails {
	String vidPath, segName;
	long startTime, endTime;
	boolean audioContains;
	
	public VideoSegmentsDetails(String segName, String vidpath, long startTime, long endtime, boolean audioContains) {
		super();
		this.segName=segName;
		this.vidPath = vidpath;
		this.startTime = startTime;
		this.endTime = endtime;
		this.audioContains = audioContains;
	}
	
	public String getVideoPath() {
		return vidPath;
	}
	public void setVideoPath(String vidPath) {
		this.vidPath = vidPath;
	}
	public String getSegmentName() {
		return segName;
	}
	public void setSegmentName(String segName) {
		this.segName = segName;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public boolean getAudioFlag() {
		return audioContains;
	}
	public void setAudioFlag(boolean audioContains) {
		this.audioContains = audioContains;
	}
}
