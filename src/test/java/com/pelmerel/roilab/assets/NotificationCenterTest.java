package com.pelmerel.roilab.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NotificationCenterTest {
    @Test
    public void postReachesObserversOfThatNameInOrderUntilRemoved() {
        NotificationCenter center = NotificationCenter.instance;
        assertSame(center, NotificationCenter.Companion.getInstance());
        List<String> seen = new ArrayList<>();
        NotificationCenter.Runnable first = (name, data) -> seen.add("first " + name.getValue() + " " + data);
        NotificationCenter.Runnable second = (name, data) -> seen.add("second " + data);
        center.add(NotificationCenter.Name.SeasonsUpdated, first);
        center.add(NotificationCenter.Name.SeasonsUpdated, second);
        center.add(NotificationCenter.Name.VideosUpdated, second);

        center.post(NotificationCenter.Name.SeasonsUpdated, 1);
        center.remove(NotificationCenter.Name.SeasonsUpdated, first);
        center.post(NotificationCenter.Name.SeasonsUpdated, 2);
        center.post(NotificationCenter.Name.ShopUpdated, 3);

        assertEquals(List.of("first SeasonsUpdated 1", "second 1", "second 2"), seen);
        center.remove(NotificationCenter.Name.SeasonsUpdated, second);
        center.remove(NotificationCenter.Name.VideosUpdated, second);
    }

    @Test
    public void anObserverThatRemovesItselfWhileNotifiedSkipsNoOther() {
        NotificationCenter center = NotificationCenter.instance;
        List<String> seen = new ArrayList<>();
        NotificationCenter.Runnable once = new NotificationCenter.Runnable() {
            @Override
            public void run(NotificationCenter.Name name, Object data) {
                seen.add("once");
                center.remove(name, this);
            }
        };
        NotificationCenter.Runnable other = (name, data) -> seen.add("other");
        center.add(NotificationCenter.Name.StringsUpdated, once);
        center.add(NotificationCenter.Name.StringsUpdated, other);
        center.post(NotificationCenter.Name.StringsUpdated, null);
        center.post(NotificationCenter.Name.StringsUpdated, null);
        assertEquals(List.of("once", "other", "other"), seen);
        center.remove(NotificationCenter.Name.StringsUpdated, other);
    }
}
