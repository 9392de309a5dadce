/*
 * Stand-in for the ad SDK's wallet, whose server is not rebuilt: balances are kept in memory, one
 * per app ID, and each call reports to the view's offers callback where the view has one.
 */
package com.evsalin.sdk.lib.and.offers;

import com.evsalin.sdk.lib.and.EvsalinView;

import java.util.HashMap;

public class EvsalinWallet {

    private static final HashMap<String, Integer> balances = new HashMap<String, Integer>();

    private final EvsalinView view;
    private final EvsalinOffersCallback callback;

    public EvsalinWallet(EvsalinView view, EvsalinOffersCallback callback) {
        this.view = view;
        this.callback = callback;
    }

    private int balance() {
        Integer balance = balances.get(view.getAppID());
        return balance == null ? 0 : balance;
    }

    public void getStatus() {
        int balance = balance();
        if (callback != null) {
            callback.onAdmWalletGetStatus(view, new EvsalinReward(balance), "balance " + balance);
        }
    }

    public void addPoints(String currency, int amount) {
        int balance = balance() + amount;
        balances.put(view.getAppID(), balance);
        if (callback != null) {
            callback.onAdmWalletTransactionSuccess(view, new EvsalinReward(balance),
                    "added " + amount + " " + currency);
        }
    }

    public void consumePoints(String currency, int amount) {
        int balance = balance();
        if (amount > balance) {
            if (callback != null) {
                callback.onAdmWalletFailed(view, "balance " + balance + " is short of " + amount + " " + currency);
            }
            return;
        }
        balances.put(view.getAppID(), balance - amount);
        if (callback != null) {
            callback.onAdmWalletTransactionSuccess(view, new EvsalinReward(balance - amount),
                    "consumed " + amount + " " + currency);
        }
    }
}
