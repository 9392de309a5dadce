/*
 * Stand-in for the ad SDK's offers callback: what a view's wallet reports to its owner.
 */
package com.evsalin.sdk.lib.and.offers;

import com.evsalin.sdk.lib.and.EvsalinView;

public interface EvsalinOffersCallback {

    void onAdmWalletGetStatus(EvsalinView view, EvsalinReward reward, String message);

    void onAdmWalletTransactionSuccess(EvsalinView view, EvsalinReward reward, String message);

    void onAdmWalletFailed(EvsalinView view, String message);

    void onAdmWalletException(EvsalinView view, Exception exception, String message);
}
