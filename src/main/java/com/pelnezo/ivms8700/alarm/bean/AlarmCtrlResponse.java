/*
 * Holds the status and description the server returns for an alarm zone command, read through
 * getters.
 */
package com.pelnezo.ivms8700.alarm.bean;

public class AlarmCtrlResponse {
    private int status;
    private String description;

    public int getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }
}
