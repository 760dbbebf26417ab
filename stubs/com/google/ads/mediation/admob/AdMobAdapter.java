/*
 * Stand-in for the ad SDK's AdMob adapter, which no registry here serves: only its class is named.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
