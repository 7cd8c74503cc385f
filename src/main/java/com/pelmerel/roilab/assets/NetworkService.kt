/*
 * Fetches app assets and playback data over HTTP and routes each result into shared singletons or
 * back to the caller. One OkHttp client carries a User-Agent interceptor and fixed timeouts. Each
 * public entry point attaches that client to a shared Retrofit builder, builds a PoliAPI and
 * enqueues requests whose callbacks run on the main thread. update() starts the versions, events
 * and shop requests together, and the versions response decides which seasons, videos and strings
 * resources are downloaded. Errors go to NotificationCenter, or to the caller's delegate or
 * callback for playback and product checks.
 */
package com.pelmerel.roilab.assets

import okhttp3.Response
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pelmerel.robocarpoli.BillingManager
import com.pelmerel.robocarpoli.CacheManager
import com.pelmerel.robocarpoli.PoliApp
import retrofit2.Response as O_2
import retrofit2.Retrofit
import retrofit2.Call as c_2
import retrofit2.Callback
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Construction throws IllegalArgumentException unless the base URL's last path segment is empty.
 */
class NetworkService @JvmOverloads constructor(baseUrl: String = "https://api.example") {
    /**
     * Shared by every request; each entry point attaches it to the builder before building the
     * API.
     */
    private val httpClient:OkHttpClient
    /**
     * Reused across calls; every build() makes a new Retrofit instance from the same
     * configuration.
     */
    private val builder:Retrofit.Builder


    companion object {
        private const val TAG = "NetworkService"
        /**
         * Companion state, so it is shared by all instances; null until getVersionsInfo gets a
         * successful non-null body.
         */
        var versionsInfo:VersionsInfo? = null

        // Completion steps of the string table, seasons and videos downloads, for Java callers.
        @JvmStatic
        fun refreshStringTable(): Any {
            // Marks the language first and refreshes second, the same order the strings download
            // callbacks use.
            I18N.markUpdated(I18N.languageCode)
            I18N.refresh()
            // Unit is returned as Any, so callers receive no meaningful value.
            return Unit
        }

        @JvmStatic
        fun refreshSeasons(): Any {
            Seasons.refresh()
            return Unit
        }

        @JvmStatic
        fun refreshVideos(): Any {
            Videos.refresh()
            return Unit
        }

        @JvmStatic
        fun logAndRefreshStringTable(): Any {
            // Logs before delegating, matching the logging in getVersionsInfo's strings callback.
            Log.d(TAG, "String Table Downloaded - " + I18N.languageCode)
            return refreshStringTable()
        }
    }

    init {
        val builder = OkHttpClient.Builder()
        builder.addInterceptor(UserAgentInterceptor())
        // Connect may take up to one minute, reads 30 seconds and writes 15 seconds.
        builder.connectTimeout(1L, TimeUnit.MINUTES)
        builder.readTimeout(30L, TimeUnit.SECONDS)
        builder.writeTimeout(15L, TimeUnit.SECONDS)
        this.httpClient = builder.build()

        // HttpUrl.get throws IllegalArgumentException for a string that is not a well-formed http
        // or https URL.
        val url = HttpUrl.get(baseUrl)
        val pathSegments = url.pathSegments()
        // The base URL has to end with an empty path segment, i.e. a trailing '/'
        if ("" != pathSegments[pathSegments.size - 1]) {
            throw IllegalArgumentException("baseUrl must end in /: $url")
        }
        // A null Gson from GsonUtil fails construction here instead of failing later inside the
        // converter.
        val gson = GsonUtil.create() ?: throw NullPointerException("gson == null")
        this.builder = Retrofit.Builder()
        this.builder.baseUrl(url)
        // Callbacks run on the main thread, as Retrofit does by itself only where it detects Android.
        this.builder.callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        this.builder.addConverterFactory(GsonConverterFactory.create(gson))
    }

