/*
 * On a broadcast, first lets I18N handle the locale change and then, if an activity is attached,
 * tells it to refresh. Passing null to setActivity detaches it.
 */
package com.pelmerel.roilab.assets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelmerel.robocarpoli.MainActivity;

public final class LocaleChangedReceiver extends BroadcastReceiver {
    private MainActivity activity;

    public LocaleChangedReceiver(MainActivity mainActivity){
        activity = mainActivity;
    }

    public final MainActivity getActivity() {
        return this.activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // I18N is updated before the activity is notified, so the activity's handler runs after
        // the change.
        I18N.Companion.handleLocaleChanged();

        MainActivity mainActivity = this.activity;
        if(mainActivity != null)
            mainActivity.onLocaleChanged();
    }

    public final void setActivity(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

}
