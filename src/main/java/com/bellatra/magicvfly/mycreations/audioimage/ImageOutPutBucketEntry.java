/*
 * Describes a media bucket by its id, name and path, or wraps any object instead. Identity rests
 * on bucketId alone.
 */
package com.bellatra.magicvfly.mycreations.audioimage;

public class ImageOutPutBucketEntry {
    public Object obj;
    public int bucketId;
    public String bucketName;
    public String bucketUrl = null;

    public ImageOutPutBucketEntry(int bucketId, String bucketName, String bucketPath) {
        this.bucketId = bucketId;
        this.bucketName = ensureNotNull(bucketName);
        this.bucketUrl = bucketPath;
    }

    public ImageOutPutBucketEntry(Object object){
        this.obj=object;
    }

    /**
     * Hash and equality both use only bucketId, so entries with equal ids but different names
     * match. Every entry built from the Object constructor has id 0 and matches every other such
     * entry.
     */
    @Override
    public int hashCode() {
        return bucketId;
    }

    public Object getObj() {
        return obj;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ImageOutPutBucketEntry)) return false;
        ImageOutPutBucketEntry entry = (ImageOutPutBucketEntry) object;
        return bucketId == entry.bucketId;
    }

    public static String ensureNotNull(String value) {
        return value == null ? "" : value;
    }
}
