/*
 * The host search answer: the base status and description, plus the hosts under
 * params.masterDepartmentList, which stays null when the answer has no list.
 */
package com.pelnezo.ivms8700.guest.bean;

import java.util.ArrayList;

public class MasterDepartmentResponse extends VisitorQuickRegisterResponse {
    private Params params;

    public Params getParams() {
        return params;
    }

    public static class Params {
        private ArrayList<GuestIdentifyDepartmentInfo> masterDepartmentList;

        public ArrayList<GuestIdentifyDepartmentInfo> getMasterDepartmentList() {
            return masterDepartmentList;
        }
    }
}
