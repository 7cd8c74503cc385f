/*
 * Loads the season catalogue from the cached JSON stream, turns each SeasonAsset into a Season,
 * and keeps the results both in an ordered list and in a map by key. The constructor registers
 * itself as the shared instance and loads without notifying. Companion.refresh reloads that
 * instance and posts SeasonsUpdated when done, even after a failed load. Companion.getInstance
 * throws until a Seasons has been constructed, so construction must come before any Companion
 * call. The download helpers combine Videos, DownloadKey and Video to find which episodes of a
 * season are downloaded for a language.
 */
package com.pelmerel.roilab.assets;

import kotlin.NoWhenBranchMatchedException;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import kotlin.comparisons.ComparisonsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.io.TextStreamsKt;

import kotlin.text.Charsets;

import android.util.Log;

import com.google.gson.reflect.TypeToken;

import com.pelmerel.robocarpoli.CacheManager;

import kotlin.io.CloseableKt;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class Seasons {
    /**
     * Set by the constructor; Companion.getInstance reads it and throws while it is still null.
     */
    public static Seasons instance;
    public static final Seasons.Companion Companion = new Seasons.Companion(null);
    /**
     * A fixed list of eight season keys returned by getIds, independent of what loadData reads.
     */
    public static final List<String> ids = ArraysKt.asList(new String[]{"season1", "season2", "season3", "season4",
            "traffic_safety", "fire_safety", "daily_life_safety", "songsong"});
    /**
     * list keeps display order and map gives lookup by key. loadData rebuilds both together, but
     * setList replaces only list, leaving map as it was.
     */
    private ArrayList<Season> list = new ArrayList<>();
    private HashMap<String, Season> map = new HashMap<>();

    public Seasons() {
        // Assigned before loading so the instance exists even if loadData fails.
        instance = this;
        loadData(false);
    }

    public final ArrayList<Season> getList() {
        return this.list;
    }

    public final void setList(ArrayList<Season> list) {
        Intrinsics.checkParameterIsNotNull(list, "<set-?>");
        this.list = list;
    }

    private final void loadData(boolean notify) {
        try {
            InputStream inputStream = null;

            try {
                // Cleared up front, so a failure further on leaves them empty or holding only the
                // seasons added before the error.
                this.list.clear();
                this.map.clear();
                inputStream = CacheManager.Companion.getInputStream(CacheManager.Type.Seasons);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8), 8192);

                String json;
                try {
                    // Reads the whole stream as text; on failure closeFinally closes the reader
                    // with the error attached before rethrowing it.
                    json = TextStreamsKt.readText(reader);
                } catch (Throwable e) {
                    CloseableKt.closeFinally(reader, e);
                    throw e;
                }
                reader.close();

                Object fromJson = GsonUtil.INSTANCE.create().fromJson(json, new TypeToken<ArrayList<SeasonAsset>>() {
                }.getType());
                // Gson returns null for empty input, which this check turns into an exception
                // caught below.
                Intrinsics.checkNotNullExpressionValue(fromJson, "fromJson(...)");
                ArrayList<SeasonAsset> list = (ArrayList<SeasonAsset>) fromJson;
                int i = 0;

                for (int size = list.size(); i < size; ++i) {
                    Locale locale = Locale.getDefault();
                    Intrinsics.checkNotNullExpressionValue(locale, "getDefault(...)");
                    // The type is upper-cased with the default locale and compared to "REGULAR".
                    // Any other value, unknown ones included, becomes SPINOFF, so "regular" gives
                    // REGULAR and "special" gives SPINOFF.
                    String type = list.get(i).getType().toUpperCase(locale);
                    Intrinsics.checkNotNullExpressionValue(type, "toUpperCase(...)");
                    SeasonType seasonType = type.equals("REGULAR") ? SeasonType.REGULAR : SeasonType.SPINOFF;
                    Season season = new Season(list.get(i).getSeason(), list.get(i).getEpisodes(), list.get(i).getRelease(), seasonType, list.get(i).getLanguage(), list.get(i).getPinned());
                    this.list.add(season);
                    // With a duplicate key, the map keeps the later season while the list holds
                    // both.
                    this.map.put(season.getKey(), season);
                }

                // Every load leaves the list in series order, ascending.
                this.sort(SortingType.Series, SortingOrder.ASC);
            } catch (Exception e) {
                // Exceptions are logged under the "DataSet" tag and swallowed, so callers get
                // whatever was loaded before the error.
                Log.e("DataSet", e.toString(), e);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }

                // Posted in finally, so listeners hear SeasonsUpdated after a failed reload too.
                if (notify) {
                    NotificationCenter.Companion.getInstance().post(NotificationCenter.Name.SeasonsUpdated, null);
                }
            }
        } catch (Throwable thrown) {
            // Catches what escapes the inner block, such as Errors or an IOException from close,
            // and rethrows it unchecked through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    public final Season get(String key) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        // Returns null for a key that is not loaded.
        return this.map.get(key);
    }

    /**
     * Chains stable sorts, so the last comparator applied is the primary key. Series orders by
     * pinned descending, then type value, then release date. Any other type skips the type step.
     * For example, series ascending on A(pinned 0, REGULAR, 2019), B(pinned 1, SPINOFF, 2020) and
     * C(pinned 0, REGULAR, 2018) gives B, C, A.
     */
    public final void sort(final SortingType sortingType, final SortingOrder sortingOrder) {
        Intrinsics.checkParameterIsNotNull(sortingType, "sortingType");
        Intrinsics.checkParameterIsNotNull(sortingOrder, "sortingOrder");
        final boolean isSeries;
        if (sortingType == SortingType.Series) {
            isSeries = true;
        } else {
            isSeries = false;
        }

        if (isSeries) {
            final boolean isAscending;
            if (sortingOrder == SortingOrder.ASC) {
                isAscending = true;
            } else {
                isAscending = false;
            }

            if (isAscending) {
                // Replaces list with a new ArrayList, so a list taken earlier from getList keeps
                // its old order.
                this.list = new ArrayList<>(CollectionsKt.sortedWith(CollectionsKt.sortedWith(CollectionsKt.sortedWith(this.list, new Comparator<Season>() {
                    @Override
                    public final int compare(Season a, Season b) {
                        return ComparisonsKt.compareValues(a.getReleaseDate(), b.getReleaseDate());
                    }
                }), new Comparator<Season>() {
                    @Override
                    public final int compare(Season a, Season b) {
                        return ComparisonsKt.compareValues(a.getType().getValue(), b.getType().getValue());
                    }
                }), new Comparator<Season>() {
                    @Override
                    public final int compare(Season a, Season b) {
                        // Arguments are swapped (b before a), putting higher pinned values first.
                        return ComparisonsKt.compareValues(b.getPinned(), a.getPinned());
                    }
                }));
            } else if (isAscending == false) {
                this.list = new ArrayList<>(CollectionsKt.sortedWith(CollectionsKt.sortedWith(CollectionsKt.sortedWith(this.list, new Comparator<Season>() {
                    @Override
                    public final int compare(Season a, Season b) {
                        // Only the date comparison is reversed for descending order; type and
                        // pinned keep their direction.
                        return ComparisonsKt.compareValues(b.getReleaseDate(), a.getReleaseDate());
                    }
                }), new Comparator<Season>() {
                    @Override
                    public final int compare(Season a, Season b) {
                        return ComparisonsKt.compareValues(a.getType().getValue(), b.getType().getValue());
                    }
                }), new Comparator<Season>() {
                    @Override
                    public final int compare(Season a, Season b) {
                        return ComparisonsKt.compareValues(b.getPinned(), a.getPinned());
                    }
                }));
            } else {
                throw new NoWhenBranchMatchedException();
            }
        } else {
            final boolean isAscending;
            if (sortingOrder == SortingOrder.ASC) {
                isAscending = true;
            } else {
                isAscending = false;
            }

            if (isAscending) {
                // Type is not compared here, so REGULAR and SPINOFF interleave by date within each
                // pinned value.
                this.list = new ArrayList<>(CollectionsKt.sortedWith(CollectionsKt.sortedWith(this.list, new Comparator<Season>() {
                    @Override
                    public final int compare(Season a, Season b) {
                        return ComparisonsKt.compareValues(a.getReleaseDate(), b.getReleaseDate());
                    }
                }), new Comparator<Season>() {
                    @Override
                    public final int compare(Season a, Season b) {
                        return ComparisonsKt.compareValues(b.getPinned(), a.getPinned());
                    }
                }));
            } else if (isAscending == false) {
                this.list = new ArrayList<>(CollectionsKt.sortedWith(CollectionsKt.sortedWith(this.list, new Comparator<Season>() {
                    @Override
                    public final int compare(Season a, Season b) {
                        return ComparisonsKt.compareValues(b.getReleaseDate(), a.getReleaseDate());
                    }
                }), new Comparator<Season>() {
                    @Override
                    public final int compare(Season a, Season b) {
                        return ComparisonsKt.compareValues(b.getPinned(), a.getPinned());
                    }
                }));
            } else {
                throw new NoWhenBranchMatchedException();
            }
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static void refresh() {
        Companion.refresh();
    }

    public static int getDownloadedCount(String seasonKey, String language) {
        return Companion.getDownloadedCount(seasonKey, language);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}

        /**
         * Unlike Shop, this never creates an instance; it throws
         * UninitializedPropertyAccessException if none was constructed.
         */
        public final Seasons getInstance() {
            Seasons seasons = Seasons.instance;
            if (seasons == null) {
                Intrinsics.throwUninitializedPropertyAccessException("instance");
                throw null;
            }

            return seasons;
        }

        public final void refresh() {
            // Reloads the shared instance with notify true, so SeasonsUpdated is posted.
            this.getInstance().loadData(true);
        }

        /**
         * Builds a download key from each video key and the language, and keeps the video keys
         * Video reports as downloaded, in the order Videos returns them.
         */
        public final List<String> getDownloaded(String seasonKey, String language) {
            Intrinsics.checkParameterIsNotNull(seasonKey, "seasonKey");
            Intrinsics.checkParameterIsNotNull(language, "language");
            List<String> downloaded = new ArrayList<>();

            for (String key : Videos.Companion.getInstance().getVideos(seasonKey)) {
                String downloadKey = DownloadKey.Companion.make(key, language);
                if (Video.Companion.isDownloaded(downloadKey)) {
                    downloaded.add(key);
                }
            }

            return downloaded;
        }

        /**
         * Applies the same test as getDownloaded but only counts, returning 0 when nothing is
         * downloaded.
         */
        public final int getDownloadedCount(String seasonKey, String language) {
            Intrinsics.checkParameterIsNotNull(seasonKey, "seasonKey");
            Intrinsics.checkParameterIsNotNull(language, "language");
            int count = 0;

            for (String key : Videos.Companion.getInstance().getVideos(seasonKey)) {
                String downloadKey = DownloadKey.Companion.make(key, language);
                if (Video.Companion.isDownloaded(downloadKey)) {
                    ++count;
                }
            }

            return count;
        }

        public final List<String> getIds() {
            return Seasons.ids;
        }

        /**
         * Returns keys of the loaded seasons in their current sorted order, unlike getIds, whose
         * list is fixed.
         */
        public final List<String> getSeasons() {
            ArrayList<Season> seasons = this.getInstance().getList();
            ArrayList<String> keys = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(seasons, 10));
            int size = seasons.size();
            int i = 0;

            while (i < size) {
                Season season = seasons.get(i);
                i++;
                keys.add(season.getKey());
            }

            return keys;
        }
    }
}