    /**
     * A successful response with a null body is ignored, a non-2xx response posts an error
     * carrying its status code, and a transport failure posts a Common error with the exception
     * message.
     */
    private fun fetchEvents(serviceAPI:PoliAPI) {
        serviceAPI.getEvents(PoliApp.versionCode).enqueue(object:Callback<List<EventAsset>> {
            override fun onResponse(call: c_2<List<EventAsset>>, r: O_2<List<EventAsset>>) {
                if (r.isSuccessful) {
                    val eventsInfo: List<EventAsset>? = r.body()
                    eventsInfo?.let {
                        Events.instance.load(it)
                    }
                }
                else {
                    NotificationCenter.instance.post(NotificationCenter.Name.Error, AppError(r.code()))
                }
            }

            override fun onFailure(call: c_2<List<EventAsset>>, t: Throwable) {
                NotificationCenter.instance.post(NotificationCenter.Name.Error, AppError(AppError.Type.Common, t.message))
            }
        })
    }

    private fun fetchShopInfo(serviceAPI:PoliAPI) {
        serviceAPI.getShop(PoliApp.versionCode).enqueue(object:Callback<List<ProductAsset>> {
            override fun onResponse(call: c_2<List<ProductAsset>>, r: O_2<List<ProductAsset>>) {
                // Set as soon as any response arrives. A non-2xx code moves it on to FAILED, while
                // a success with a null body leaves it UPDATING.
                Shop.state = AssetState.UPDATING
                if (r.isSuccessful) {
                    r.body()?.let {
                        Log.d(TAG, "Shop Info Updated - $it")
                        Shop.instance.load(it)
                        // Billing is initialised only after the product list has been loaded.
                        BillingManager.instance.initBilling()
                    }
                }
                else {
                    Shop.state = AssetState.FAILED
                    NotificationCenter.instance.post(NotificationCenter.Name.Error, AppError(r.code()))
                }
            }

            override fun onFailure(call: c_2<List<ProductAsset>>, t: Throwable) {
                Shop.state = AssetState.FAILED
                Log.d(TAG, "Fetch Shop Info Failed - " + t.localizedMessage)
                NotificationCenter.instance.post(NotificationCenter.Name.Error, AppError(AppError.Type.Common, t.message))
            }
        })
    }

    private fun getVersionsInfo(serviceAPI:PoliAPI) {
        serviceAPI.getVersions(PoliApp.versionCode).enqueue(object:Callback<VersionsInfo> {
            override fun onResponse(call: c_2<VersionsInfo>, r: O_2<VersionsInfo>) {
                if (r.isSuccessful) {
                    val versionsInfo = r.body()
                    versionsInfo?.let {
                       // Stored before the downloads are enqueued and before VersionsUpdated is
                       // posted.
                       NetworkService.versionsInfo = it

                        // The seasons resource is requested only when checkUpdate returns true for
                        // the server's seasons value. It is requested in the current I18N
                        // language, and Seasons is refreshed after the download completes.
                        if (CacheManager.instance.checkUpdate(CacheManager.Type.Seasons, it.seasons)) {
                            serviceAPI.getResource(PoliApp.versionCode, I18N.languageCode, "seasons").enqueue(CacheManager.DownloadCallback(CacheManager.Type.Seasons) {
                                Seasons.refresh()
                            })
                        }

                        if (CacheManager.instance.checkUpdate(CacheManager.Type.Videos, it.videos)) {
                            serviceAPI.getResource(PoliApp.versionCode, I18N.languageCode, "videos").enqueue(CacheManager.DownloadCallback(CacheManager.Type.Videos) {
                                Videos.refresh()
                            })
                        }

                        // Set ahead of the updateRequired and refreshRequired checks that follow.
                        I18N.setServerInfo(I18N.ServerInfo(it.videoLanguages, it.appLanguages, it.strings))
                        if (I18N.updateRequired) {
                            Log.d(TAG, "String Table Download Request")
                            // Captured once so the callback marks the same language it requested,
                            // even if I18N.languageCode changes before the download finishes.
                            val language = I18N.languageCode
                            serviceAPI.getResource(PoliApp.versionCode, language, "strings").enqueue(I18N.DownloadCallback(language) {
                                Log.d(TAG, "String Table Downloaded - " + language)
                                I18N.markUpdated(language)
                                I18N.refresh()
                            })
                        }
                        else if (I18N.refreshRequired) {
                            // Only a refresh is needed here, with no download.
                            I18N.refresh()
                        }

                        // Posted right after the downloads are enqueued, so listeners can receive
                        // it before those downloads finish.
                        NotificationCenter.instance.post(NotificationCenter.Name.VersionsUpdated, null)
                    }
                }
                else {
                    // 406 is reported as UpdateRequired, and any other non-2xx code as
                    // AppError(code).
                    if (r.code() == 406) {
                        NotificationCenter.instance.post(NotificationCenter.Name.Error, AppError(AppError.Type.UpdateRequired, null))
                    }
                    else {
                        NotificationCenter.instance.post(NotificationCenter.Name.Error, AppError(r.code()))
                    }
                }
            }

            override fun onFailure(call: c_2<VersionsInfo>, t: Throwable) {
                NotificationCenter.instance.post(NotificationCenter.Name.Error, AppError(AppError.Type.Common, t.message))
            }
        })
    }

