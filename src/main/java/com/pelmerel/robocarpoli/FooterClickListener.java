/*
 * Click listener for the footer links of the season list. Each click builds a new FooterHolder
 * around the clicked view through the stored adapter instance. It then opens the terms for kind 0
 * or the privacy text for any other kind, passing the stored context.
 */
package com.pelmerel.robocarpoli;

import android.content.Context;
import android.view.View;

public final class FooterClickListener implements View.OnClickListener {
    public final int kind;
    public final SeasonListAdapter adapter;
    public final Context context;

    public FooterClickListener(SeasonListAdapter seasonListAdapter, Context context, int i) {
        this.kind = i;
        this.adapter = seasonListAdapter;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.adapter.new FooterHolder(view).openTerms(this.context, view);
                break;
            default:
                this.adapter.new FooterHolder(view).openPrivacy(this.context, view);
                break;
        }
    }
}
