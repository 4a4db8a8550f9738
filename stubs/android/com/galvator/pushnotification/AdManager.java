/*
 * Stand-in for the maker's ad service, which is not rebuilt here: it shows no ads. Every call is
 * accepted and does nothing.
 */
package com.galvator.pushnotification;

public class AdManager {
    public static void hideAd() {
    }

    public static void showAd() {
    }

    public static void pauseAds() {
    }
}
