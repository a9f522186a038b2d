package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric kit loader, which no registry here serves: only Fabric.with, which the
 * app calls on every screen. It starts nothing and reports nothing anywhere.
 */
public class Fabric {

    public static class Kit {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
