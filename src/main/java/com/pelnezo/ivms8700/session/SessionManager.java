/*
 * An eager singleton that reads the login name from the application's private "session"
 * preferences on every call; nothing is cached between calls.
 */
package com.pelnezo.ivms8700.session;

import android.content.Context;

import com.pelnezo.ivms8700.application.MyApplication;

public class SessionManager {
    /**
     * Built when the class loads, so getInstance never returns null.
     */
    private static final SessionManager instance = new SessionManager();

    public static SessionManager getInstance() {
        return instance;
    }

    /**
     * The name the user logged in with, as the login stores it; empty while nobody has logged in.
     */
    public String getLoginName() {
        return MyApplication.getInstance().getSharedPreferences("session", Context.MODE_PRIVATE)
                .getString("login_name", "");
    }
}
