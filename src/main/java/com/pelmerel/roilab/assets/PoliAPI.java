package com.pelmerel.roilab.assets;

import Z3.H_2;

import java.util.HashMap;
import java.util.List;

import w4.c_2;

import y4.a_2;
import y4.f;
import y4.i_2;
import y4.p_2;
import y4.s_2;

public interface PoliAPI {

    @f("/api/v1/resource/events")
    c_2<List<EventAsset>> getEvents(@i_2("version") int version);

    /**
     * {resourceType} is filled from the parameter annotated "resourceType". The two names must
     * match.
     */
    @f("/api/v2/resource/{resourceType}")
    c_2<H_2> getResource(@i_2("version") int version, @i_2("language") String language, @s_2("resourceType") String resourceType);

    @f("/api/v1/resource/shop")
    c_2<List<ProductAsset>> getShop(@i_2("version") int version);

    @f("/api/v2/versions")
    c_2<VersionsInfo> getVersions(@i_2("version") int version);

    /**
     * {videoId} is filled from the parameter annotated "videoId". This call also sends a body map.
     */
    @p_2("/api/v2/video/{videoId}")
    c_2<VideoPlaybackInfo> getVideoPlaybackInfo(@i_2("version") int version, @s_2("videoId") String videoId, @i_2("language") String language, @a_2 HashMap<String, Object> body);
}
