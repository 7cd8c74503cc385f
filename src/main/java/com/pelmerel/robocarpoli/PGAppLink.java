/*
 * Opens the PGAppLinkFragment dialog from an activity, with at most one open at a time. The dialog
 * is shown under the tag "PGAppLink", and open does nothing while a fragment with that tag is
 * still in the activity's support fragment manager. The static open and Companion.open do the same
 * thing.
 */
package com.pelmerel.robocarpoli;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import androidx.appcompat.app.AppCompatActivity;

public final class PGAppLink {
    private static final String TAG = "PGAppLink";
    public static final PGAppLink.Companion Companion = new PGAppLink.Companion();

    public static final class Companion {
        public final void open(Context context) {
            // Any context that is not an AppCompatActivity makes this call do nothing.
            AppCompatActivity activity = context instanceof AppCompatActivity ? (AppCompatActivity) context : null;
            FragmentActivity fragmentActivity = activity;

            if (fragmentActivity != null) {
                FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();

                if (fragmentManager != null) {
                    // This tag has to match the one passed to show below; otherwise a second call
                    // would stack another dialog.
                    Fragment fragment = fragmentManager.findFragmentByTag("PGAppLink");

                    if (fragment == null) {
                        PGAppLinkFragment dialog = new PGAppLinkFragment();
                        dialog.show(fragmentManager, "PGAppLink");
                    }
                }

            }
        }

        private Companion() {
        }
    }

    /** Static form of Companion.open, for Kotlin callers. */
    public static void open(Context context) {
        Companion.open(context);
    }
}
