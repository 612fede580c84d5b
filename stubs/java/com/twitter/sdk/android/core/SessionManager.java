/*
 * Stand-in for Twitter Kit's SessionManager (see Twitter): keeps the active session in memory; there is
 * none until setActiveSession, and none after clearActiveSession.
 */
package com.twitter.sdk.android.core;

public class SessionManager<T> {
    private T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        activeSession = session;
    }

    public void clearActiveSession() {
        activeSession = null;
    }
}
