/*
 * The visitor identity answer: the base status and description, plus the identities under
 * params.visitorIdentitysList, which is null if the answer omits it.
 */
package com.pelnezo.ivms8700.guest.bean;

import java.util.List;

public class VisitorIdentityResponse extends VisitorQuickRegisterResponse {
    private Params params;

    public Params getParams() {
        return params;
    }

    public static class Params {
        private List<GuestIdentifyDepartmentInfo> visitorIdentitysList;

        public List<GuestIdentifyDepartmentInfo> getVisitorIdentitysList() {
            return visitorIdentitysList;
        }
    }
}
