/*
 * Stand-in for the mobile ads SDK's request (the SDK is not served here): it keeps the test
 * devices and network extras that the app's builder calls set.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private final List<String> testDevices;
    private final Bundle extras;

    private AdRequest(Builder builder) {
        testDevices = builder.testDevices;
        extras = builder.extras;
    }

    public Bundle getNetworkExtras() {
        return extras;
    }

    public static class Builder {
        private final List<String> testDevices = new ArrayList<>();
        private final Bundle extras = new Bundle();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder addNetworkExtras(Bundle networkExtras) {
            extras.putAll(networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
