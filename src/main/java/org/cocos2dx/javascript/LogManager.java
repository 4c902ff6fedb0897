/*
 * Passes debug and error messages unchanged to Android's Log under the caller's tag.
 */
package org.cocos2dx.javascript;

import android.util.Log;

public class LogManager {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
