/*
 * Writes one debug log line for an activity result or an incoming intent, always under the fixed
 * tag "LogHelper". The caller's tag is placed inside brackets at the start of the message instead.
 * The static methods forward to the single Companion created in the static block.
 */
package com.pelmerel.roilab.assets;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class LogHelper {
    public static final String TAG = "LogHelper";

    public LogHelper() {
    }

    public static final class Companion {
        private Companion() {
        }

        // 수신결과정보 출력.
        public final void activityResult(String tag, int requestCode, int responseCode, Intent data) {
            StringBuilder sb = new StringBuilder("[");
            sb.append(tag);
            sb.append("] Request Code = ");
            sb.append(requestCode);
            sb.append(", Response Code = ");
            sb.append(responseCode);
            sb.append(", data = ");
            // StringBuilder.append writes the text null for a null Intent, so a result with no
            // data still logs.
            sb.append(data);
            Log.d(LogHelper.TAG, sb.toString());
        }

        /**
         * Example output: "[Main] Type = null, Action = ..., Data = ..., Extra = Bundle[...]". The
         * intent itself must not be null, since its getters are called directly.
         */
        public final void intent(String tag, Intent intent) {
            StringBuilder sb = new StringBuilder("[") ;

            sb.append(tag);
            sb.append("] Type = ");
            sb.append(intent.getType());
            sb.append(", Action = ");
            sb.append(intent.getAction());
            sb.append(", Data = ");
            sb.append(intent.getData());
            sb.append(", Extra = ");
            Bundle extras = intent.getExtras();
            // getExtras returns null when the intent carries no extras, and appending that null
            // writes the text null.
            sb.append(extras != null ? extras.toString() : null);
            Log.d(LogHelper.TAG, sb.toString());
        }
    }

    public static final Companion Companion;


    static {
        Companion = new Companion();
    }

    public static void activityResult(String tag, int requestCode, int responseCode, Intent data) {
        Companion.activityResult(tag, requestCode, responseCode, data);
    }

    public static void intent(String tag, Intent intent) {
        Companion.intent(tag, intent);
    }

}
