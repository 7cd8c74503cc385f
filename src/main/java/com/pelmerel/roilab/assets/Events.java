/*
 * Holds events by key in a shared instance and picks the one running now for a language. load adds
 * new events, keeping the first event seen for each key, then posts EventsUpdated through the
 * notification center. getEvent scans every held event on each call.
 */
package com.pelmerel.roilab.assets;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import org.threeten.bp.ZonedDateTime;

import org.threeten.bp.chrono.ChronoZonedDateTime;

public final class Events {

    private HashMap<String, Event> map = new HashMap<>();
    private static Events sharedEvents;
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    /** The shared instance under the name Kotlin callers use. */
    public static final Events instance = Companion.getInstance();

    public Events() {
        // Each construction replaces the shared instance, so later getInstance calls return the
        // newest Events instead of creating one.
        sharedEvents = this;
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }

        /**
         * Synchronized, so concurrent first calls create only one instance.
         */
        public final synchronized Events getInstance() {
            if (Events.sharedEvents == null) {
                Events.sharedEvents = new Events();
            }
            Events events = Events.sharedEvents;
            Intrinsics.checkNotNull(events);
            return events;
        }
    }

    public final Event get(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this.map.get(key);
    }

    public final Event getEvent(String language) {
        Intrinsics.checkNotNullParameter(language, "language");
        Collection<Event> values = this.map.values();
        Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
        Event next = null;
        for (Object obj : CollectionsKt.toList(values)) {
            Event event = (Event) obj;
            // Current time in the system zone, built from epoch milliseconds.
            ChronoZonedDateTime now = ZonedDateTime.now();
            // Both ends are inclusive and the language must match exactly. Example: an event from
            // 10:00 to 12:00 still matches at exactly 12:00. If several events match, the one
            // visited last wins, and HashMap iteration order is not defined.
            if (event.getStartDate().compareTo(now) <= 0 && now.compareTo(event.getEndDate()) <= 0 && Intrinsics.areEqual(event.getLanguage(), language)) {
                next = event;
            }
        }
        return next;
    }

    public final void load(List<EventAsset> assetList) {
        Intrinsics.checkNotNullParameter(assetList, "assetList");
        Iterator it = assetList.iterator();
        while (it.hasNext()) {
            Event newEvent = new Event((EventAsset) it.next());
            // A key already present is never replaced, so reloading a changed asset with the same
            // id keeps the old event.
            if (!this.map.containsKey(newEvent.getKey())) {
                this.map.put(newEvent.getKey(), newEvent);
            }
        }
        // Posted after every load, even when no new key was added.
        NotificationCenter.Companion.getInstance().post(NotificationCenter.Name.EventsUpdated, null);
    }
}
