/*
 * Holds one grid entry: a file path in url with a status flag, or an arbitrary object from the
 * second constructor, which leaves url null.
 */
package com.bellatra.magicvfly.mycreations.mergeaudiovideo;

public class MyCreationsMediaModelMergeVideo {

    public String url = null;
    public boolean status = false;
    public Object obj;

    public MyCreationsMediaModelMergeVideo(String url, boolean status) {
        this.url = url;
        this.status = status;
    }

    public MyCreationsMediaModelMergeVideo(Object obj) {
        this.obj = obj;

    }
    public Object getObj() {
        return obj;
    }
}
