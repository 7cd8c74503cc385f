package com.pelmerel.robocarpoli;

import com.pelmerel.roilab.assets.NetworkService;
import com.pelmerel.roilab.assets.NetworkService$getVersionsInfo$1;

/**
 * Stateless provider; kind picks a refresh or query. Case 7 and above both logs and refreshes the
 * string table.
 */
public final class ProviderDispatcher implements P3.a_2 {
    public final int kind;

    public ProviderDispatcher(int i) {
        this.kind = i;
    }

    @Override
    public final Object b() {
        // Cases 4 to 7 refresh network data; cases 0 to 3 read shop or language state.
        switch (this.kind) {
            case 0:
                return SeasonDetailsFragment.currentVideoLanguage();
            case 1:
                return ShopFragment.isPurchasedUpdated();
            case 2:
                return ShopFragment.isShopUpdated();
            case 3:
                return VideoDetailsFragment.isShopUpdated();
            case 4:
                return NetworkService.refreshStringTable();
            case 5:
                return NetworkService$getVersionsInfo$1.refreshSeasons();
            case 6:
                return NetworkService$getVersionsInfo$1.refreshVideos();
            default:
                return NetworkService$getVersionsInfo$1.logAndRefreshStringTable();
        }
    }
}
