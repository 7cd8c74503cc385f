package com.pelmerel.roilab.assets

import Z3.E_2
import Z3.q_2
import Z3.s_2
import Z3.t_2
import Z3.x_2
import Z3.y_2
import a4.b_2
import android.util.Log
import com.pelmerel.robocarpoli.BillingManager
import com.pelmerel.robocarpoli.CacheManager
import com.pelmerel.robocarpoli.PoliApp
import w4.O_2
import w4.Q_2
import w4.c_2
import w4.f
import x4.a_2
import java.util.concurrent.TimeUnit

/**
 * The base URL must end with '/', otherwise construction throws IllegalArgumentException.
 */
class NetworkService @JvmOverloads constructor(baseUrl: String = "https://api.example") {
    private val httpClient:y_2
    private val builder:Q_2


    companion object {
        private const val TAG = "NetworkService"
        var versionsInfo:VersionsInfo? = null
    }

    init {
        val builder = x_2()
        builder.c.add(UserAgentInterceptor())
        // Timeouts applied to every request this service sends: one minute, thirty seconds and
        // fifteen seconds.
        builder.s = b_2.b(1L, TimeUnit.MINUTES)
        builder.t = b_2.b(30L, TimeUnit.SECONDS)
        builder.u = b_2.b(15L, TimeUnit.SECONDS)
        this.httpClient = y_2(builder)

        val urlBuilder = q_2()
        urlBuilder.d(null, baseUrl)
        val url = urlBuilder.b()
        val pathSegments = url.g
        // The base URL has to end with an empty path segment, i.e. a trailing '/'
        if ("" != pathSegments[pathSegments.size - 1]) {
            throw IllegalArgumentException("baseUrl must end in /: $url")
        }
        // Construction fails with NullPointerException when no Gson instance is available, so
        // every service built here has a converter.
        val gson = GsonUtil.create() ?: throw NullPointerException("gson == null")
        this.builder = Q_2()
        this.builder.c = url
        // Responses are turned into typed objects by the Gson converter added here.
        this.builder.d.add(a_2(gson))
    }

    /**
     * A successful response with an empty body changes nothing, and no error is posted for it.
     */
    private fun fetchEvents(serviceAPI:PoliAPI) {
        serviceAPI.getEvents(PoliApp.versionCode).e(object:f<List<EventAsset>> {
            override fun onResponse(call: c_2<List<EventAsset>>, r: O_2<List<EventAsset>>) {
                if (r.a.d()) {
                    val eventsInfo: List<EventAsset>? = r.b
                    eventsInfo?.let {
                        Events.instance.load(it)
                    }
                }
                else {
                    NotificationCenter.instance.post(NotificationCenter.Name.Error, AppError(r.a.f))
                }
            }

            override fun onFailure(call: c_2<List<EventAsset>>, t: Throwable) {
                NotificationCenter.instance.post(NotificationCenter.Name.Error, AppError(AppError.Type.Common, t.message))
            }
        })
    }

    private fun fetchShopInfo(serviceAPI:PoliAPI) {
        serviceAPI.getShop(PoliApp.versionCode).e(object:f<List<ProductAsset>> {
            override fun onResponse(call: c_2<List<ProductAsset>>, r: O_2<List<ProductAsset>>) {
                // The shop is set to UPDATING on every response, even a failed one, before the
                // outcome is known.
                Shop.state = AssetState.UPDATING
                if (r.a.d()) {
                    r.b?.let {
                        Log.d(TAG, "Shop Info Updated - $it")
                        Shop.instance.load(it)
                        // Billing starts only after the product list has been loaded, so it sees
                        // the current products.
                        BillingManager.instance.initBilling()
                    }
                }
                else {
                    Shop.state = AssetState.FAILED
                    NotificationCenter.instance.post(NotificationCenter.Name.Error, AppError(r.a.f))
                }
            }

            override fun onFailure(call: c_2<List<ProductAsset>>, t: Throwable) {
                Shop.state = AssetState.FAILED
                Log.d(TAG, "Fetch Shop Info Failed - " + t.localizedMessage)
                NotificationCenter.instance.post(NotificationCenter.Name.Error, AppError(AppError.Type.Common, t.message))
            }
        })
    }

