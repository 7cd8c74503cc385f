/*
 * Holds at most one play list in the static field info: an ordered list of downloaded video keys
 * for one season and language, plus a current video. make builds it from Seasons, refresh reloads
 * it for the same season, and clear drops it. getNextVideo and getPrevVideo step through the list
 * from the current key. The list survives activity recreation by being stored in a Bundle as JSON
 * and read back. make, refresh and clear show a long toast with a localized message when they
 * change a list.
 */
package com.pelmerel.roilab.assets;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.pelmerel.robocarpoli.PoliApp;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import com.google.gson.Gson;

public final class PlayList {
    /**
     * Bundle key for the JSON form of the list; it equals the literal used by saveToBundle and
     * restoreFromBundle.
     */
    private static final String bundleKey = "playlist";
    /**
     * The current play list, or null when there is none. Every Companion method reads it, and make
     * and restoreFromBundle replace it wholesale.
     */
    private static Companion.Info info;
    public static final Companion Companion = new Companion();

    /**
     * Static forwards to Companion for Java callers; getNextVideo and getPrevVideo have no forward
     * and are reached through Companion.
     */
    public static String getCurrentVideo() {
        return Companion.getCurrentVideo();
    }

    public static int make(String seasonKey, String language) {
        return Companion.make(seasonKey, language);
    }

    public static boolean isPlaying() {
        return Companion.isPlaying();
    }

    public static boolean exists(String videoKey) {
        return Companion.exists(videoKey);
    }

    public static void setCurrentVideo(String video) {
        Companion.setCurrentVideo(video);
    }

    public static void refresh(String seasonKey) {
        Companion.refresh(seasonKey);
    }

    public static void clear() {
        Companion.clear();
    }

    public static void saveToBundle(Bundle outState) {
        Companion.saveToBundle(outState);
    }

    public static void restoreFromBundle(Bundle bundle) {
        Companion.restoreFromBundle(bundle);
    }

    public static final class Companion {


        public final String getCurrentVideo() {
            if (info != null) {
                Info info2 = info;
                return info2.getCurrentVideo();
            }
            return null;
        }

        // 동영상목록 중 현재동영상의 다음 항목 반환.
        public final String getNextVideo() {

            if (info != null) {
                Info info2 = info;
                String currentVideo = info2.getCurrentVideo();

                if (currentVideo != null) {

                    String current = currentVideo;
                    int findIndexOfFirst = info2.getVideos().indexOf(current);

                    // Returns null when the current video is the last one or not in the list. With
                    // videos [a, b, c], current b gives c and current c gives null. indexOf
                    // matches the first occurrence of a key.
                    if (findIndexOfFirst >= 0 && findIndexOfFirst < info2.getVideos().size() - 1)
                        return info2.getVideos().get(findIndexOfFirst + 1);
                }
            }

            return null;
        }

        // 인덱스 검색.
        public final String getPrevVideo() {
            if (info != null) {
                Info info2 = info;
                String currentVideo = info2.getCurrentVideo();
                if (currentVideo != null) {

                    int indexOfFirst = info2.getVideos().indexOf(currentVideo);

                    // Index 0 has no predecessor, so the first video gives null. With [a, b, c]
                    // and current b, the result is a.
                    if (indexOfFirst > 0 && indexOfFirst < info2.getVideos().size())
                        return info2.getVideos().get(indexOfFirst - 1);
                }

            }
            return null;
        }


        public final void setCurrentVideo(String video) {
            if (info != null) {
                Info info2 = info;

                // A key outside the list is ignored, leaving the current video unchanged.
                if (info2.getVideos().contains(video)) {

                    if (info != null) {
                        Info info3 = info;
                        info3.setCurrentVideo(video);
                    }
                }
            }
        }

        /**
         * True only when a list exists and holds at least one video.
         */
        public final boolean isPlaying() {
            int size;

            if (info != null) {
                Info info2 = info;

                if ((info2 != null ? info2.getVideos() : null) != null) {
                    Info info3 = info;

                    List<String> videos;

                    if (info3 != null){
                        videos = info3.getVideos();
                        size = videos.size();

                    } else size = 0;

                    return size > 0;

                }
            }

            return false;
        }

        public final boolean exists(String videoKey) {
            boolean found = false;

            // With no list, every key reports false.
            if (info != null) {
                Info info2 = info;

                List<String> videos = info2.getVideos();

                found = videos.contains(videoKey);

            }
            return found;
        }

