/*
 * A door passed to its detail screen as an intent extra, hence Serializable. Only name can be read
 * back; the other fields have setters alone.
 */
package com.pelnezo.ivms8700.door.bean;

import java.io.Serializable;

public class Door implements Serializable {
    private String ID;
    private String sysCode;
    private String name;
    private String userCapability;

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
}
