package com.pelmerel.robocarpoli;

import android.content.DialogInterface;

import androidx.preference.Preference;

/**
 * Passes the dialog click back to the fragment, together with the action and preference captured
 * when the dialog was built.
 */
public final class SettingsDialogCallback implements P3.l_2 {
    public final o4.a_2 action;
    public final SettingsActivity.SettingsFragment fragment;
    public final Preference preference;

    public SettingsDialogCallback(SettingsActivity.SettingsFragment settingsFragment, Preference preference, o4.a_2 action) {
        this.action = action;
        this.fragment = settingsFragment;
        this.preference = preference;
    }

    @Override // P3.l_2
    public final Object f(Object dialog) {
        // The argument is cast to a dialog interface, so only dialog callbacks may call this.
        return SettingsActivity.SettingsFragment.confirmDeleteCache(this.action, this.fragment, this.preference, (DialogInterface) dialog);
    }
}
