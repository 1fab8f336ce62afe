/*
 * Adds no fields or methods to MediaItem; UtilFunctionsMergeAudio builds these items, so its lists
 * are typed apart from those of UtilFunctions.
 */
package com.bellatra.magicvfly.mycreations.mergeaudiovideo;

import com.bellatra.magicvfly.mycreations.audioimage.audio.files.MediaItem;

/**
 * One joined audio file of the merge creation list.
 */
public class MediaItemMergeAudio extends MediaItem {
    public MediaItemMergeAudio(String path, long duration) {
        super(path, duration);
    }
}
