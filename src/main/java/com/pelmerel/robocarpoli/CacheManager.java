package com.pelmerel.robocarpoli;

import O2.c_2;

import V2.b_2;

import Z3.H_2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AtomicFile;
import android.util.Log;

import com.pelmerel.roilab.assets.AppError;
import com.pelmerel.roilab.assets.NotificationCenter;

import h4.d_2;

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

import w4.O_2;
import w4.f;

/**
 * Keeps one JSON file per content type under files/resources and tracks when each was last
 * updated.
 */
public final class CacheManager {
    private static final String CACHE_CONTENT_DIRECTORY = "resources";
    public static final Companion Companion = new Companion(null);
    private static final String TAG = "CacheManager";
    /**
     * Set by the constructor; getInstance throws until a CacheManager has been built.
     */
    private static CacheManager instance;
    private File dataDirectory;
    private EnumMap<Type, UpdateInfoEntry> updateInfoTable = new EnumMap<>(Type.class);

    public static final class Companion {
        public Companion(Q3.e_2 defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }

        public final File cacheFile(Type type) {
            Q3.h_2.f(type, "type");
            File file = getInstance().dataDirectory;
            if (file == null) {
                Q3.h_2.k("dataDirectory");
                throw null;
            }
            return new File(file, type.getValue() + ".json");
        }

        public final CacheManager getInstance() {
            CacheManager cacheManager = CacheManager.instance;
            if (cacheManager != null) {
                return cacheManager;
            }
            Q3.h_2.k("instance");
            throw null;
        }

        public final InputStream getInputStream(Type type) throws IOException {
            Q3.h_2.f(type, "type");
            File local_file_path = cacheFile(type);
            // A downloaded file always takes precedence over the asset copy, even if it is older.
            if (local_file_path.exists()) {
                return new FileInputStream(local_file_path);
            }
            // falls back to the copy bundled in the assets
            InputStream stream = PoliApp.Companion.getInstance().getApplicationContext().getResources().getAssets().open("cached/" + type.getValue() + ".json");
            Q3.h_2.e(stream, "open(...)");
            return stream;
        }

        public final File cacheFile(String fileName) {
            Q3.h_2.f(fileName, "fileName");
            File file = getInstance().dataDirectory;
            if (file == null) {
                Q3.h_2.k("dataDirectory");
                throw null;
            }
            return new File(file, fileName.concat(".json"));
        }
    }

    public static final class DownloadCallback implements f<H_2> {
        private static final int BUFFER_SIZE = 4096;
        public static final Companion Companion = new Companion(null);
        private final P3.a_2 onComplete;
        private final Type type;

        public static final class Companion {
            public Companion(Q3.e_2 defaultConstructorMarker) {
                this();
            }

            private Companion() {
            }
        }

        public DownloadCallback(Type type, P3.a_2 onComplete) {
            Q3.h_2.f(type, "type");
            this.type = type;
            this.onComplete = onComplete;
        }