    /**
     * Stores the versions info, refreshes seasons, videos and strings that are out of date, then
     * posts VersionsUpdated.
     */
    private fun getVersionsInfo(serviceAPI:PoliAPI) {
        serviceAPI.getVersions(PoliApp.versionCode).e(object:f<VersionsInfo> {
            override fun onResponse(call: c_2<VersionsInfo>, r: O_2<VersionsInfo>) {
                if (r.a.d()) {
                    val versionsInfo = r.b
                    versionsInfo?.let {
                       // Stored in the companion object, so the last result is shared by every
                       // NetworkService instance.
                       NetworkService.versionsInfo = it

                        if (CacheManager.instance.checkUpdate(CacheManager.Type.Seasons, it.seasons)) {
                            serviceAPI.getResource(PoliApp.versionCode, I18N.languageCode, "seasons").e(CacheManager.DownloadCallback(CacheManager.Type.Seasons) {
                                Seasons.refresh()
                            })
                        }

                        if (CacheManager.instance.checkUpdate(CacheManager.Type.Videos, it.videos)) {
                            serviceAPI.getResource(PoliApp.versionCode, I18N.languageCode, "videos").e(CacheManager.DownloadCallback(CacheManager.Type.Videos) {
                                Videos.refresh()
                            })
                        }

                        // Server info must be set before updateRequired and refreshRequired are
                        // read, because both are checked right after it.
                        I18N.serverInfo = I18N.ServerInfo(it.videoLanguages, it.appLanguages, it.strings)
                        if (I18N.updateRequired) {
                            Log.d(TAG, "String Table Download Request")
                            // The language code is captured when the request is made, so the
                            // downloaded table is marked against that language.
                            serviceAPI.getResource(PoliApp.versionCode, I18N.languageCode, "strings").e(I18N.DownloadCallback(I18N.languageCode) {
                                Log.d(TAG, "String Table Downloaded - " + I18N.languageCode)
                                I18N.markUpdated(I18N.languageCode)
                                I18N.refresh()
                            })
                        }
                        else if (I18N.refreshRequired) {
                            I18N.refresh()
                        }

                        // Posted after the downloads are started, not after they finish, so
                        // listeners may still see old data.
                        NotificationCenter.instance.post(NotificationCenter.Name.VersionsUpdated, null)
                    }
                }
                else {
                    // Status 406 means the server rejects this app version and is reported as
                    // UpdateRequired, not as a plain HTTP error.
                    if (r.a.f == 406) {
                        NotificationCenter.instance.post(NotificationCenter.Name.Error, AppError(AppError.Type.UpdateRequired, null))
                    }
                    else {
                        NotificationCenter.instance.post(NotificationCenter.Name.Error, AppError(r.a.f))
                    }
                }
            }

            override fun onFailure(call: c_2<VersionsInfo>, t: Throwable) {
                NotificationCenter.instance.post(NotificationCenter.Name.Error, AppError(AppError.Type.Common, t.message))
            }
        })
    }

    /**
     * Does nothing when there is no network. Otherwise it starts three requests in parallel, in no
     * fixed order of completion.
     */
    fun update() {
        if (!PoliApp.hasNetwork()) {
            Log.d(TAG, "Network is Not Available.")
            return
        }

        // Each call attaches the shared client again before building the API, so every request
        // uses the same interceptor and timeouts.
        builder.b = httpClient
        val serviceAPI = builder.a().m() as PoliAPI

        getVersionsInfo(serviceAPI)
        fetchEvents(serviceAPI)
        fetchShopInfo(serviceAPI)
    }

    class UserAgentInterceptor : t_2 {
        override fun intercept(chain: s_2): E_2 {
            // Relies on the chain being e4.f, so that the current request can be read and sent on.
            val realChain = chain as e4.f
            val requestBuilder = realChain.f.n()
            // Replaces any User-Agent header on every outgoing request.
            requestBuilder.o("User-Agent", PoliApp.getUserAgent())

            return realChain.b(requestBuilder.k())
        }
    }

