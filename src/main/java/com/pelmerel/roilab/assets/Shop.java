/*
 * Keeps shop products in a map by product key, restored from a JSON string in the default
 * SharedPreferences when a Shop is constructed. load adds products from a list of assets, taking
 * each one's list position as its index. It then saves the map, restores Purchased, and marks
 * state UPDATED. The query methods filter on availability and purchasability and, apart from
 * getSKUList and getProducts, order by index and return product keys. Companion.getInstance
 * creates the shared Shop on first use.
 */
package com.pelmerel.roilab.assets;

import kotlin.collections.CollectionsKt;

import kotlin.comparisons.ComparisonsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.reflect.TypeToken;

import com.pelmerel.robocarpoli.PoliApp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;


public final class Shop {
    private static final String TAG = "Shop";
    public static final Shop.Companion Companion = new Shop.Companion(null);

    /** The shared instance under the names Kotlin callers use; set by the constructor. */
    public static Shop instance;
    /**
     * The field Companion.getInstance checks; the constructor sets it too, so the most recently
     * constructed Shop is the one getInstance returns.
     */
    private static Shop sharedShop;
    /**
     * Starts NOT_INITIALIZED from the static block and becomes UPDATED only in load; restoring
     * from preferences leaves it unchanged.
     */
    public static AssetState state;
    private static final String preferenceKey = "cachedShop";
    /**
     * load adds or overwrites entries without clearing, whereas restoreFromPreferences replaces
     * the contents.
     */
    private HashMap<String, ShopProduct> map = new HashMap<>();

