/*
 * Stand-in for Fabric's SDK (crash reporting), which no registry here serves. with() starts
 * nothing and sends nothing anywhere; it only lets MyApplication.onCreate run.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private Fabric() {
    }

    /**
     * Does nothing here, while the real with() initializes the given kits and returns the Fabric
     * instance.
     */
    public static void with(Context context, Object... kits) {
    }
}
