/*
 * Holds both values in final fields set only by the constructor, so an item never changes after a
 * list builds it; the listers fill duration from the media store.
 */
package com.bellatra.magicvfly.mycreations.audioimage.audio.files;

/**
 * One audio file of a creation list: its path and its length in milliseconds.
 */
public class MediaItem {
    private final String path;
    private final long duration;

    public MediaItem(String path, long duration) {
        this.path = path;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }
}