    fun update() {
        // Without a network the method returns without posting any error.
        if (!PoliApp.hasNetwork()) {
            Log.d(TAG, "Network is Not Available.")
            return
        }

        builder.client(httpClient)
        val serviceAPI = builder.build().create(PoliAPI::class.java)

        // The three requests run concurrently, so their callbacks can arrive in any order.
        getVersionsInfo(serviceAPI)
        fetchEvents(serviceAPI)
        fetchShopInfo(serviceAPI)
    }

    class UserAgentInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val requestBuilder = chain.request().newBuilder()
            // header() replaces any existing User-Agent value on every request.
            requestBuilder.header("User-Agent", PoliApp.userAgent)

            return chain.proceed(requestBuilder.build())
        }
    }

    /**
     * No network check is made here, so without a connection the request reaches onFailure and the
     * Shop state becomes FAILED.
     */
    fun updateShopInfo() {
        builder.client(httpClient)
        val serviceAPI = builder.build().create(PoliAPI::class.java)
        fetchShopInfo(serviceAPI)
    }

    /**
     * Downloads the strings table for the current language whether or not I18N reports that an
     * update is required.
     */
    fun downloadStringTable() {
        builder.client(httpClient)
        val serviceAPI = builder.build().create(PoliAPI::class.java)
        val language = I18N.languageCode
        serviceAPI.getResource(PoliApp.versionCode, language, "strings").enqueue(I18N.DownloadCallback(language) {
            I18N.markUpdated(language)
            I18N.refresh()
        })
    }

    /**
     * Each getVideoPlaybackInfo call ends in exactly one of these methods. The early checks call
     * them synchronously on the caller's thread, and response callbacks call them on the main
     * thread.
     */
    interface PlaybackInfoDelegate {
        fun onPlaybackInfoReceived(videoId:String, language:String, playbackInfo: VideoPlaybackInfo)
        fun onPlaybackInfoError(error:AppError)
    }

    fun getVideoPlaybackInfo(videoId:String, language:String, playbackInfoDelegate: PlaybackInfoDelegate) {
        if (!PoliApp.hasNetwork()) {
            playbackInfoDelegate.onPlaybackInfoError(AppError(AppError.Type.NetworkNotAvailable))
            return
        }

        val video = Videos.instance[videoId]
        if (video == null) {
            playbackInfoDelegate.onPlaybackInfoError(AppError(AppError.Type.NotFound))
            return
        }

        val seasonKey = Videos.instance[videoId]?.seasonKey
        Log.d(TAG, seasonKey ?: "NULL")

        if (seasonKey == null) {
            playbackInfoDelegate.onPlaybackInfoError(AppError(AppError.Type.NotFound))
            return
        }

        // A receipt is sent only if the video is marked PURCHASED and a receipt exists for its
        // season key.
        val receiptInfo = Purchased.findReceipt(seasonKey)
        builder.client(httpClient)
        val serviceAPI = builder.build().create(PoliAPI::class.java)

        val headerOptions = HashMap<String, Any>()

        if (video.purchaseInfo == Video.PurchaseInfo.PURCHASED) {
            receiptInfo?.let {
                headerOptions["payload"] = receiptInfo
            }
        }

        // headerOptions is passed to PoliAPI, which holds either an empty map or one containing
        // "payload".
        val call = serviceAPI.getVideoPlaybackInfo(PoliApp.versionCode, videoId, language, headerOptions)

        call.enqueue(object:Callback<VideoPlaybackInfo> {
            override fun onResponse(call: c_2<VideoPlaybackInfo>, r: O_2<VideoPlaybackInfo>) {
                if (r.isSuccessful) {
                    r.body()?.let {
                        // The body is accepted only if its videoId matches the request and its url
                        // is non-blank. For example, a 200 with a blank url falls through to a
                        // Common error.
                        if (it.videoId == videoId) {
                            it.url?.let { url ->
                                if (url.isNotBlank()) {
                                    playbackInfoDelegate.onPlaybackInfoReceived(videoId, language, it)
                                    // Returns from onResponse so that the Common error below is
                                    // skipped.
                                    return
                                }
                            }
                        }
                    }

                    playbackInfoDelegate.onPlaybackInfoError(AppError(AppError.Type.Common))
                }
                else {
                    playbackInfoDelegate.onPlaybackInfoError(AppError(r.code()))
                }
            }

            override fun onFailure(call: c_2<VideoPlaybackInfo>, t: Throwable) {
                playbackInfoDelegate.onPlaybackInfoError(AppError(AppError.Type.Common, t.message))
            }
        })
    }

    /**
     * Reports true only when a playback request authorised with the given token returns success, a
     * matching video id, and a non-blank url and signature. An unknown product or no paid HLS
     * video gives false synchronously, without any request.
     */
    fun verifyProduct(productId:String, token:String, done: (Boolean) -> Unit) {
        val product = Shop.instance[productId] ?: run {
            done(false)
            return
        }

        // First paid video of the product's seasons that has at least one HLS stream
        val video = product.seasons.asSequence().flatMap { Videos.instance.getVideos(it).asSequence() }.map{ Videos.instance.get(it)}.filterNotNull().firstOrNull { !it.isFreeProduct && it.hls.isNotEmpty() }
        if (video == null) {
            done(false)
            return
        }

        // Uses the current language if the video has HLS for it, otherwise the first key. For
        // example, keys {"en", "ko"} with languageCode "fr" give "en". first() cannot throw here
        // because the filter above required a non-empty hls map.
        val language = video.hls.keys.firstOrNull { it == I18N.languageCode} ?: video.hls.keys.first()

        builder.client(httpClient)
        val serviceAPI = builder.build().create(PoliAPI::class.java)

        // The receipt is built from the given product id and token, not looked up from stored
        // purchases.
        val headerOptions = hashMapOf<String, Any>("payload" to ReceiptData(productId, token))

        serviceAPI.getVideoPlaybackInfo(PoliApp.versionCode, video.id, language, headerOptions).enqueue(object:Callback<VideoPlaybackInfo> {
            override fun onResponse(call: c_2<VideoPlaybackInfo>, r: O_2<VideoPlaybackInfo>) {
                val videoPlaybackInfo = r.body()
                val url = videoPlaybackInfo?.url
                val signature = videoPlaybackInfo?.signature
                val valid = r.isSuccessful &&
                        videoPlaybackInfo != null &&
                        videoPlaybackInfo.videoId == video.id &&
                        url?.isNotBlank() == true &&
                        signature?.isNotBlank() == true
                done(valid)
            }

            override fun onFailure(call: c_2<VideoPlaybackInfo>, t: Throwable) {
                // A transport failure counts as an invalid product.
                done(false)
            }
        })

    }
}
