/*
 * Tracks purchases in two static collections. products maps each product key to its receipt, and
 * seasons holds every season key that a stored product unlocks according to the Shop catalogue.
 * add records one receipt and unlocks its seasons in memory, but neither saves nor notifies; save
 * and notifyUpdated are separate calls. save writes products as JSON to the default shared
 * preferences. restore rebuilds both collections from that JSON, then marks the state UPDATED and
 * posts PurchasedListUpdated. Season checks read only seasons, so a product missing from Shop
 * keeps its receipt but unlocks nothing.
 */
package com.pelmerel.roilab.assets;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.reflect.TypeToken;
import com.pelmerel.robocarpoli.PoliApp;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;
import kotlin.collections.CollectionsKt;

public final class Purchased {

    private static final String TAG = "Purchased";
    private static final String preferenceKey = "purchased";
    public static final Companion Companion = new Companion();
    /**
     * Starts as NOT_INITIALIZED; notifyUpdated sets it to UPDATED, and restore reaches
     * notifyUpdated unless no saved data exists.
     */
    private static AssetState state = AssetState.NOT_INITIALIZED;
    /**
     * A LinkedHashSet keeps insertion order and drops duplicates, so a season covered by two
     * products is stored once.
     */
    private static final Set<String> seasons = new LinkedHashSet();
    /**
     * Maps a product key to its receipt; adding the same key again replaces the receipt.
     */
    private static final HashMap<String, ReceiptData> products = new HashMap<>();

    public static void restore() {
        Companion.restore();
    }

    public static void add(String productKey, String purchaseToken) {
        Companion.add(productKey, purchaseToken);
    }

    public static void save() {
        Companion.save();
    }

    public static void notifyUpdated() {
        Companion.notifyUpdated();
    }

    public static boolean checkPass(String seasonKey) {
        return Companion.checkPass(seasonKey);
    }

    public static int checkPurchasedSeasons(String productKey) {
        return Companion.checkPurchasedSeasons(productKey);
    }

    public static ReceiptData findReceipt(String seasonKey) {
        return Companion.findReceipt(seasonKey);
    }

    public static final class Companion {

        public final AssetState getState() {
            return state;
        }

        public final void setState(AssetState state) {
            Purchased.state = state;
        }

        public final void add(String productKey, String purchaseToken) {
            ShopProduct shopProduct;

            HashMap<String, ReceiptData> purchased = products;

            String key = productKey;
            ReceiptData receiptData = new ReceiptData(productKey, purchaseToken, "com.pelmerel.robocarpoli", false);
            purchased.put(key, receiptData);
            Shop companion = Shop.Companion.getInstance();

            // If Shop has no entry for the key, the receipt is still stored but no season is
            // unlocked.
            if ((shopProduct = companion.get(key)) != null) {

                List<String> seasonsSet = shopProduct.getSeasons();
                int i = 0;

                while (i < seasonsSet.size()) {
                    String season = seasonsSet.get(i);
                    i++;
                    Set<String> set = seasons;
                    set.add(season);
                }
            }
        }
        // 시즌 구매 여부 확인.
        public final boolean checkPass(String seasonKey) {
            // Reads only the in-memory set, so it returns false until add or restore has run.
            return seasons.contains(seasonKey);
        }

        // 제품에 포함된 시즌 중 구매한 시즌 수.
        public final int checkPurchasedSeasons(String productKey) {
            ShopProduct shopProduct = Shop.Companion.getInstance().get(productKey);

            int count;

            if (shopProduct != null) {
                List<String> seasonsSet = shopProduct.getSeasons();
                int i = 0;

                for (int i2 = 0; i2 < seasonsSet.size(); i2++) {
                    String season = seasonsSet.get(i2);

                    Purchased.Companion companion = Purchased.Companion;

                    // Example: a product covering s1, s2 and s3, with s1 and s3 unlocked, possibly
                    // through another product, gives 2. An unknown product gives 0.
                    if (companion.checkPass(season)) {
                        i++;
                    }
                }
                count = i;
            } else count = 0;
            return count;

        }


        /**
         * Empties both collections and posts an update, but leaves the state and the saved
         * preferences unchanged, so a later restore brings the saved purchases back.
         */
        public final void clearData() {
            Purchased.products.clear();

            Purchased.seasons.clear();
            NotificationCenter.Companion companion = NotificationCenter.Companion;
            companion.getInstance().post(NotificationCenter.Name.PurchasedListUpdated, (Object) null);

        }

