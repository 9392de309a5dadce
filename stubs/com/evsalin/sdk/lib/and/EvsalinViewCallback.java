/*
 * Stand-in for the ad SDK's view callback: the events an ad view reports to its owner.
 */
package com.evsalin.sdk.lib.and;

public interface EvsalinViewCallback {

    void onAdmAdLoaded(EvsalinView view, boolean succeed);

    void onAdmAdReady(EvsalinView view);

    void onAdmAdClicked(EvsalinView view);

    void onAdmErrorNoNetwork(EvsalinView view);

    void onAdmException(EvsalinView view, Exception exception);

    void onAdmIllegalHttpStatusCode(EvsalinView view, int statusCode, String message);

    void onAdmCompleted(EvsalinView view);

    void onAdmNoAd(EvsalinView view);
}
