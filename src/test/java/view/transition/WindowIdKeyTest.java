package view.transition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WindowIdKeyTest {
    @Test
    public void keysOfOneWindowAreEqualAndOfAnotherWindowNot() {
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        WindowIdKey decor = new WindowIdKey((ViewGroup) first.getWindow().getDecorView());
        WindowIdKey content = new WindowIdKey(first.findViewById(android.R.id.content));
        WindowIdKey other = new WindowIdKey((ViewGroup) second.getWindow().getDecorView());
        assertEquals(decor, content);
        assertEquals(decor.hashCode(), content.hashCode());
        assertNotEquals(decor, other);
        assertFalse(decor.equals(first.getWindow().getDecorView().getWindowId()));
    }
}
