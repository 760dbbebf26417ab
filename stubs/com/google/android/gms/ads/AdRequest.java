/*
 * Stand-in for the ad SDK's ad request, which no registry here serves: it keeps nothing.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

  public static class Builder {

    public Builder addTestDevice(String deviceId) {
      return this;
    }

    public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
      return this;
    }

    public AdRequest build() {
      return new AdRequest();
    }
  }
}
