/*
 * Retrofit interface for the backend. Every call sends the client version in a version header.
 * getResource and getVideoPlaybackInfo also send a language header. getResource returns the raw
 * response body for the caller to parse, while the others declare typed results.
 * getVideoPlaybackInfo is a PUT whose map body is converted by the configured converter.
 */
package com.pelmerel.roilab.assets;

import okhttp3.ResponseBody;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface PoliAPI {

    @GET("/api/v1/resource/events")
    Call<List<EventAsset>> getEvents(@Header("version") int version);

    @GET("/api/v2/resource/{resourceType}")
    Call<ResponseBody> getResource(@Header("version") int version, @Header("language") String language, @Path("resourceType") String resourceType);

    @GET("/api/v1/resource/shop")
    Call<List<ProductAsset>> getShop(@Header("version") int version);

    @GET("/api/v2/versions")
    Call<VersionsInfo> getVersions(@Header("version") int version);

    @PUT("/api/v2/video/{videoId}")
    Call<VideoPlaybackInfo> getVideoPlaybackInfo(@Header("version") int version, @Path("videoId") String videoId, @Header("language") String language, @Body HashMap<String, Object> body);
}
