/*
 * Logs a value at info level under the tag Echo, then returns it.
 */
package com.zennera.skyanalytics.plugin;

import android.util.Log;

public class IonicSKY {

    public String echo(String value) {
        Log.i("Echo", value);
        return value;
    }
}