    public final ShopProduct get(String key) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        // Returns null for an unknown product key.
        return this.map.get(key);
    }

    public final List<String> getProductKeys() {
        Collection<ShopProduct> values = this.map.values();
        Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
        List<ShopProduct> purchasable = new ArrayList<>();

        for (ShopProduct product : CollectionsKt.toList(values)) {
            // Keeps only products that are both available and purchasable.
            if (product.getAvailable() && product.getPurchasable()) {
                purchasable.add(product);
            }
        }

        // Sorting by index gives the position each product had in the asset list that last loaded
        // it, regardless of HashMap iteration order.
        List<ShopProduct> sorted = CollectionsKt.sortedWith(purchasable, new Comparator<ShopProduct>() {
            @Override
            public final int compare(ShopProduct a, ShopProduct b) {
                return ComparisonsKt.compareValues(a.getIndex(), b.getIndex());
            }
        });
        ArrayList<String> keys = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sorted, 10));

        for (ShopProduct product : sorted) {
            keys.add(product.getProductKey());
        }

        return keys;
    }

    public final List<ShopProduct> getProducts() {
        Collection<ShopProduct> values = this.map.values();
        Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
        // A snapshot in HashMap order with no filtering or sorting.
        return CollectionsKt.toList(values);
    }

    public final List<String> getRelatedProducts(String seasonKey) {
        Intrinsics.checkParameterIsNotNull(seasonKey, "seasonKey");
        // Returns an empty list for a season not loaded in Seasons, even when products name that
        // key.
        if (Seasons.Companion.getInstance().get(seasonKey) == null) {
            return CollectionsKt.emptyList();
        } else {
            Collection<ShopProduct> values = this.map.values();
            Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
            List<ShopProduct> related = new ArrayList<>();

            for (ShopProduct product : CollectionsKt.toList(values)) {
                // Requires the season key in the product's seasons as well as the same
                // availability and purchasability as getProductKeys.
                if (product.getSeasons().contains(seasonKey) && product.getAvailable() && product.getPurchasable()) {
                    related.add(product);
                }
            }

            List<ShopProduct> sorted = CollectionsKt.sortedWith(related, new Comparator<ShopProduct>() {
                @Override
                public final int compare(ShopProduct a, ShopProduct b) {
                    return ComparisonsKt.compareValues(a.getIndex(), b.getIndex());
                }
            });
            ArrayList<String> keys = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sorted, 10));

            for (ShopProduct product : sorted) {
                keys.add(product.getProductKey());
            }

            return keys;
        }
    }

    /**
     * Collects keys of available products whether or not they are purchasable; the LinkedHashMap
     * keeps the map's iteration order.
     */
    public final List<String> getSKUList() {
        Map<String, ShopProduct> available = new LinkedHashMap<>();

        for (Map.Entry<String, ShopProduct> entry : this.map.entrySet()) {
            if (entry.getValue().getAvailable()) {
                available.put(entry.getKey(), entry.getValue());
            }
        }

        return CollectionsKt.toList(available.keySet());
    }

    public final void load(List<ProductAsset> assetList) {
        Intrinsics.checkParameterIsNotNull(assetList, "assetList");
        // An empty list returns before anything else, so the map, the saved preferences, Purchased
        // and state are all left unchanged.
        if (assetList.isEmpty()) {
            return;
        }
        int i = 0;
        for (int size = assetList.size(); i < size; i++) {
            // The index is the list position, so the third asset gets 2. Keys absent from this
            // list stay in the map from earlier loads or restores.
            ShopProduct product = new ShopProduct(assetList.get(i), i);
            this.map.put(product.getProductKey(), product);
        }

        // Saves first, then runs Purchased.restore, and only then sets state, so UPDATED means
        // both steps have already run.
        this.saveToPreferences();
        Purchased.Companion.restore();
        state = AssetState.UPDATED;
    }

    private final void restoreFromPreferences() {
        Context applicationContext = PoliApp.Companion.getInstance().getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        Intrinsics.checkNotNullExpressionValue(prefs, "PreferenceManager.getDef\u2026ltSharedPreferences(this)");
        // With no saved string the map is left as it is, and a parse failure clears it.
        String retrieved = prefs.getString(preferenceKey, null);
        if (retrieved != null) {
            try {
                Gson converter = new Gson();
                Object fromJson = converter.fromJson(retrieved, new TypeToken<HashMap<String, ShopProduct>>() {
                }.getType());
                Intrinsics.checkNotNullExpressionValue(fromJson, "fromJson(...)");
                Map<String, ShopProduct> stored = (HashMap<String, ShopProduct>) fromJson;
                // Entries are copied into the existing map rather than replacing the map object.
                this.map.clear();

                for (Map.Entry<String, ShopProduct> entry : stored.entrySet()) {
                    String k = entry.getKey();
                    ShopProduct v = entry.getValue();
                    this.map.put(k, v);
                }
            } catch (Exception e) {
                this.map.clear();
            }
        }
    }

    private final void saveToPreferences() {
        // Serializes the whole map with a plain Gson under "cachedShop"; apply updates the
        // in-memory preferences at once and writes to disk asynchronously.
        String json = new Gson().toJson(this.map);
        Context applicationContext = PoliApp.Companion.getInstance().getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        Intrinsics.checkNotNullExpressionValue(prefs, "PreferenceManager.getDef\u2026ltSharedPreferences(this)");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(preferenceKey, json);
        editor.apply();
    }

    public Shop() {
        // Both static references are set before restoring, so the shared instance exists while its
        // map is being filled.
        sharedShop = this;
        instance = this;
        this.restoreFromPreferences();
    }

    static {
        state = AssetState.NOT_INITIALIZED;
    }

    public static Shop getInstance() {
        return Companion.getInstance();
    }

    public static AssetState getState() {
        return state;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}

        /**
         * Synchronized, so concurrent first calls create at most one Shop here; later calls return
         * the same one until another Shop is constructed.
         */
        public final synchronized Shop getInstance() {
            if (Shop.sharedShop == null) {
                Shop.sharedShop = new Shop();
            }

            Shop shop = Shop.sharedShop;
            Intrinsics.checkNotNull(shop);
            return shop;
        }

        public final AssetState getState() {
            return Shop.state;
        }

        public final void setState(AssetState state) {
            // Rejects a null state.
            Intrinsics.checkParameterIsNotNull(state, "<set-?>");
            Shop.state = state;
        }
    }
}
