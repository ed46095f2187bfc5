/*
 * Serializable camera record filled through setters; of its fields only the name can be read back,
 * through getName.
 */
package com.pelnezo.ivms8700.resource.bean;

import java.io.Serializable;

public class Camera implements Serializable {
    private String ID;
    private String sysCode;
    private String name;
    private String userCapability;
    private String ezvizCameraId;
    /**
     * A primitive, so it stays false until setEzvizDevice(true) is called.
     */
    private boolean ezvizDevice;

    public void setID(String ID) {
        this.ID = ID;
    }

    public void setSysCode(String sysCode) {
        this.sysCode = sysCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUserCapability(String userCapability) {
        this.userCapability = userCapability;
    }

    public void setEzvizCameraId(String ezvizCameraId) {
        this.ezvizCameraId = ezvizCameraId;
    }

    public void setEzvizDevice(boolean ezvizDevice) {
        this.ezvizDevice = ezvizDevice;
    }
}
