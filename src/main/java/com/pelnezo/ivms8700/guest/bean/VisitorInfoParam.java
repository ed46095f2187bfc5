/*
 * The registration body that GuestApi turns into JSON with Gson, so each field name is its key.
 * The int fields are always sent, even at 0, while Gson by default leaves out strings that are
 * still null. The caller fills it through setters. Only masterID can be read back, to tell whether
 * a host has been picked.
 */
package com.pelnezo.ivms8700.guest.bean;

/**
 * The visitor sent to the server by a quick registration.
 */
public class VisitorInfoParam {
    private String visitorName;
    /**
     * 1 male, 2 female.
     */
    private int visitorSex;
    private String phoneNumber;
    private String carNumber;
    /**
     * Number of visitors; it goes out as 0 unless set.
     */
    private int population;
    private String masterName;
    private String department;
    private String reason;
    private String startTime;
    private String endTime;
    /**
     * The host's id; -1 until a host is picked.
     */
    private String masterID = "-1";
    /**
     * Set through setVisitorIdentityIdFromJson, whose name differs from the field, but the JSON
     * key is still visitorIdentityId.
     */
    private int visitorIdentityId;
    private int operateType;
    private String visitorID;
    /**
     * A string rather than a boolean, so whatever text the caller sets is sent as it is.
     */
    private String isVip;

    public void setVisitorName(String visitorName) {
        this.visitorName = visitorName;
    }

    public void setVisitorSex(int visitorSex) {
        this.visitorSex = visitorSex;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    public void setPopulation(int population) {
        this.population = population;
    }

    public void setMasterName(String masterName) {
        this.masterName = masterName;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getMasterID() {
        return masterID;
    }

    public void setMasterID(String masterID) {
        this.masterID = masterID;
    }

    public void setVisitorIdentityIdFromJson(int visitorIdentityId) {
        this.visitorIdentityId = visitorIdentityId;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    public void setVisitorID(String visitorID) {
        this.visitorID = visitorID;
    }

    public void setIsVip(String isVip) {
        this.isVip = isVip;
    }
}
