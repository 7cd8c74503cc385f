/*
 * Keeps one JSON array per Type in an app-private files directory and falls back to copies bundled
 * in the app's assets when no downloaded copy exists. It also tracks, for each Type, when that
 * copy was last refreshed. Construction registers the single instance that every static helper
 * reads, creates the directory, migrates older copies from the cache directory and loads each
 * Type's saved timestamp from default shared preferences. A refresh round runs in order:
 * checkUpdate compares a server timestamp with the local one, then a DownloadCallback validates
 * the download, merges it with the current copy and writes it atomically. Finally markUpdated
 * stores the new timestamp and reports whether every Type that needed refreshing is done.
 * deleteAll removes the downloaded copies and forgets all update state.
 */
package com.pelmerel.robocarpoli;

import kotlin.ResultKt;

import com.google.gson.JsonParser;

import okhttp3.ResponseBody;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AtomicFile;
import android.util.Log;

import com.pelmerel.roilab.assets.AppError;
import com.pelmerel.roilab.assets.NotificationCenter;

import kotlin.enums.EnumEntriesKt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import retrofit2.Response;
import retrofit2.Callback;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import retrofit2.Call;

public final class CacheManager {
    /**
     * Subdirectory of the app's files directory that holds one <type value>.json file per Type,
     * for example resources/videos.json.
     */
    private static final String CACHE_CONTENT_DIRECTORY = "resources";
    public static final Companion Companion = new Companion(null);
    private static final String TAG = "CacheManager";
    /**
     * Set by the constructor and read by every Companion helper; until a CacheManager has been
     * constructed, getInstance throws, so no file helper can be used. A later construction
     * replaces the earlier instance.
     */
    public static CacheManager instance;
    /**
     * Assigned only in initCacheFiles; cacheFile throws while it is still null.
     */
    private File dataDirectory;
    /**
     * Holds one entry per Type, filled at construction and emptied by deleteAll; an EnumMap
     * iterates in the enum's declaration order.
     */
    private EnumMap<Type, UpdateInfoEntry> updateInfoTable = new EnumMap<>(Type.class);

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }

        /**
         * Builds the path of a Type's downloaded copy without checking that it exists, e.g. Videos
         * gives <filesDir>/resources/videos.json.
         */
        public final File cacheFile(Type type) {
            Intrinsics.checkNotNullParameter(type, "type");
            File file = getInstance().dataDirectory;
            if (file == null) {
                Intrinsics.throwUninitializedPropertyAccessException("dataDirectory");
                throw null;
            }
            return new File(file, type.getValue() + ".json");
        }

        public final CacheManager getInstance() {
            CacheManager cacheManager = CacheManager.instance;
            if (cacheManager != null) {
                return cacheManager;
            }
            Intrinsics.throwUninitializedPropertyAccessException("instance");
            throw null;
        }

        /**
         * The downloaded copy wins whenever it exists. The caller owns the returned stream and
         * must close it, and if neither the file nor the bundled asset exists, open throws
         * IOException.
         */
        public final InputStream getInputStream(Type type) throws IOException {
            Intrinsics.checkNotNullParameter(type, "type");
            File local_file_path = cacheFile(type);
            if (local_file_path.exists()) {
                return new FileInputStream(local_file_path);
            }
            // falls back to the copy bundled in the assets
            InputStream stream = PoliApp.Companion.getInstance().getApplicationContext().getResources().getAssets().open("cached/" + type.getValue() + ".json");
            Intrinsics.checkNotNullExpressionValue(stream, "open(...)");
            return stream;
        }

        /**
         * Uses the same directory as the Type overload but takes a free file name, so "x" gives
         * resources/x.json.
         */
        public final File cacheFile(String fileName) {
            Intrinsics.checkNotNullParameter(fileName, "fileName");
            File file = getInstance().dataDirectory;
            if (file == null) {
                Intrinsics.throwUninitializedPropertyAccessException("dataDirectory");
                throw null;
            }
            return new File(file, fileName.concat(".json"));
        }
    }

    /** Static forms of the Companion members, for Kotlin callers. */
    public static CacheManager getInstance() {
        return Companion.getInstance();
    }

    public static InputStream getInputStream(Type type) throws IOException {
        return Companion.getInputStream(type);
    }

    public static File cacheFile(String fileName) {
        return Companion.cacheFile(fileName);
    }

    /**
     * Retrofit callback that stores one Type's downloaded list; only after a successful save does
     * it record the update and run the optional completion action.
     */
    public static final class DownloadCallback implements Callback<ResponseBody> {
        private static final int BUFFER_SIZE = 4096;
        public static final Companion Companion = new Companion(null);
        /**
         * May be null, in which case nothing runs after the save.
         */
        private final Function0<Unit> onComplete;
        private final Type type;

        public static final class Companion {
            public Companion(DefaultConstructorMarker defaultConstructorMarker) {
                this();
            }

            private Companion() {
            }
        }

        public DownloadCallback(Type type, Function0<Unit> onComplete) {
            Intrinsics.checkNotNullParameter(type, "type");
            this.type = type;
            this.onComplete = onComplete;
        }

        /**
         * Returns true only once the merged array has been written. Any exception on the way is
         * caught and turns into false, leaving the previous file in place: bad JSON, an empty
         * array, a non-object item or a failed write.
         */
        private final boolean saveToDisk(ResponseBody body) {
            Object result;
            try {
                String text;
                try {
                    // The whole body is read into memory before parsing, so the response is closed
                    // before any JSON work starts.
                    text = body.string();
                } catch (Throwable th) {
                    CloseableKt.closeFinally(body, th);
                    throw th;
                }
                body.close();
                JsonElement json = JsonParser.parseReader(new StringReader(text));
                // Accepts only a non-empty array, so an empty or malformed response never replaces
                // a stored list.
                if (!(json instanceof JsonArray) || json.getAsJsonArray().size() <= 0) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                String key;
                // Only Seasons and Videos have an identity field used for merging; Events and Shop
                // downloads replace the stored list as they are.
                switch (this.type) {
                    case Seasons:
                        key = "season";
                        break;
                    case Videos:
                        key = "key";
                        break;
                    default:
                        key = null;
                        break;
                }
                if (key != null) {
                    // every downloaded item must be an object with a primitive value under the key
                    JsonArray downloadedItems = json.getAsJsonArray();
                    if (!((Object) downloadedItems instanceof Collection) || !((Collection) (Object) downloadedItems).isEmpty()) {
                        Iterator it = downloadedItems.iterator();
                        while (it.hasNext()) {
                            JsonElement item = (JsonElement) it.next();
                            // A missing key, or a key holding an object, array or JSON null, fails
                            // the requirement and aborts the save.
                            if (!(item instanceof JsonObject) || !(((JsonObject) item).getAsJsonObject().get(key) instanceof JsonPrimitive)) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                        }
                    }
                    JsonArray keyedItems = json.getAsJsonArray();
                    ArrayList keyList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(keyedItems, 10));
                    Iterator keyIterator = keyedItems.iterator();
                    while (keyIterator.hasNext()) {
                        keyList.add(((JsonElement) keyIterator.next()).getAsJsonObject().get(key).getAsString());
                    }
                    // Keys are compared as strings, so a numeric 12 and the string "12" count as
                    // the same item.
                    Set downloadedKeys = CollectionsKt.toSet(keyList);
                    Object existing;
                    try {
                        // Reads the current downloaded copy, or the bundled asset when none exists
                        // yet, so asset items also take part in the merge.
                        InputStream inputStream = CacheManager.Companion.getInputStream(this.type);
                        Charset charset = Charsets.UTF_8;
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, charset), 8192);
                        try {
                            existing = JsonParser.parseReader(bufferedReader).getAsJsonArray();
                        } catch (Throwable th) {
                            CloseableKt.closeFinally(bufferedReader, th);
                            throw th;
                        }
                        bufferedReader.close();
                    } catch (Throwable th) {
                        // Any read or parse failure is kept as a failure value and only switches
                        // off the merge below.
                        existing = ResultKt.createFailure(th);
                    }
                    // When the current copy cannot be read, the download is written unchanged.
                    JsonArray cachedItems = (JsonArray) (existing instanceof Result.Failure ? null : existing);
                    if (cachedItems != null) {
                        // keep the cached items whose key is missing from the download
                        ArrayList missingItems = new ArrayList<>();
                        Iterator cachedIterator = cachedItems.iterator();
                        while (cachedIterator.hasNext()) {
                            Object element = cachedIterator.next();
                            // A cached element that is not an object throws here and, through the
                            // outer catch, aborts the whole save.
                            JsonElement value = ((JsonElement) element).getAsJsonObject().get(key);
                            // A cached item without the key looks up null, which matches no
                            // downloaded key, so that item is kept.
                            if (!downloadedKeys.contains(value != null ? value.getAsString() : null)) {
                                missingItems.add(element);
                            }
                        }
                        // Kept items are appended after the downloaded ones. Example: a download
                        // with keys a and b plus a cache with keys a and c gives a (new), b, c
                        // (old).
                        Iterator missingIterator = missingItems.iterator();
                        while (missingIterator.hasNext()) {
                            JsonElement element = (JsonElement) missingIterator.next();
                            JsonArray target = json.getAsJsonArray();
                            if (element == null) {
                                element = JsonNull.INSTANCE;
                            }
                            target.add(element);
                        }
                    }
                }
                // finishWrite commits the new content and failWrite discards it, so a failed write
                // never leaves a half-written file as the stored copy.
                AtomicFile atomicFile = new AtomicFile(CacheManager.Companion.cacheFile(this.type));
                FileOutputStream stream = atomicFile.startWrite();
                try {
                    String jsonText = json.toString();
                    Intrinsics.checkNotNullExpressionValue(jsonText, "toString(...)");
                    byte[] bytes = jsonText.getBytes(Charsets.UTF_8);
                    Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                    stream.write(bytes);
                    atomicFile.finishWrite(stream);
                } catch (Exception e) {
                    atomicFile.failWrite(stream);
                    throw e;
                }
                result = Boolean.TRUE;
            } catch (Throwable th) {
                result = ResultKt.createFailure(th);
            }
            return (Boolean) (result instanceof Result.Failure ? Boolean.FALSE : result);
        }

        @Override // retrofit2.Callback
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            Intrinsics.checkNotNullParameter(call, "call");
            Intrinsics.checkNotNullParameter(t, "t");
            // A transport failure only posts a common error notification carrying the throwable's
            // message; the stored file and update state stay as they were.
            NotificationCenter.Companion.getInstance().post(NotificationCenter.Name.Error, new AppError(AppError.Type.Common, t.getMessage()));
        }

        @Override // retrofit2.Callback
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            Intrinsics.checkNotNullParameter(call, "call");
            Intrinsics.checkNotNullParameter(response, "response");
            // Unsuccessful HTTP statuses and failed saves are dropped without posting an error,
            // markUpdated is not called, and the Type stays pending for this round.
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                if (body == null || !saveToDisk(body)) {
                    return;
                }
                // The round-complete result of markUpdated is not used here.
                CacheManager.Companion.getInstance().markUpdated(this.type);
                Function0<Unit> onComplete = this.onComplete;
                if (onComplete != null) {
                    onComplete.invoke();
                }
            }
        }
    }

    /**
     * Per-Type refresh state: local and remote timestamps, whether the server reported a newer
     * version and whether this round's download has finished.
     */
    public final class UpdateInfoEntry {
        private ZonedDateTime localDate;
        private final Type type;
        private boolean updateCompleted;
        private boolean updateRequired;
        private ZonedDateTime remoteDate = null;

        /**
         * withMinute(0) clears only the minute field and keeps seconds and nanoseconds, e.g.
         * 10:45:30 becomes 10:00:30.
         */
        private final void setRemoteDate(ZonedDateTime date) {
            ZonedDateTime adjusted;
            if (date != null) {
                adjusted = date.withMinute(0);
            } else {
                adjusted = null;
            }
            this.remoteDate = adjusted;
        }

        public final ZonedDateTime getLocalDate() {
            return this.localDate;
        }

        public final boolean getUpdateCompleted() {
            return this.updateCompleted;
        }

        public final boolean getUpdateRequired() {
            return this.updateRequired;
        }

        /**
         * Applies the same minute reset as the remote date, so both sides are compared alike.
         */
        public final void setLocalDate(ZonedDateTime date) {
            ZonedDateTime adjusted;
            if (date != null) {
                adjusted = date.withMinute(0);
            } else {
                adjusted = null;
            }
            this.localDate = adjusted;
        }

        /**
         * Starts this Type's round by storing the server time, clearing the completed flag and
         * deciding whether a download is needed. Example: local 10:20:30 and server 10:45:30 both
         * become 10:00:30, isAfter is false, so no update is needed. With no local date the answer
         * is always true.
         */
        public final boolean setServerDate(ZonedDateTime date) {
            Intrinsics.checkNotNullParameter(date, "date");
            setRemoteDate(date);
            // A new round of checks starts with this type not yet downloaded.
            this.updateCompleted = false;
            ZonedDateTime localDate = this.localDate;
            if (localDate != null) {
                ZonedDateTime remoteDate = this.remoteDate;
                this.updateRequired = remoteDate != null ? remoteDate.isAfter(localDate) : false;
                Log.d(CacheManager.TAG, "[" + this.type + "] Local: " + localDate + ", Remote: " + this.remoteDate + " -> Update Required: " + this.updateRequired);
                return this.updateRequired;
            }
            this.updateRequired = true;
            Log.d(CacheManager.TAG, "[" + this.type + "] Local: NULL, Remote: " + this.remoteDate + " -> Update Required: TRUE");
            return this.updateRequired;
        }

        /**
         * Passing true adopts the remote date as the local one and persists it under the Type's
         * value in default shared preferences, where apply writes asynchronously. Passing false
         * only clears the flag. updateRequired is left unchanged either way.
         */
        public final void setUpdateCompleted(boolean updateCompleted) {
            if (updateCompleted) {
                setLocalDate(this.remoteDate);
                ZonedDateTime remoteDate = this.remoteDate;
                if (remoteDate != null) {
                    // Persisted with ISO_DATE_TIME but parsed at startup with ISO_ZONED_DATE_TIME; both must
                    // produce compatible text.
                    String formatted = remoteDate.format(DateTimeFormatter.ISO_DATE_TIME);
                    Context applicationContext = PoliApp.Companion.getInstance().getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
                    Intrinsics.checkExpressionValueIsNotNull(defaultSharedPreferences, "PreferenceManager.getDef\u2026ltSharedPreferences(this)");
                    SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                    edit.putString(this.type.getValue(), formatted);
                    edit.apply();
                }
            }
            this.updateCompleted = updateCompleted;
        }

        public final void setUpdateRequired(boolean updateRequired) {
            this.updateRequired = updateRequired;
        }

        public UpdateInfoEntry(Type type) {
            Intrinsics.checkNotNullParameter(type, "type");
            this.type = type;
        }
    }

    /**
     * Each value string names the downloaded file, the bundled asset and the preferences key for
     * that kind.
     */
    public enum Type {
        Seasons("seasons"),
        Videos("videos"),
        Events("events"),
        Shop("shop");

        private static final EnumEntries<Type> $ENTRIES = EnumEntriesKt.enumEntries(values());
        private final String value;

        public static EnumEntries<Type> getEntries() {
            return $ENTRIES;
        }

        public final String getValue() {
            return this.value;
        }

        Type(String value) {
            this.value = value;
        }
    }

    /**
     * The instance is assigned before initCacheFiles because cacheFile, used during
     * initialisation, reaches dataDirectory through getInstance.
     */
    public CacheManager() {
        instance = this;
        initCacheFiles();
    }

    /**
     * Prepares the directory, migrates older copies, then builds the table from the stored
     * timestamps, in that order, since the table step checks which files exist.
     */
    private final synchronized void initCacheFiles() {
        Context applicationContext = PoliApp.Companion.getInstance().getApplicationContext();
        this.dataDirectory = new File(applicationContext.getFilesDir(), CACHE_CONTENT_DIRECTORY);
        if (!this.dataDirectory.exists()) {
            File dataDirectory = this.dataDirectory;
            if (dataDirectory == null) {
                Intrinsics.throwUninitializedPropertyAccessException("dataDirectory");
                throw null;
            }
            dataDirectory.mkdirs();
        }
        // copies valid cache files left in the cache directory
        for (Type type : Type.values()) {
            File legacyFile = new File(applicationContext.getCacheDir(), "resources/" + type.getValue() + ".json");
            File cacheFile = Companion.cacheFile(type);
            // Migration happens only when no current copy exists and the old one is a regular
            // file. A copy that is unreadable or not a non-empty JSON array is skipped, and the
            // loop moves on to the next Type.
            if (!cacheFile.exists() && legacyFile.isFile()) {
                try {
                    Charset charset = Charsets.UTF_8;
                    Intrinsics.checkNotNullParameter(charset, "charset");
                    InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(legacyFile), charset);
                    String text;
                    try {
                        text = TextStreamsKt.readText(inputStreamReader);
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(inputStreamReader, th);
                        throw th;
                    }
                    inputStreamReader.close();
                    JsonElement json = JsonParser.parseReader(new StringReader(text));
                    if (!(json instanceof JsonArray) || json.getAsJsonArray().size() <= 0) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    AtomicFile atomicFile = new AtomicFile(cacheFile);
                    FileOutputStream startWrite = atomicFile.startWrite();
                    try {
                        // The old file's bytes are copied unchanged; the text read above serves
                        // only for validation.
                        startWrite.write(FilesKt.readBytes(legacyFile));
                        atomicFile.finishWrite(startWrite);
                    } catch (Exception e) {
                        atomicFile.failWrite(startWrite);
                        throw e;
                    }
                } catch (Throwable th) {
                    ResultKt.createFailure(th);
                }
            }
        }
        for (Type type : Type.values()) {
            ZonedDateTime localDate;
            try {
                // lets the compiler accept the ParseException handler
                if (false) {
                    throw (ParseException) null;
                }
                String string;
                // A stored timestamp counts only while its file exists, so a removed copy forces
                // an update on the next check.
                if (Companion.cacheFile(type).exists()) {
                    Context context = PoliApp.Companion.getInstance().getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(context, "getApplicationContext(...)");
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    Intrinsics.checkExpressionValueIsNotNull(sharedPreferences, "PreferenceManager.getDef\u2026ltSharedPreferences(this)");
                    string = sharedPreferences.getString(type.getValue(), null);
                } else {
                    string = null;
                }
                if (string != null) {
                    DateTimeFormatter formatter = DateTimeFormatter.ISO_ZONED_DATE_TIME;
                    localDate = ZonedDateTime.parse(string, formatter);
                    Log.d(TAG, "Update Time : " + localDate);
                } else {
                    localDate = null;
                }
            } catch (ParseException e) {
                localDate = null;
            }
            // Every Type gets an entry; its local date is null when there is no file or no stored
            // value.
            UpdateInfoEntry entry = new UpdateInfoEntry(type);
            entry.setLocalDate(localDate);
            this.updateInfoTable.put(type, entry);
        }
    }

    /**
     * Returns whether this Type needs a download and starts its round. A Type with no entry, as
     * after deleteAll, always answers false.
     */
    public final boolean checkUpdate(Type type, ZonedDateTime date) {
        UpdateInfoEntry updateInfoEntry;
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(date, "date");
        if (this.updateInfoTable.containsKey(type) && (updateInfoEntry = this.updateInfoTable.get(type)) != null) {
            return updateInfoEntry.setServerDate(date);
        }
        return false;
    }

    /**
     * Bundled assets are untouched, so getInputStream falls back to them afterwards; within this
     * class only initCacheFiles refills the emptied table.
     */
    public final synchronized void deleteAll() {
        for (Type type : Type.values()) {
            File cacheFile = Companion.cacheFile(type);
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
        }
        this.updateInfoTable.clear();
    }

    /**
     * Marks the Type done and returns true only when at least one Type needed an update and every
     * such Type is now completed. Example: with Seasons and Videos required, marking Seasons
     * returns false (one pending), and marking Videos then returns true. If no Type needed an
     * update, the result is false, and a Type without an entry still triggers the count.
     */
    public final boolean markUpdated(Type type) {
        Intrinsics.checkNotNullParameter(type, "type");
        UpdateInfoEntry updateInfoEntry = this.updateInfoTable.get(type);
        if (updateInfoEntry != null) {
            updateInfoEntry.setUpdateCompleted(true);
        }
        int requiredCount = 0;
        if (!this.updateInfoTable.isEmpty()) {
            Iterator it = this.updateInfoTable.entrySet().iterator();
            while (it.hasNext()) {
                if (((UpdateInfoEntry) ((Map.Entry) it.next()).getValue()).getUpdateRequired()) {
                    requiredCount++;
                }
            }
        }
        if (requiredCount > 0) {
            int pendingCount = 0;
            if (!this.updateInfoTable.isEmpty()) {
                Iterator pendingIterator = this.updateInfoTable.entrySet().iterator();
                while (pendingIterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) pendingIterator.next();
                    if (((UpdateInfoEntry) entry.getValue()).getUpdateRequired() && !((UpdateInfoEntry) entry.getValue()).getUpdateCompleted()) {
                        pendingCount++;
                    }
                }
            }
            if (pendingCount == 0) {
                return true;
            }
        }
        return false;
    }
}
