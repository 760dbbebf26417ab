/*
 * Stand-in for the consent SDK, which no registry here serves. It can't learn the location here,
 * so it reports it unknown.
 */
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {

  public static ConsentInformation getInstance(Context context) {
    return new ConsentInformation();
  }

  public boolean isRequestLocationInEeaOrUnknown() {
    return true;
  }
}
