/*
 * Preference click listener for the settings screen. Its kind is fixed by which constructor is
 * used, not by an int argument.
 */
package com.pelmerel.robocarpoli;

import androidx.preference.Preference;

public final class PreferenceListener implements Preference.OnPreferenceClickListener {
    public final int kind;
    public final Preference preference;
    public final SettingsActivity.SettingsFragment fragment;

    /**
     * The preference-first argument order gives kind 0, the restore-purchase handler.
     */
    public PreferenceListener(final Preference preference, final SettingsActivity.SettingsFragment fragment) {
        this.kind = 0;
        this.preference = preference;
        this.fragment = fragment;
    }

    /**
     * The fragment-first argument order gives kind 1, the delete-cache handler, so swapping the
     * two arguments changes the action.
     */
    public PreferenceListener(final SettingsActivity.SettingsFragment fragment, final Preference preference) {
        this.kind = 1;
        this.fragment = fragment;
        this.preference = preference;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (this.kind) {
            case 0:
                return SettingsActivity.SettingsFragment.onRestorePurchaseClick(this.preference,
                        this.fragment);
            default:
                // Unlike the restore branch, this one also receives the clicked preference
                // alongside the stored one.
                return SettingsActivity.SettingsFragment.onDeleteCacheClick(this.preference,
                        this.fragment, preference);
        }
    }
}
