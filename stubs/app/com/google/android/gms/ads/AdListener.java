// Stand-in for Google Mobile Ads (not served here): callbacks that the stand-in never fires,
// since no ad ever loads.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
