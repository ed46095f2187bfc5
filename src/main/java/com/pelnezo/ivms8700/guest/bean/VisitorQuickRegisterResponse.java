/*
 * The status and description every visitor answer carries; the list answers extend this class.
 */
package com.pelnezo.ivms8700.guest.bean;

public class VisitorQuickRegisterResponse {
    private int status;
    private String description;

    public int getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }
}
