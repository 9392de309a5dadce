/*
 * Stand-in for the ad SDK's wallet reward: the balance that a wallet call ends with.
 */
package com.evsalin.sdk.lib.and.offers;

public class EvsalinReward {

    private final int currencyValue;

    public EvsalinReward(int currencyValue) {
        this.currencyValue = currencyValue;
    }

    public int getCurrencyValue() {
        return currencyValue;
    }
}
