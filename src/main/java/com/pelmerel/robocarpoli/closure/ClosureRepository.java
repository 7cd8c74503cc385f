/*
 * Keeps one service-closure notice in memory, saved as raw JSON in private shared preferences and
 * restored from there by init. While fetching is set, further refresh calls return at once.
 * Otherwise refresh reads a size-capped body off the main thread and posts the text to the main
 * Handler. There accept parses it and keeps it only if it is not older than the held notice, then
 * saves it, reschedules reminders and calls every registered listener. The ended and visible
 * queries test the held notice against the current epoch second, and init must run first because
 * the preferences and reminder calls use the context it stores.
 */
package com.pelmerel.robocarpoli.closure;

import kotlin.jvm.functions.Function0;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.pelmerel.roilab.assets.I18N;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Holds the current service-closure notice: fetched from the notice endpoint,
 * cached in shared preferences, and pushed to the listeners on change.
 */
public final class ClosureRepository {

    private static final String PREFS_NAME = "video_closure_v1";
    private static final String PREF_OPTED_IN = "reminders";
    private static final String BASE_URL = System.getProperty("notice_server", "https://notice.example") + "/api/v2/service-notice";
    /**
     * One client serves every refresh: 10 s to connect, 10 s per read and 15 s for the whole call,
     * so a stalled request ends through onFailure, which clears fetching.
     */
    private static final OkHttpClient client;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(10L, unit);
        builder.readTimeout(10L, unit);
        builder.callTimeout(15L, unit);
        client = builder.build();
    }

    /**
     * Insertion-ordered and duplicate-free, so adding the same function twice keeps one entry, and
     * listeners are called in the order they were first added.
     */
    private static final Set<Function0> listeners = new LinkedHashSet<>();
    public static final ClosureRepository INSTANCE = new ClosureRepository();
    /**
     * Application context stored by init; it is null until then, so getPrefs and reminder
     * rescheduling cannot work before init.
     */
    private static Context context;
    /**
     * Last accepted notice, or null when nothing was stored or the stored JSON does not parse.
     */
    private static ClosureNotice current;
    /**
     * Set by refresh and cleared only on the main Handler after the request ends, so refresh calls
     * in between are dropped rather than queued.
     */
    static boolean fetching;
    private ClosureRepository() {}
    private static SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    /**
     * Returns true only when the JSON parses and its updatedAt is at least the held one, so an
     * equal value is accepted again. Example: with a held updatedAt of 100, an incoming 99 is
     * refused, while 100 or 101 replaces it. With no held notice the floor is 0.
     */
    public final boolean accept$robocarpoli_publish(String json) {
        ClosureNotice parsed = ClosureNotice.Companion.parse(json);
        if (parsed == null) {
            return false;
        }
        ClosureNotice previous = current;
        if (parsed.getUpdatedAt() < (previous != null ? previous.getUpdatedAt() : 0L)) {
            return false;
        }
        current = parsed;
        // The raw JSON is stored rather than a reparsed form, so init rebuilds the same notice on
        // the next launch.
        getPrefs().edit().putString("notice", json).apply();
        ClosureReminders.INSTANCE.reschedule(context, !parsed.getActive());
        // Iterating a copy lets a listener add or remove listeners while being notified without
        // disturbing this loop.
        for (Object listener : kotlin.collections.CollectionsKt.toList(listeners)) {
            ((Function0) listener).invoke();
        }
        return true;
    }
    public static void addListener(Function0 listener) {
        listeners.add(listener);
    }
    public final ClosureNotice getCurrent() {
        return current;
    }
    public static long getNow() {
        return System.currentTimeMillis() / 1000;
    }
    public static boolean getOptedIn() {
        return getPrefs().getBoolean(PREF_OPTED_IN, false);
    }
    public static boolean getSalesEnded() {
        ClosureNotice notice = current;
        return notice != null && notice.salesEnded(getNow());
    }
    public static boolean getServiceEnded() {
        ClosureNotice notice = current;
        return notice != null && notice.serviceEnded(getNow());
    }
    public static ClosureNotice getVisible() {
        ClosureNotice notice = current;
        // Returns the notice only while it is visible at the current second, otherwise null.
        return (notice == null || !notice.visible(INSTANCE.getNow())) ? null : notice;
    }
    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        String actual = getPrefs().getString("notice", null);
        // A stored string that fails to parse leaves current null, so the next parsed notice is
        // accepted whatever its updatedAt.
        current = actual != null ? ClosureNotice.Companion.parse(actual) : null;
    }
    public static void refresh() {
        if (fetching) {
            return;
        }
        fetching = true;
        HttpUrl.Builder urlBuilder = HttpUrl.get(BASE_URL).newBuilder();
        urlBuilder.addQueryParameter("appId", "YOUR_APP_ID");
        urlBuilder.addQueryParameter("os", "android");
        urlBuilder.addQueryParameter("language", I18N.Companion.getLanguageCode());
        HttpUrl url = urlBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.header("User-Agent", "Robocar POLI/Android/97");
        requestBuilder.header("version", "97");
        Request request = requestBuilder.build();

        client.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        ClosureRepository.main.post(() -> fetching = false);
                    }
                    @Override
                    public void onResponse(Call call, Response resp) {
                        String text;
                        try {
                            try (Response closing = resp) {
                                ResponseBody body2 = closing.isSuccessful() ? closing.body() : null;
                                if (body2 != null) {
                                    try (InputStream it = body2.byteStream()) {
                                        int index;
                                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                                        byte[] buffer = new byte[4096];
                                        // Stop reading once the payload exceeds 32 KiB.
                                        while (output.size() <= 32768) {
                                            index = it.read(buffer);

                                            if (index < 0) {
                                                break;
                                            }
                                            output.write(buffer, 0, index);
                                        }

                                        // The size is checked only before each read, so output can
                                        // reach 32768 bytes plus one 4096-byte buffer, and
                                        // anything over 32768 becomes null. Example: if every read
                                        // fills the buffer, a 40000-byte body stops after nine
                                        // reads at 36864 bytes and yields null, while a body of
                                        // exactly 32768 bytes is kept.
                                        text = output.size() <= 32768 ? output.toString("UTF-8") : null;
                                    }
                                } else {
                                    text = null;
                                }
                            }
                        } catch (Throwable th2) {
                            // Any read, decode or close error is handled like a non-success
                            // response: text is null, so only fetching is cleared.
                            text = null;
                        }

                        final String result = text;
                        // The flag reset and accept both run on the main looper, so this path
                        // changes current, the listeners and fetching only from that thread.
                        ClosureRepository.main.post(() -> {
                            fetching = false;
                            if (result != null) {
                                INSTANCE.accept$robocarpoli_publish(result);
                            }
                        });
                    }
                });
    }


    public static void removeListener(Function0 listener) {
        listeners.remove(listener);
    }

    /**
     * Stores the choice and reschedules reminders at once, passing the inverse of the value, just
     * as accept passes the inverse of the notice's active flag.
     */
    public static void setOptedIn(boolean value) {
        getPrefs().edit().putBoolean(PREF_OPTED_IN, value).apply();
        ClosureReminders.INSTANCE.reschedule(context, !value);
    }

    static final Handler main = new Handler(Looper.getMainLooper());
}
