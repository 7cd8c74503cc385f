/*
 * Wraps one shop entry read from a ProductAsset with its position, and resolves its title,
 * description and season names through I18N string lookups. Billing data arrives later through
 * setProductData, and the entry counts as purchasable only once that data is present and the asset
 * was marked available.
 */
package com.pelmerel.roilab.assets;

import kotlin.collections.CollectionsKt;

import kotlin.text.StringsKt;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ShopProduct {
    /**
     * Null until setProductData is called; being transient, Java serialization of this object
     * skips it.
     */
    private transient ProductDetails productData;
    private final int index;
    private final String imageUrl;
    private final String productKey;
    private final List<String> seasons;
    private final boolean available;

    /**
     * Copies every asset field once at construction, so later changes to the asset's scalar values
     * are not seen here; the index is whatever position the caller passes.
     */
    public ShopProduct(ProductAsset asset, int i) {
        this.index = i;
        this.productKey = asset.getProductKey();
        this.imageUrl = asset.getImage();
        this.available = asset.getAvailable();
        this.seasons = asset.getSeasons();
    }

    public final boolean getAvailable() {
        return available;
    }

    public final String getDesc() {
        // A trailing ".test" is stripped so test keys share the text of their base key, e.g.
        // "spring.test" looks up "spring_desc".
        String removeSuffix = StringsKt.removeSuffix(productKey, ".test");
        return I18N.Companion.getStrings().get(removeSuffix + "_desc");
    }

    public final String getImageUrl() {
        return imageUrl;
    }

    public final int getIndex() {
        return index;
    }

    /**
     * Builds a new list, presized from the seasons list, holding the lookup of each season key
     * with "_title" appended, in the same order; an empty seasons list gives an empty result.
     */
    public final List<String> getLocalizedSeasons() {
        List<String> list = seasons;
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            arrayList.add(I18N.Companion.getStrings().get(((String) iterator.next()) + "_title"));
        }
        return arrayList;
    }

    public final ProductDetails getProductData() {
        return productData;
    }

    public final String getProductKey() {
        return productKey;
    }

    public final boolean getPurchasable() {
        // Both conditions must hold: an available asset whose billing data has not arrived yet
        // still returns false.
        return this.productData != null && this.available;
    }

    public final List<String> getSeasons() {
        return seasons;
    }

    public final String getTitle() {
        String removeSuffix = StringsKt.removeSuffix(productKey, ".test");
        return I18N.Companion.getStrings().get(removeSuffix + "_title");
    }

    public final void setProductData(ProductDetails productData) {
        this.productData = productData;
    }
}
