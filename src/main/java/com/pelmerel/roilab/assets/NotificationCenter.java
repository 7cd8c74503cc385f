/*
 * Keeps an observer registry keyed by the enum Name. add appends a callback under a name, post
 * runs every callback for that name in registration order with the given data, and remove deletes
 * one entry. All three are synchronized on the center, so callbacks run on the posting thread
 * while the lock is held. Companion.getInstance creates the shared center, and the static field
 * instance captures it when the class initializes.
 */
package com.pelmerel.roilab.assets;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import java.util.ArrayList;
import java.util.EnumMap;

public final class NotificationCenter {
    private static final String TAG = "NotificationCenter";

    private static NotificationCenter defaultCenter;


    /**
     * Holds one callback list per name, created on the first add. EnumMap.put rejects a null key,
     * so add with a null name throws.
     */
    private final EnumMap<Name, ArrayList<Runnable>> observers;

    public NotificationCenter() {
        this.observers = new EnumMap<>(Name.class);
    }

    /**
     * Appends without checking for duplicates: the same runnable added twice runs twice per post
     * and needs two remove calls.
     */
    public final synchronized void add(Name name, Runnable runnable) {
        ArrayList<Runnable> arrayList;
        ArrayList<Runnable> arrayList2 = this.observers.get(name);

        if (arrayList2 == null) {
            arrayList2 = new ArrayList<>();
            this.observers.put(name, arrayList2);
        }
        arrayList = arrayList2;
        arrayList.add(runnable);
    }

    /**
     * Other threads calling add, post or remove wait until every callback returns. A callback may
     * still call into this center, because Java monitors are reentrant. A name with no list does
     * nothing.
     */
    public final synchronized void post(Name name, Object data) {
        ArrayList<Runnable> list = this.observers.get(name);

        if (list != null) {
            // A copy, so an observer that adds or removes one while this runs skips none.
            list = new ArrayList<>(list);
            int size = list.size();
            int i = 0;
            while (i < size) {
                Object item = list.get(i);
                i++;
                Runnable runnable = (Runnable) item;

                // add accepts null runnables, so null entries are skipped here.
                if (runnable != null) {
                    runnable.run(name, data);
                }
            }
        }
    }

    public final synchronized void remove(Name name, Runnable runnable) {
        ArrayList<Runnable> list = this.observers.get(name);
        if (list != null) {
            // ArrayList.remove takes out only the first equal entry; an absent runnable or an
            // unknown name is ignored.
            list.remove(runnable);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Synchronized on the Companion object, so concurrent first calls still create only one
         * center.
         */
        public final synchronized NotificationCenter getInstance() {
            if (NotificationCenter.defaultCenter == null) {
                NotificationCenter.defaultCenter = new NotificationCenter();
            }
            NotificationCenter notificationCenter = NotificationCenter.defaultCenter;
            return notificationCenter;
        }
    }

    /**
     * This must stay above instance, whose initializer calls through Companion; static fields
     * initialize in textual order, and Companion would otherwise still be null.
     */
    public static final Companion Companion = new Companion();

    /** The shared instance under the names Kotlin callers use. */
    public static final NotificationCenter instance = Companion.getInstance();

    public static NotificationCenter getInstance() {
        return instance;
    }

    /**
     * Each constant's value string equals its own name.
     */
    public enum Name {

        Error("Error"),
        VersionsUpdated("VersionsUpdated"),
        DownloadsUpdated("DownloadsUpdated"),
        EventsUpdated("EventsUpdated"),
        ShopUpdated("ShopUpdated"),
        SeasonsUpdated("SeasonsUpdated"),
        StringsUpdated("StringsUpdated"),
        VideosUpdated("VideosUpdated"),

        PurchasedListUpdated("PurchasedListUpdated"),
        PlayedInfoUpdated("PlayedInfoUpdated"),
        VideoLanguageChanged("VideoLanguageChanged");

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        private final String value;

        private Name(String value) {
            this.value = value;
        }

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }

        public final String getValue() {
            return this.value;
        }
    }

    /**
     * Distinct from java.lang.Runnable: it receives the posted name and its data, which may be
     * null.
     */
    public interface Runnable {
        void run(Name name, Object data);
    }
}
