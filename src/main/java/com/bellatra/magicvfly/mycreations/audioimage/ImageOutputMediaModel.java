/*
 * Holds one image's path, id and status flag, or wraps any object; object-built entries keep url
 * null, id "0" and status false.
 */
package com.bellatra.magicvfly.mycreations.audioimage;

public class ImageOutputMediaModel {

    public Object obj;
    public String url=null;
    public String imgId = "0";
    public boolean status=false;

    public ImageOutputMediaModel(String url,String imageId,boolean status){
        this.url=url;
        this.status=status;
        this.imgId=imageId;
    }

    public ImageOutputMediaModel(Object object){
        this.obj=object;
    }

    public Object getObj(){
        return obj;
    }

}
