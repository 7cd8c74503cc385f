/*
 * Zero-argument Kotlin function that returns, by kind, the video language, a shop update flag, or
 * the result of a NetworkService refresh. It holds no target, so every branch calls a static or
 * companion member. Kinds 2 and 3 make the same call, and any kind outside 0 to 6 runs the logging
 * string-table refresh.
 */
package com.pelmerel.robocarpoli;

import com.pelmerel.roilab.assets.NetworkService;

public final class ProviderDispatcher implements kotlin.jvm.functions.Function0 {
    public final int kind;

    public ProviderDispatcher(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return PoliApp.Companion.getVideoLanguage();
            case 1:
                return ShopFragment.isPurchasedUpdated();
            case 2:
                return ShopFragment.isShopUpdated();
            case 3:
                return ShopFragment.isShopUpdated();
            case 4:
                return NetworkService.refreshStringTable();
            case 5:
                return NetworkService.refreshSeasons();
            case 6:
                return NetworkService.refreshVideos();
            default:
                return NetworkService.logAndRefreshStringTable();
        }
    }
}
