/*
 * Stand-in for Twitter Kit (com.twitter.sdk.android.core), which no registry serves. It can't sign in
 * against Twitter: no session exists until one is set through TwitterCore's session manager.
 */
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {
    /** The real kit reads its keys and starts its services here; the stand-in has none. */
    public static void initialize(Context context) {
    }
}
