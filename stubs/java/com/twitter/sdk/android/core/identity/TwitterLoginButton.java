/*
 * Stand-in for Twitter Kit's TwitterLoginButton (see Twitter). It can't sign in against Twitter, so a click
 * does nothing and no result ever comes back.
 */
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {

    public TwitterLoginButton(Context context) {
        super(context);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** No sign-in can start, so the callback is never called. */
    public void setCallback(Callback<TwitterSession> callback) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
