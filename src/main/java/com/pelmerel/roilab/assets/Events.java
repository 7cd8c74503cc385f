package com.pelmerel.roilab.assets;

import Q3.DefaultConstructorMarker;
import Q3.Intrinsics;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import q4.d_2;
import q4.p_2;
import q4.s_2;

import r4.c_2;

public final class Events {

    private HashMap<String, Event> map = new HashMap<>();
    private static Events sharedEvents;
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    /**
     * Every new instance replaces the shared one, so getInstance returns the most recently built
     * set.
     */
    public Events() {
        sharedEvents = this;
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }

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

    /**
     * Returns the last event, in map iteration order, whose inclusive start-to-end window contains
     * now and whose language matches exactly; null when none does.
     */
    public final Event getEvent(String language) {
        Intrinsics.checkNotNullParameter(language, "language");
        Collection<Event> values = this.map.values();
        Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
        Event next = null;
        for (Object obj : E3.h_2.l0(values)) {
            Event event = (Event) obj;
            // Current time in the system zone, built from epoch milliseconds.
            p_2 zone = p_2.n();
            long currentTimeMillis = System.currentTimeMillis();
            long seconds = f2.a_2.p(currentTimeMillis, 1000L);
            // Nanoseconds come from the millisecond remainder times 1,000,000, so e.g. 1500 ms
            // gives 1 s and 500,000,000 ns.
            c_2 now = s_2.i0(d_2.d0(f2.a_2.r(1000, currentTimeMillis) * 1000000, seconds), zone);
            if (event.getStartDate().d0(now) <= 0 && now.d0(event.getEndDate()) <= 0 && Intrinsics.areEqual(event.getLanguage(), language)) {
                next = event;
            }
        }
        return next;
    }

    /**
     * The first event loaded for a key is kept; later duplicates are ignored, and listeners are
     * notified even when nothing was added.
     */
    public final void load(List<EventAsset> assetList) {
        Intrinsics.checkNotNullParameter(assetList, "assetList");
        Iterator it = assetList.iterator();
        while (it.hasNext()) {
            Event newEvent = new Event((EventAsset) it.next());
            if (!this.map.containsKey(newEvent.getKey())) {
                this.map.put(newEvent.getKey(), newEvent);
            }
        }
        NotificationCenter.Companion.getInstance().post(NotificationCenter.Name.EventsUpdated, null);
    }
}
