/*
 * Runs SettingsActivity and taps its preference rows through the list's adapter. It checks that
 * switches write their keys to default SharedPreferences, that the storage summary shows used and
 * free space, and that deleting downloads, deleting the cache, restoring purchases and the closure
 * entry each have their effect. Actions behind a confirmation are checked before and after the
 * alert's positive button is pressed. Cache deletion ends in System.exit, which a temporary
 * SecurityManager turns into an exception so the test can inspect what happened before it.
 */
package com.pelmerel.robocarpoli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.offline.DownloadService;
import com.pelmerel.robocarpoli.closure.ClosureDialog;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @BeforeClass
    public static void server() {
        StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.reset();
    }

    private static SettingsActivity.SettingsFragment open(SettingsActivity activity) {
        // Idles the main looper so pending work, including the fragment's setup, has run before
        // the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsActivity.SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** Taps the preference's row in the settings list. */
    private static void click(SettingsActivity.SettingsFragment fragment, String key) {
        RecyclerView list = fragment.getListView();
        Preference preference = fragment.findPreference(key);
        // The preference list's adapter implements PreferencePositionCallback, which maps a
        // preference to its row position.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(preference);
        list.scrollToPosition(position);
        // Waits until the scrolled-to position has a bound holder to click.
        StandIn.await(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest alert dialog must still be showing; its positive button confirms.
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchesAndStorageSummary() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivity.SettingsFragment fragment = open(activity);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        click(fragment, "download_wifi_only");
        // After one tap each, wifi-only reads true and landscape-on-fullscreen false; the
        // getBoolean defaults are the opposite, so a missing key fails the check.
        assertTrue(prefs.getBoolean("download_wifi_only", false));
        click(fragment, "landscape_on_fullscreen");
        assertFalse(prefs.getBoolean("landscape_on_fullscreen", true));
        String summary = String.valueOf(fragment.findPreference("delete_downloads").getSummary());
        // The expected summary fills storage_info with the readable size of the download directory
        // and the readable free space, computed through Storage.
        assertEquals(activity.getString(R.string.storage_info, Storage.INSTANCE.readable(Storage.INSTANCE.getFolderSize(
                PoliApp.Companion.getInstance().getDownloadContentDirectory(), true, 0)), Storage.INSTANCE.readable(Storage.INSTANCE.getAvailable())), summary);
    }

    @Test
    public void deleteAllDownloadsOnlyAfterConfirmation() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivity.SettingsFragment fragment = open(activity);
        // Clears earlier service starts so the peek below sees only what the tap started.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        click(fragment, "delete_downloads");
        // Tapping only asks; no service starts until the dialog is confirmed.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        confirm();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PoliDownloadService.class.getName(), started.getComponent().getClassName());
        // Confirming starts PoliDownloadService with ExoPlayer's remove-all-downloads action.
        assertEquals(DownloadService.ACTION_REMOVE_ALL_DOWNLOADS, started.getAction());
    }

    /** Refuses only System.exit, so the restart's last step is seen instead of ending the JVM. */
    private static final class NoExit extends SecurityManager {
        /**
         * Allowing every other permission lets the test remove this manager again with
         * setSecurityManager(null).
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // Turns the exit into an exception carrying the status, which propagates out of
            // confirm().
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void deleteCacheClearsCachesAndRestarts() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivity.SettingsFragment fragment = open(activity);
        // One file per CacheManager type, indexed by ordinal and created empty if absent.
        File[] caches = new File[CacheManager.Type.values().length];
        for (CacheManager.Type type : CacheManager.Type.values()) {
            File file = CacheManager.Companion.cacheFile(type);
            file.getParentFile().mkdirs();
            assertTrue(file.exists() || file.createNewFile());
            caches[type.ordinal()] = file;
        }
        // A file in the image_manager_disk_cache folder under the cache directory, to see the
        // image cache cleared too.
        File glide = new File(new File(activity.getCacheDir(), "image_manager_disk_cache"), "old.0");
        glide.getParentFile().mkdirs();
        assertTrue(glide.createNewFile());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putString("Cache4I18N", "{}").commit();

        click(fragment, "delete_cache");
        // The tap alone deletes nothing; deletion waits for confirmation.
        assertTrue(caches[0].exists());
        // Drops earlier activity starts so the restart intent is the next one.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        SecurityException exit = null;
        System.setSecurityManager(new NoExit());
        try {
            confirm();
        } catch (SecurityException e) {
            exit = e;
        } finally {
            // Removed in finally so a failing confirm cannot leave exits blocked for later tests.
            System.setSecurityManager(null);
        }
        assertNotNull("the app must end its process", exit);
        for (File file : caches) {
            assertFalse(file.getName(), file.exists());
        }
        assertFalse(prefs.contains("Cache4I18N"));
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The image cache file is removed asynchronously, so this waits for it.
        StandIn.await(() -> !glide.exists());
    }

    @Test
    public void restorePurchasesAndServiceClosure() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivity.SettingsFragment fragment = open(activity);
        click(fragment, "restore_purchase");
        StandIn.await(() -> ShadowToast.getLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        // Either the empty or the verified restore message is accepted.
        assertTrue(text, text.equals(activity.getString(R.string.closure_restore_empty))
                || text.equals(activity.getString(R.string.closure_restore_verified)));
        // The row is still enabled after the toast appears.
        assertTrue(fragment.findPreference("restore_purchase").isEnabled());

        click(fragment, "service_closure");
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(ClosureDialog.TAG) instanceof ClosureDialog);
    }
}
