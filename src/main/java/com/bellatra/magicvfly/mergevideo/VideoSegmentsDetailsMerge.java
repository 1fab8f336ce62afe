/*
 * Mutable record for one merge segment: source path, name, start and end times, output type,
 * background colour string, an audio flag and a colour button id. Some accessor names differ from
 * their fields: getOutputType and setOutputType use outputSementType, and getAudioFlag and
 * setAudioFlag use audioContains.
 */
package com.bellatra.magicvfly.mergevideo;

public class VideoSegmentsDetailsMerge {

	String segName,vidPath,bgColor;
	/**
	 * CustomAdapterMerge formats these as milliseconds and shows end minus start as the duration.
	 */
	long startTime,endTime;
	/**
	 * CustomAdapterMerge labels output type 0 as Fit, 1 as Crop Sides and 2 as Stretch.
	 */
	int outputSementType,clrBtnId;
	boolean audioContains;
	
	public  VideoSegmentsDetailsMerge(String segName,String vidPath,long startTime,long endTime,
			int outputSementType,String BgColor,boolean audioContains,int clrBtnId){
		this.segName=segName;
		this.vidPath=vidPath;
		this.startTime=startTime;
		this.endTime=endTime;
		this.outputSementType=outputSementType;
		this.bgColor=BgColor;
		this.audioContains=audioContains;
		this.clrBtnId=clrBtnId;
	}
	
	public String getVideoPath(){
		return vidPath;
	}
	
	public void setVideoPath(String FilePath){
		this.vidPath=FilePath;
	}
	
	public String getSegmentName(){
		return segName;
	}
	
	public void setSegmentName(String SegName){
		this.segName=SegName;
	}
	
	public long getStartTime(){
		return startTime;
	}
	
	public void setStartTime(long sTime){
		this.startTime=sTime;
	}
	
	public long getEndTime(){
		return endTime;
	}
	
	public void setEndTime(long eTime){
		this.endTime=eTime;
	}
	
	public int getOutputType(){
		return outputSementType;
	}
	
	public void setOutputType(int oType){
		this.outputSementType=oType;
	}
	
	public String getBgColor(){
		return bgColor;
	}
	
	public void setBgColor(String BgColor){
		this.bgColor=BgColor;
	}
	
	public boolean getAudioFlag(){
		return audioContains;
	}

	public void setAudioFlag(boolean aFlag){
		this.audioContains=aFlag;
	}
	
	public int getColorBtnId(){
		return clrBtnId;
	}
	
	public void setColorBtnId(int cBtnId){
		this.clrBtnId=cBtnId;
	}
}
