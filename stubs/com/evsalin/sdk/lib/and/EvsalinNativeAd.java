/*
 * Stand-in for the ad SDK's native ad: what a native view (type 3) holds once its ad is loaded.
 */
package com.evsalin.sdk.lib.and;

public class EvsalinNativeAd {
}