        // 시즌의 다운로드된 동영상으로 재생목록 생성.
        public final int make(String seasonKey, String language) {
            int size;

            // The list is cleared first, so a season with no downloads drops any old list and make
            // returns 0.
            info = null;
            // The result is copied into a new ArrayList, so the play list owns a mutable list that
            // refresh can clear and refill.
            ArrayList downloaded = new ArrayList(Seasons.Companion.getDownloaded(seasonKey, language));

            if (downloaded.size() > 0) {
                Info playList = new Info();

                playList.setLanguage(language);

                playList.setVideos(downloaded);
                playList.setSeasonKey(seasonKey);
                // Playback starts at the first downloaded video.
                playList.setCurrentVideo(playList.getVideos().get(0));

                info = playList;
                // The download count fills the localized template; Arrays.copyOf of a one-element
                // array just passes that single argument. Passing 1 to makeText means
                // Toast.LENGTH_LONG.
                String format = String.format(I18N.Companion.getStrings().get("binge_watching_started"), Arrays.copyOf(new Object[]{Integer.valueOf(downloaded.size())}, 1));
                Context applicationContext = PoliApp.Companion.getInstance().getApplicationContext();
                Toast.makeText(applicationContext, format, 1).show();
            }

            Info useList = info;

            if (useList != null) {
                List<String> videos = useList.getVideos();
                size = videos.size();

            } else size = 0;

            // This equals the download count when a list was built, and 0 otherwise.
            return size;

        }

        /**
         * Replaces the videos with the season's current downloads only when the stored list
         * belongs to seasonKey, has both a season and a language, and the new downloads still
         * contain the current video. In every other case nothing changes, so the current video
         * never falls outside the list. Intrinsics.areEqual compares null safely.
         */
        public final void refresh(String seasonKey) {
            ArrayList arrayList;

            //목록 여부 체크.
            if (info != null) {

                Info info2 = info;
                java.lang.String currentSeasonKey = info2.getSeasonKey();
                // 같은 시즌의 목록이면...
                if (Intrinsics.areEqual(currentSeasonKey, seasonKey)) {
                    //목록검증
                    if (info2.getSeasonKey() != null && info2.getLanguage() != null) {

                        java.lang.String infoSeasonKey = info2.getSeasonKey();

                        java.lang.String infoLanguage = info2.getLanguage();

                        arrayList = new ArrayList(Seasons.Companion.getDownloaded(infoSeasonKey, infoLanguage));

                        // 새 목록에 현재 동영상이 있는지 체크.
                        if (arrayList.contains(getCurrentVideo())) {

                            // 목록 갱신.
                            info2.getVideos().clear();
                            // The same list object is cleared and refilled in place rather than
                            // replaced.
                            Iterator it = arrayList.iterator();
                            while (it.hasNext()) {
                                java.lang.String video = (java.lang.String) it.next();
                                info2.getVideos().add(video);
                            }

                            // The toast reports the new count.
                            int size = arrayList.size();
                            String format = String.format(I18N.Companion.getStrings().get("binge_watching_updated"), Arrays.copyOf(new Object[]{Integer.valueOf(size)}, 1));
                            Context applicationContext = PoliApp.Companion.getInstance().getApplicationContext();
                            Toast.makeText(applicationContext, format, 1).show();
                        }
                    }
                }
            }
        }


        public final void clear() {

            // The toast appears only when a non-empty list is actually ended; clearing with no
            // list is silent.
            if (isPlaying()) {
                String message = I18N.Companion.getStrings().get("binge_watching_ended");
                Context applicationContext = PoliApp.Companion.getInstance().getApplicationContext();
                Toast.makeText(applicationContext, message, 1).show();
            }
            info = null;
        }


        public final void saveToBundle(Bundle outState) {
            // Nothing is written when there is no list.
            if (info != null) {

                // Plain Gson is enough because Info holds only strings and a string list. Gson
                // uses the field names as JSON keys, so renaming Info's fields breaks restoring
                // lists saved earlier.
                Gson gson = new Gson();
                Info info2 = info;
                String json = gson.toJson(info2);
                outState.putString("playlist", json);
            }
        }


        public final void restoreFromBundle(Bundle bundle) {

            if (bundle != null) {
                Gson gson = new Gson();

                // getString returns null when the key is absent, and Gson returns null for null
                // input. A bundle without a saved list therefore sets info to null rather than
                // keeping an earlier one.
                String string = bundle.getString("playlist");

                // The anonymous subclass captures Info as the target type for fromJson.
                Type type = new TypeToken<Info>() {
                }.getType();

                Info as = gson.fromJson(string, type);
                info = as;
            }
        }

        private Companion() {
        }

        /**
         * The state that is saved and restored as JSON. videos starts as an empty list, while the
         * three strings start as null until make or Gson fills them.
         */
        public static final class Info {
            private String currentVideo;
            private String language;
            private String seasonKey;
            private List<String> videos;

            public Info() {
                // 빈 목록으로 초기화.
                this.videos = new ArrayList();
            }

            public final String getCurrentVideo() {
                return this.currentVideo;
            }

            public final String getLanguage() {
                return this.language;
            }

            public final String getSeasonKey() {
                return this.seasonKey;
            }

            public final List<String> getVideos() {
                return this.videos;
            }


            public final void setCurrentVideo(String currentVideo) {
                this.currentVideo = currentVideo;
            }


            public final void setLanguage(String language) {
                this.language = language;
            }


            public final void setSeasonKey(String seasonKey) {
                this.seasonKey = seasonKey;
            }

            public final void setVideos(List<String> list) {
                this.videos = list;
            }
        }
    }
}
