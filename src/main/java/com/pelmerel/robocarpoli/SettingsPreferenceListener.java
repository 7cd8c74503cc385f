/*
 * Preference click listener that routes to one of two static SettingsFragment handlers by the
 * selector fixed at construction, returning that handler's answer as whether the click was
 * handled.
 */
package com.pelmerel.robocarpoli;

import androidx.preference.Preference;

public final class SettingsPreferenceListener implements Preference.OnPreferenceClickListener {
    public final int selector;
    public final SettingsActivity.SettingsFragment fragment;

    public SettingsPreferenceListener(SettingsActivity.SettingsFragment settingsFragment, int selector) {
        this.selector = selector;
        this.fragment = settingsFragment;
    }

    @Override // Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        // Selector 0 runs the service-closure handler; every other value runs the delete-downloads
        // handler.
        switch (this.selector) {
            case 0:
                return SettingsActivity.SettingsFragment.onServiceClosureClick(preference, this.fragment);
            default:
                return SettingsActivity.SettingsFragment.onDeleteDownloadsClick(preference, this.fragment);
        }
    }
}