        /**
         * Returns false instead of throwing, so a bad download leaves the old cache file
         * untouched.
         */
        private final boolean saveToDisk(H_2 body) {
            Object result;
            try {
                String text;
                try {
                    m4.j_2 source = body.f();
                    try {
                        // The whole body is read into memory before parsing.
                        text = source.r(a4.b_2.r(source, body.a()));
                    } catch (Throwable th) {
                        h4.l_2.e(source, th);
                        throw th;
                    }
                    source.close();
                } catch (Throwable th) {
                    h4.l_2.e(body, th);
                    throw th;
                }
                body.close();
                t3.p_2 json = b_2.w(new StringReader(text));
                // Only a non-empty JSON array is accepted; an empty list would otherwise erase the
                // cache.
                if (!(json instanceof t3.n_2) || json.c().c.size() <= 0) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                String key;
                // Seasons merge by "season", Videos by "key"; other types replace the cache
                // wholesale.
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
                    t3.n_2 downloadedItems = json.c();
                    if (!((Object) downloadedItems instanceof Collection) || !((Collection) (Object) downloadedItems).isEmpty()) {
                        Iterator it = downloadedItems.c.iterator();
                        while (it.hasNext()) {
                            t3.p_2 item = (t3.p_2) it.next();
                            if (!(item instanceof t3.s_2) || !(((t3.s_2) item).d().c.get(key) instanceof t3.t_2)) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                        }
                    }
                    t3.n_2 keyedItems = json.c();
                    // The key list is sized from the item count so it need not grow.
                    ArrayList keyList = new ArrayList<>(E3.j_2.e0(keyedItems));
                    Iterator keyIterator = keyedItems.c.iterator();
                    while (keyIterator.hasNext()) {
                        keyList.add(((t3.p_2) ((t3.p_2) keyIterator.next()).d().c.get(key)).e());
                    }
                    // Duplicate keys in the download collapse into one entry in this set.
                    Set downloadedKeys = E3.h_2.n0(keyList);
                    Object existing;
                    try {
                        // Reads the current cache, or the asset copy when no file exists yet, as
                        // the merge base.
                        InputStream inputStream = CacheManager.Companion.getInputStream(this.type);
                        Charset charset = W3.a_2.a;
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, charset), 8192);
                        try {
                            existing = b_2.w(bufferedReader).c();
                        } catch (Throwable th) {
                            h4.l_2.e(bufferedReader, th);
                            throw th;
                        }
                        bufferedReader.close();
                    } catch (Throwable th) {
                        existing = c_2.i(th);
                    }
                    // An unreadable or non-array cache skips the merge, and the download is saved
                    // alone.
                    t3.n_2 cachedItems = (t3.n_2) (existing instanceof D3.f ? null : existing);
                    if (cachedItems != null) {
                        // keep the cached items whose key is missing from the download
                        ArrayList missingItems = new ArrayList<>();
                        Iterator cachedIterator = cachedItems.c.iterator();
                        while (cachedIterator.hasNext()) {
                            Object element = cachedIterator.next();
                            t3.p_2 value = (t3.p_2) ((t3.p_2) element).d().c.get(key);
                            // A cached item without the key matches a null key, which a downloaded
                            // item never has, so it is kept.
                            if (!downloadedKeys.contains(value != null ? value.e() : null)) {
                                missingItems.add(element);
                            }
                        }
                        Iterator missingIterator = missingItems.iterator();
                        while (missingIterator.hasNext()) {
                            t3.p_2 element = (t3.p_2) missingIterator.next();
                            t3.n_2 target = json.c();
                            if (element == null) {
                                element = t3.r_2.c;
                            }
                            target.c.add(element);
                        }
                    }
                }
                // The atomic write keeps the previous file whole if writing fails partway.
                AtomicFile atomicFile = new AtomicFile(CacheManager.Companion.cacheFile(this.type));
                FileOutputStream stream = atomicFile.startWrite();
                try {
                    String jsonText = json.toString();
                    Q3.h_2.e(jsonText, "toString(...)");
                    byte[] bytes = jsonText.getBytes(W3.a_2.a);
                    Q3.h_2.e(bytes, "getBytes(...)");
                    stream.write(bytes);
                    atomicFile.finishWrite(stream);
                } catch (Exception e) {
                    atomicFile.failWrite(stream);
                    throw e;
                }
                result = Boolean.TRUE;
            } catch (Throwable th) {
                result = c_2.i(th);
            }
            return (Boolean) (result instanceof D3.f ? Boolean.FALSE : result);
        }

        @Override // w4.f
        public void onFailure(w4.c_2<H_2> call, Throwable t) {
            Q3.h_2.f(call, "call");
            Q3.h_2.f(t, "t");
            NotificationCenter.Companion.getInstance().post(NotificationCenter.Name.Error, new AppError(AppError.Type.Common, t.getMessage()));
        }

        @Override // w4.f
        public void onResponse(w4.c_2<H_2> call, O_2<H_2> response) {
            Q3.h_2.f(call, "call");
            Q3.h_2.f(response, "response");
            // A non-success HTTP status is ignored silently; only transport failures post an
            // error.
            if (response.a.d()) {
                H_2 body = (H_2) response.b;
                if (body == null || !saveToDisk(body)) {
                    return;
                }
                // The update date is recorded only after the file was saved, so a failed save is
                // retried next check.
                CacheManager.Companion.getInstance().markUpdated(this.type);
                P3.a_2 onComplete = this.onComplete;
                if (onComplete != null) {
                    onComplete.b();
                }
            }
        }
    }

    public final class UpdateInfoEntry {
        private q4.s_2 localDate;
        private final Type type;
        private boolean updateCompleted;
        private boolean updateRequired;
        private q4.s_2 remoteDate = null;

        /**
         * Stores the date with its time truncated to the hour, so updates within the same hour
         * compare as equal.
         */
        private final void setRemoteDate(q4.s_2 date) {
            q4.s_2 adjusted;
            if (date != null) {
                q4.f dateTime = date.c;
                q4.g_2 time = dateTime.d.u0(0);
                adjusted = date.l0(dateTime.o0(dateTime.c, time));
            } else {
                adjusted = null;
            }
            this.remoteDate = adjusted;
        }

        public final q4.s_2 getLocalDate() {
            return this.localDate;
        }

        public final boolean getUpdateCompleted() {
            return this.updateCompleted;
        }

        public final boolean getUpdateRequired() {
            return this.updateRequired;
        }

        public final void setLocalDate(q4.s_2 date) {
            q4.s_2 adjusted;
            if (date != null) {
                q4.f dateTime = date.c;
                q4.g_2 time = dateTime.d.u0(0);
                adjusted = date.l0(dateTime.o0(dateTime.c, time));
            } else {
                adjusted = null;
            }
            this.localDate = adjusted;
        }

        /**
         * Returns whether the server copy is newer than the local one; with no local date an
         * update is always required.
         */
        public final boolean setServerDate(q4.s_2 date) {
            Q3.h_2.f(date, "date");
            setRemoteDate(date);
            q4.s_2 localDate = this.localDate;
            if (localDate != null) {
                r4.c_2 remoteDate = this.remoteDate;
                // Equal dates after truncation mean no update.
                this.updateRequired = remoteDate != null ? remoteDate.e0(localDate) : false;
                Log.d(CacheManager.TAG, "[" + this.type + "] Local: " + localDate + ", Remote: " + this.remoteDate + " -> Update Required: " + this.updateRequired);
                return this.updateRequired;
            }
            this.updateRequired = true;
            Log.d(CacheManager.TAG, "[" + this.type + "] Local: NULL, Remote: " + this.remoteDate + " -> Update Required: TRUE");
            return this.updateRequired;
        }

        /**
         * Completion adopts the remote date as the local one and persists it under the type name,
         * which initCacheFiles reads back at startup.
         */
        public final void setUpdateCompleted(boolean updateCompleted) {
            if (updateCompleted) {
                setLocalDate(this.remoteDate);
                q4.s_2 remoteDate = this.remoteDate;
                if (remoteDate != null) {
                    // Persisted with formatter i but parsed at startup with formatter h; both must
                    // produce compatible text.
                    String formatted = remoteDate.h0(s4.b_2.i);
                    Context applicationContext = PoliApp.Companion.getInstance().getApplicationContext();
                    Q3.h_2.e(applicationContext, "getApplicationContext(...)");
                    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
                    Q3.h_2.b(defaultSharedPreferences, "PreferenceManager.getDef\u2026ltSharedPreferences(this)");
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
            Q3.h_2.f(type, "type");
            this.type = type;
        }
    }

    public enum Type {
        Seasons("seasons"),
        Videos("videos"),
        Events("events"),
        Shop("shop");

        private static final J3.a_2 $ENTRIES = d_2.k(values());
        private final String value;

        public static J3.a_2 getEntries() {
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
     * Registers itself as the singleton before loading, because cacheFile reads the instance.
     */
    public CacheManager() {
        instance = this;
        initCacheFiles();
    }

    private final synchronized void initCacheFiles() {
        Context applicationContext = PoliApp.Companion.getInstance().getApplicationContext();
        this.dataDirectory = new File(applicationContext.getFilesDir(), CACHE_CONTENT_DIRECTORY);
        if (!this.dataDirectory.exists()) {
            File dataDirectory = this.dataDirectory;
            if (dataDirectory == null) {
                Q3.h_2.k("dataDirectory");
                throw null;
            }
            dataDirectory.mkdirs();
        }
        // copies valid cache files left in the cache directory
        for (Type type : Type.values()) {
            File legacyFile = new File(applicationContext.getCacheDir(), "resources/" + type.getValue() + ".json");
            File cacheFile = Companion.cacheFile(type);
            if (!cacheFile.exists() && legacyFile.isFile()) {
                try {
                    Charset charset = W3.a_2.a;
                    Q3.h_2.f(charset, "charset");
                    InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(legacyFile), charset);
                    String text;
                    try {
                        text = b_2.z(inputStreamReader);
                    } catch (Throwable th) {
                        h4.l_2.e(inputStreamReader, th);
                        throw th;
                    }
                    inputStreamReader.close();
                    t3.p_2 json = b_2.w(new StringReader(text));
                    if (!(json instanceof t3.n_2) || json.c().c.size() <= 0) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    AtomicFile atomicFile = new AtomicFile(cacheFile);
                    FileOutputStream startWrite = atomicFile.startWrite();
                    try {
                        // Copies the original bytes, not the re-serialised JSON.
                        startWrite.write(c_2.A(legacyFile));
                        atomicFile.finishWrite(startWrite);
                    } catch (Exception e) {
                        atomicFile.failWrite(startWrite);
                        throw e;
                    }
                } catch (Throwable th) {
                    c_2.i(th);
                }
            }
        }
        for (Type type : Type.values()) {
            q4.s_2 localDate;
            try {
                // lets the compiler accept the ParseException handler
                if (false) {
                    throw (ParseException) null;
                }
                String string;
                // A stored date counts only while its file exists, so a deleted file forces an
                // update.
                if (Companion.cacheFile(type).exists()) {
                    Context context = PoliApp.Companion.getInstance().getApplicationContext();
                    Q3.h_2.e(context, "getApplicationContext(...)");
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    Q3.h_2.b(sharedPreferences, "PreferenceManager.getDef\u2026ltSharedPreferences(this)");
                    string = sharedPreferences.getString(type.getValue(), null);
                } else {
                    string = null;
                }
                if (string != null) {
                    s4.b_2 formatter = s4.b_2.h;
                    f2.a_2.B(formatter, "formatter");
                    localDate = (q4.s_2) formatter.b(string, q4.s_2.f_2);
                    Log.d(TAG, "Update Time : " + localDate);
                } else {
                    localDate = null;
                }
            } catch (ParseException e) {
                localDate = null;
            }
            UpdateInfoEntry entry = new UpdateInfoEntry(type);
            entry.setLocalDate(localDate);
            this.updateInfoTable.put(type, entry);
        }
    }

    /**
     * Returns false for a type with no entry, which is every type after deleteAll.
     */
    public final boolean checkUpdate(Type type, q4.s_2 date) {
        UpdateInfoEntry updateInfoEntry;
        Q3.h_2.f(type, "type");
        Q3.h_2.f(date, "date");
        if (this.updateInfoTable.containsKey(type) && (updateInfoEntry = this.updateInfoTable.get(type)) != null) {
            return updateInfoEntry.setServerDate(date);
        }
        return false;
    }

    /**
     * Clearing the table means later checkUpdate calls report no update needed.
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
     * Returns true only when at least one type needed updating and all of those are now complete,
     * so the last finished download reports true.
     */
    public final boolean markUpdated(Type type) {
        Q3.h_2.f(type, "type");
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
