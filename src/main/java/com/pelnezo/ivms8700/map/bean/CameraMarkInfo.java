/*
 * A camera mark, which adds the camera's image URL plus the ezvizCameraID and ezvizFlag sent with
 * it in the map details.
 */
package com.pelnezo.ivms8700.map.bean;

public class CameraMarkInfo extends MarkInfo {
    private String imgUrl;
    private String ezvizCameraID;
    /**
     * 1 for an Ezviz device.
     */
    private int ezvizFlag;

    public String getImgUrl() {
        return imgUrl;
    }

    public String getEzvizCameraID() {
        return ezvizCameraID;
    }

    public int getEzvizFlag() {
        return ezvizFlag;
    }
}
