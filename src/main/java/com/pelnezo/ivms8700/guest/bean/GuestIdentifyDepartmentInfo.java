/*
 * One entry of the visitor lists the server returns. Gson fills the m-prefixed fields by those
 * exact names, so the JSON keys must match them.
 */
package com.pelnezo.ivms8700.guest.bean;

/**
 * A visitor identity (id, name), or a person who can be visited (id, department as name,
 * person name).
 */
public class GuestIdentifyDepartmentInfo {
    private String mId;
    private String mName;
    private String mPersonName;

    public String getmId() {
        return mId;
    }

    public void setmId(String mId) {
        this.mId = mId;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public String getmPersonName() {
        return mPersonName;
    }
}