        // Whether a receipt is stored for the product key.
        public final boolean isPurchasedProduct(String productKey) {
            return products.containsKey(productKey);
        }

        /**
         * Returns the receipt of the first stored product whose Shop seasons include seasonKey, or
         * null if that season is not unlocked. When two products cover the season, HashMap
         * iteration order decides which receipt comes back.
         */
        public final ReceiptData findReceipt(String seasonKey) {

            if (!checkPass(seasonKey))
                return null;

            Set<String> keys = Purchased.products.keySet();
            Iterator it = keys.iterator();

            while (it.hasNext()) {
                String key = (String) it.next();
                Shop companion = Shop.Companion.getInstance();

                ShopProduct shopProduct = companion.get(key);
                if (shopProduct != null && shopProduct.getSeasons().contains(seasonKey)) {
                    ReceiptData receiptData = Purchased.products.get(key);
                    return receiptData;
                }
            }
            return null;
        }

        /**
         * Returns a new list of product keys in HashMap order; later purchases do not change it.
         */
        public final List<String> getList() {
            Set<String> keys = Purchased.products.keySet();
            return CollectionsKt.toList(keys);
        }

        public final List<String> getOwnedSeasonList(String productKey) {
            ArrayList arrayList = new ArrayList();

            ShopProduct shopProduct = Shop.Companion.getInstance().get(productKey);
            if (shopProduct != null) {
                List<String> seasonsSet = shopProduct.getSeasons();
                int i = 0;
                while (i < seasonsSet.size()) {
                    String season = seasonsSet.get(i);
                    i++;

                    if (checkPass(season)) {
                        // Titles are looked up under the season key plus "_title"; for example,
                        // season s1 uses the key s1_title.
                        String titleKey = season + "_title";
                        arrayList.add(I18N.Companion.getStrings().get(titleKey));
                    }
                }
            }

            return CollectionsKt.toList(arrayList);
        }

        public final void notifyUpdated() {
            // 상태를 갱신됨으로 설정.
            state = AssetState.UPDATED;

            NotificationCenter.Companion companion = NotificationCenter.Companion;
            companion.getInstance().post(NotificationCenter.Name.PurchasedListUpdated, (Object) null);
        }

        // 저장된 구매정보 복원.
        public final void restore() {
            Context applicationContext = PoliApp.Companion.getInstance().getApplicationContext();
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
            String string = defaultSharedPreferences.getString(Purchased.preferenceKey, null);

            // With no saved data, this returns without clearing memory or notifying, so the state
            // stays as it was.
            if (string == null) {

                return;
            }
            try {

                Gson gson = new Gson();
                // The anonymous TypeToken keeps the key and value types for Gson.
                Type type = new TypeToken<HashMap<String, ReceiptData>>() {
                }.getType();
                Object as = gson.fromJson(string, type);
                Map map = (HashMap) as;
                // Clearing happens only after parsing succeeds. JSON that parses to null makes
                // entrySet throw, and the catch below then empties both collections.
                Purchased.products.clear();
                Purchased.seasons.clear();


                for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {

                    String key = (String) entry.getKey();
                    ReceiptData receiptData = (ReceiptData) entry.getValue();
                    Purchased.products.put(key, receiptData);

                    Shop companion = Shop.Companion.getInstance();

                    ShopProduct shopProduct = companion.get(key);
                    if (shopProduct != null) {
                        // Seasons come from the Shop catalogue as it stands at restore time. A
                        // product missing from Shop then unlocks nothing until add or another
                        // restore runs.
                        Purchased.seasons.addAll(shopProduct.getSeasons());
                    }
                }
            } catch (Exception e) {
                // Any failure leaves both collections empty, and the notification below still
                // runs.
                Purchased.seasons.clear();
                Purchased.products.clear();
            }
            // Runs after both success and failure, so observers always hear that the list was
            // rebuilt.
            notifyUpdated();
        }


        public final void save() {

            // Gson writes ReceiptData fields under their field names, which restore relies on to
            // read them back.
            Gson create = new Gson();
            HashMap<String, ReceiptData> data = Purchased.products;
            String json = create.toJson(data);
            Context applicationContext = PoliApp.Companion.getInstance().getApplicationContext();
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
            SharedPreferences.Editor putString = defaultSharedPreferences.edit().putString(Purchased.preferenceKey, json);
            // apply updates the in-memory preferences at once, writes to disk in the background,
            // and reports no result.
            putString.apply();
        }

        private Companion() {
        }
    }
}
