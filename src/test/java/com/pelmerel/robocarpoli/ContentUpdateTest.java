/*
 * Robolectric tests of the content update path. They run NetworkService.update against a second
 * StandInServer whose data is copied fresh before each test and then edited. They also test the
 * caching rule of CacheManager.DownloadCallback and the fetch of a string table after a locale
 * change. Errors posted to NotificationCenter under Error collect in errors, where the tests count
 * them. After each test the locale goes back to en-US if it was changed, and StandIn is reset.
 */
package com.pelmerel.robocarpoli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelmerel.roilab.assets.AppError;
import com.pelmerel.roilab.assets.I18N;
import com.pelmerel.roilab.assets.NetworkService;
import com.pelmerel.roilab.assets.NotificationCenter;
import com.pelmerel.roilab.assets.PoliAPI;
import com.pelmerel.roilab.assets.Shop;
import com.pelmerel.standin.StandInServer;

import kotlin.Unit;

import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/** J2 content update (and J3's download of a new language's strings) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ContentUpdateTest {
    /**
     * Source files for the second server's copy; setUp copies six of them over before each test.
     */
    private static final Path DATA = Paths.get("stubs/server/data");
    /** A second server on a copy of the data that each test changes: newer content, 406, bad bodies. */
    private static Path copy;
    private static StandInServer other;

    private final List<AppError> errors = new ArrayList<>();
    /**
     * Added in setUp and removed in tearDown, so only errors posted during one test reach this
     * list.
     */
    private final NotificationCenter.Runnable onError = (name, error) -> errors.add((AppError) error);
    private ActivityController<MainActivity> controller;

    @BeforeClass
    public static void server() throws IOException {
        StandIn.start();
        copy = Files.createTempDirectory("standin");
        // The second server runs on the temp copy, which stays the same directory for the whole
        // class.
        other = StandInServer.start(0, copy);
    }

    @AfterClass
    public static void stopServer() {
        other.stop();
    }

    @Before
    public void setUp() throws IOException {
        // REPLACE_EXISTING undoes the previous test's edits, so each test starts from the original
        // data.
        for (String name : new String[] {"versions.json", "seasons.json", "videos.json", "strings-en.json", "events.json", "shop.json"}) {
            Files.copy(DATA.resolve(name), copy.resolve(name), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        NotificationCenter.instance.add(NotificationCenter.Name.Error, onError);
    }

    @After
    public void tearDown() {
        NotificationCenter.instance.remove(NotificationCenter.Name.Error, onError);
        // Only a test that switched the language needs this: it restores the en-US qualifiers and
        // then tells I18N that the locale changed.
        if (!I18N.Companion.getLanguageCode().equals("en")) {
            RuntimeEnvironment.setQualifiers("+en-rUS");
            I18N.Companion.handleLocaleChanged();
        }
        StandIn.reset();
    }

    /**
     * Replaces every occurrence of from, after asserting that it is present, so a pattern that no
     * longer matches fails the test instead of leaving the data unchanged.
     */
    private static void edit(String name, String from, String to) throws IOException {
        String text = Files.readString(copy.resolve(name));
        assertTrue(name + " has " + from, text.contains(from));
        Files.writeString(copy.resolve(name), text.replace(from, to));
    }

    /**
     * Names are cache keys, such as seasons, videos or a language code like en or ko.
     */
    private static boolean cached(String name) {
        return CacheManager.cacheFile(name).exists();
    }

    private static String read(String name) throws IOException {
        return Files.readString(CacheManager.cacheFile(name).toPath());
    }

    /** Scrolls the row into view and reads one of its texts. */
    private static String text(RecyclerView list, int position, int id) {
        // Scrolling only requests a layout; idling the main looper runs that layout, so the row's
        // holder exists when it is read.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return shown(list, position, id);
    }

    /** Reads a text of the row as the list last laid it out, or "" while it isn't. */
    private static String shown(RecyclerView list, int position, int id) {
        // Returns empty text instead of failing, so it can sit inside await conditions that poll
        // until the row shows.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? "" : ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void startUpdatesTheContentAndTheShownScreensFollowNewerContent() throws IOException {
        controller = StandIn.launch();
        RecyclerView list = controller.get().findViewById(R.id.recyclerView);
        // Rows are read only once the seasons, videos and en caches exist, Shop knows all_pass and
        // the list holds six items.
        StandIn.await(() -> cached("seasons") && cached("videos") && cached("en")
                && Shop.instance.get("all_pass") != null && list.getAdapter().getItemCount() == 6);
        assertEquals("Autumn Rescue Week", text(list, 0, R.id.eventTitle));
        assertEquals("Season 2: Town Heroes", text(list, 3, R.id.seasonTitle));
        assertTrue(text(list, 3, R.id.seasonInfo).startsWith("4 episodes"));
        // The value that StandIn.start() returns must be the prefix of the product's image URL.
        assertEquals(StandIn.start() + "/images/all_pass.png", Shop.instance.get("all_pass").getImageUrl());

        // The server publishes newer seasons and strings while the front page is showing.
        edit("versions.json", "\"seasons\": \"2025-06-01", "\"seasons\": \"2025-07-01");
        // Moves the seasons and strings entries of versions.json forward, then changes the seasons
        // and strings data those entries cover.
        edit("versions.json", "\"strings\": \"2025-06-01", "\"strings\": \"2025-07-01");
        edit("seasons.json", "\"episodes\": 4", "\"episodes\": 5");
        edit("strings-en.json", "Season 2: Town Heroes", "Season 2: Storm Heroes");
        // The list already on screen must then show the new title and five episodes without the
        // activity being relaunched.
        new NetworkService(other.baseUrl()).update();
        // Uses shown rather than text, so each poll only reads the row without scrolling or idling
        // the looper.
        StandIn.await(() -> shown(list, 3, R.id.seasonTitle).equals("Season 2: Storm Heroes")
                && shown(list, 3, R.id.seasonInfo).startsWith("5 episodes"));
        // The message lists any errors that were posted, so a failure shows what went wrong.
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void updateRequiredAndAFailingVersionsCallArePostedAsErrors() throws IOException {
        // With only minimumVersion raised, the run must post three errors, exactly one of them
        // UpdateRequired.
        edit("versions.json", "\"minimumVersion\": 90", "\"minimumVersion\": 98");
        new NetworkService(other.baseUrl()).update();
        StandIn.await(() -> errors.size() == 3);
        assertEquals(1, errors.stream().filter(e -> e.getType() == AppError.Type.UpdateRequired).count());

        errors.clear();
        int closed;
        // Binds a free port and closes it at once, which leaves a port with nothing listening, so
        // every request fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        new NetworkService("http://127.0.0.1:" + closed).update();
        // Again three errors are expected, each of type Common and each naming the unreachable
        // host in its message.
        StandIn.await(() -> errors.size() == 3);
        for (AppError error : errors) {
            assertEquals(AppError.Type.Common, error.getType());
            assertTrue(error.getMessage().contains("127.0.0.1"));
        }
    }

    @Test
    public void aResourceThatIsNotANonEmptyArrayStaysOutOfTheCache() throws IOException {
        // No activity is launched here; the test only waits until both caches exist, so it has
        // earlier contents to compare against.
        StandIn.await(() -> cached("seasons") && cached("videos"));
        String seasons = read("seasons");
        String videos = read("videos");
        // An empty array and a lone object: both responses succeed, but neither is a non-empty
        // array.
        Files.writeString(copy.resolve("seasons.json"), "[]");
        Files.writeString(copy.resolve("videos.json"), "{\"key\": \"season1_ep01\", \"season\": \"season1\"}");
        PoliAPI api = new Retrofit.Builder().baseUrl(other.baseUrl()).build().create(PoliAPI.class);
        boolean[] completed = {false};
        for (CacheManager.Type type : new CacheManager.Type[] {CacheManager.Type.Seasons, CacheManager.Type.Videos}) {
            Call<ResponseBody> call = api.getResource(PoliApp.Companion.getVersionCode(), "en", type.getValue());
            Response<ResponseBody> response = call.execute();
            assertTrue(response.isSuccessful());
            // Feeds the real response to DownloadCallback by hand. Its completion lambda sets the
            // flag, which must stay false while both cache files stay unchanged.
            new CacheManager.DownloadCallback(type, () -> {
                completed[0] = true;
                return Unit.INSTANCE;
            }).onResponse(call, response);
        }
        assertFalse(completed[0]);
        assertEquals(seasons, read("seasons"));
        assertEquals(videos, read("videos"));
    }

    @Test
    public void aNewlyDetectedLanguageFetchesItsStringTable() {
        controller = StandIn.launch();
        StandIn.await(() -> cached("en"));
        assertFalse(cached("ko"));
        // Switches the locale to ko and broadcasts ACTION_LOCALE_CHANGED, as a real locale change
        // on the device would.
        RuntimeEnvironment.setQualifiers("+ko");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Waits for both the ko cache file and the live string table's season2_title from the ko
        // table. This shows the table was loaded into I18N, not only downloaded.
        StandIn.await(() -> cached("ko") && I18N.getStrings().get("season2_title").equals("시즌 2: 마을 영웅들"));
        assertEquals("ko", I18N.Companion.getLanguageCode());
    }
}
