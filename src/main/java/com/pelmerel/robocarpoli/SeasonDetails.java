/*
 * Shows the details dialog for a season and reuses an open one where it can. open looks up the
 * fragment tagged "SeasonDetails": a SeasonDetailsFragment found there is updated in place, and
 * when no SeasonDetailsFragment is under that tag a new dialog is created with the key and shown.
 * Only an AppCompatActivity context has any effect.
 */
package com.pelmerel.robocarpoli;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import androidx.appcompat.app.AppCompatActivity;

public final class SeasonDetails {
    private static final String TAG = "SeasonDetails";
    public static final SeasonDetails.Companion Companion = new SeasonDetails.Companion();

    public static final class Companion {
        public final void open(Context context, String seasonKey) {
            AppCompatActivity activity = context instanceof AppCompatActivity ? (AppCompatActivity) context : null;
            FragmentActivity fragmentActivity = activity;

            if (fragmentActivity != null) {
                FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();

                if (fragmentManager != null) {
                    Fragment existing = fragmentManager.findFragmentByTag("SeasonDetails");
                    SeasonDetailsFragment fragment;
                    if (existing instanceof SeasonDetailsFragment) {
                        fragment = (SeasonDetailsFragment) existing;
                    } else {
                        fragment = null;
                    }

                    if (fragment != null) {
                        // Only an attached fragment showing a different key is changed: its key is
                        // replaced and updateText refreshes the visible text. areEqual is
                        // null-safe, so a null key on both sides counts as equal, and an existing
                        // fragment that is not added is left as it is.
                        if (fragment.isAdded() && !kotlin.jvm.internal.Intrinsics.areEqual(fragment.getSeasonKey(), seasonKey)) {
                            fragment.setSeasonKey(seasonKey);
                            fragment.updateText();
                        }
                    } else {
                        // Also reached when the tag holds a fragment of another type, since the
                        // cast check above yields null for it.
                        SeasonDetailsFragment dialog = new SeasonDetailsFragment();
                        dialog.setSeasonKey(seasonKey);
                        dialog.show(fragmentManager, "SeasonDetails");
                    }

                }
            }
        }

        private Companion() {
        }
    }

    /** Static form of Companion.open, for Kotlin callers. */
    public static void open(Context context, String seasonKey) {
        Companion.open(context, seasonKey);
    }
}
