/*
 * Stand-in for play-services-ads' AdListener: the served play-services-ads 8.4.0 cannot run beside Play Services
 * 16.0.1 (its classes need basement 8.4.0's), so the ads classes GameScene calls are plain stand-ins.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
