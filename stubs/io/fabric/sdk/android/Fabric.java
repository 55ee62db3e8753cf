/* Stand-in for Fabric (not served): with records the kits, isInitialized answers it. */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {

    private static boolean sInitialized = false;

    public static void with(Context context, Object... kits) {
        sInitialized = true;
        Log.i("Fabric", "with " + Arrays.toString(kits));
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
