/*
 * A one-argument function that, when invoked with a dialog, hands that dialog together with the
 * stored settings fragment and preference to confirmDeleteCache and returns Unit.
 */
package com.pelmerel.robocarpoli;

import android.content.DialogInterface;

import androidx.preference.Preference;

public final class SettingsDialogCallback implements kotlin.jvm.functions.Function1 {
    public final org.jetbrains.anko.AlertBuilder action;
    public final SettingsActivity.SettingsFragment fragment;
    public final Preference preference;

    public SettingsDialogCallback(SettingsActivity.SettingsFragment settingsFragment, Preference preference, org.jetbrains.anko.AlertBuilder action) {
        this.action = action;
        this.fragment = settingsFragment;
        this.preference = preference;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object dialog) {
        SettingsActivity.SettingsFragment.confirmDeleteCache((DialogInterface) dialog, this.fragment, this.preference);
        return kotlin.Unit.INSTANCE;
    }
}