    fun updateShopInfo() {
        builder.b = httpClient
        val serviceAPI = builder.a().m() as PoliAPI
        fetchShopInfo(serviceAPI)
    }

    fun downloadStringTable() {
        builder.b = httpClient
        val serviceAPI = builder.a().m() as PoliAPI
        serviceAPI.getResource(PoliApp.versionCode, I18N.languageCode, "strings").e(I18N.DownloadCallback(I18N.languageCode) {
            I18N.markUpdated(I18N.languageCode)
            I18N.refresh()
        })
    }

    interface PlaybackInfoDelegate {
        fun onPlaybackInfoReceived(videoId:String, language:String, playbackInfo: VideoPlaybackInfo)
        fun onPlaybackInfoError(error:AppError)
    }

    /**
     * Every error path calls the delegate exactly once, including the early checks before any
     * request is sent.
     */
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

        val receiptInfo = Purchased.findReceipt(seasonKey)
        builder.b = httpClient
        val serviceAPI = builder.a().m() as PoliAPI

        val headerOptions = HashMap<String, Any>()

        // The receipt is sent only for videos marked as purchased. A missing receipt just leaves
        // the header map empty.
        if (video.purchaseInfo == Video.PurchaseInfo.PURCHASED) {
            receiptInfo?.let {
                headerOptions["payload"] = receiptInfo
            }
        }

        val call = serviceAPI.getVideoPlaybackInfo(PoliApp.versionCode, videoId, language, headerOptions)

        call.e(object:f<VideoPlaybackInfo> {
            override fun onResponse(call: c_2<VideoPlaybackInfo>, r: O_2<VideoPlaybackInfo>) {
                if (r.a.d()) {
                    r.b?.let {
                        // A reply for a different video, or one with a blank or missing URL, is
                        // reported as a Common error.
                        if (it.videoId == videoId) {
                            it.url?.let { url ->
                                if (url.isNotBlank()) {
                                    playbackInfoDelegate.onPlaybackInfoReceived(videoId, language, it)
                                    return
                                }
                            }
                        }
                    }

                    playbackInfoDelegate.onPlaybackInfoError(AppError(AppError.Type.Common))
                }
                else {
                    playbackInfoDelegate.onPlaybackInfoError(AppError(r.a.f))
                }
            }

            override fun onFailure(call: c_2<VideoPlaybackInfo>, t: Throwable) {
                playbackInfoDelegate.onPlaybackInfoError(AppError(AppError.Type.Common, t.message))
            }
        })
    }

    /**
     * Checks a purchase by asking for playback info of a paid video in that product, using the
     * given token as the receipt.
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

        // Uses the current app language if that video has HLS for it, and otherwise the first key;
        // the filter above ensures hls is not empty.
        val language = video.hls.keys.firstOrNull { it == I18N.languageCode} ?: video.hls.keys.first()

        builder.b = httpClient
        val serviceAPI = builder.a().m() as PoliAPI

        val headerOptions = hashMapOf<String, Any>("payload" to ReceiptData(productId, token))

        serviceAPI.getVideoPlaybackInfo(PoliApp.versionCode, video.id, language, headerOptions).e(object:f<VideoPlaybackInfo> {
            override fun onResponse(call: c_2<VideoPlaybackInfo>, r: O_2<VideoPlaybackInfo>) {
                val videoPlaybackInfo = r.b
                val url = videoPlaybackInfo?.url
                val signature = videoPlaybackInfo?.signature
                // The purchase counts as valid only with a 2xx reply for the same video that has a
                // non-blank URL and a non-blank signature.
                val valid = r.a.d() &&
                        videoPlaybackInfo != null &&
                        videoPlaybackInfo.videoId == video.id &&
                        url?.isNotBlank() == true &&
                        signature?.isNotBlank() == true
                done(valid)
            }

            override fun onFailure(call: c_2<VideoPlaybackInfo>, t: Throwable) {
                done(false)
            }
        })

    }
}
