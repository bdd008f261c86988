/*
 * Holds the per-episode inputs for an ad-video request as a plain mutable value object. The
 * constructor takes all eleven values at once, and each field then has its own getter and setter.
 * Nothing is validated or derived, so the getters return exactly what the caller passed, including
 * a null episodeId or negative numbers.
 */
package com.velreren.cupid.model;

/**
 * 广告视频请求参数
 */
public class CupidEpisodeParam {
    /**
     * The int codes for page type, playback scene, definition and play source are opaque here. No
     * range is checked and no mapping to meaning is shown, so callers must supply the values the
     * consumer expects.
     */
    private int            pageType;                //页面类型
    private int    playbackScene;            //播放场景
    /**
     * userType is a short, so a caller passing an int literal to the constructor or to setUserType
     * must cast it, for example (short) 1, because method arguments never narrow implicitly.
     */
    private short  userType;                 //用户类型
    private boolean        isOfflineVideo;    //是否离线
    private boolean        isVipVideo;            //是否vip
    private boolean        isDownloading;            //是否下载中
    private String        episodeId;                //视频Id
    private int         videoStartOffset;        //视频起播位置
    private int videoDefinition;        //清晰度
    private int     playSource;             //播放来源
    /**
     * Stored as a long with no conversion, so its unit is whatever the caller supplies.
     */
    private long        lastVideoTimestamp;        //最后打开时间

    /**
     * Assigns every field in parameter order. Three booleans sit next to each other, as do three
     * ints, so swapped arguments compile without complaint and must be matched to positions
     * carefully.
     */
    public CupidEpisodeParam(int pageType, int playbackScene, short userType, boolean isOfflineVideo, boolean isVipVideo, boolean isDownloading, String episodeId, int videoStartOffset, int videoDefinition, int playSource, long lastVideoTimestamp)
    {
        this.pageType = pageType;
        this.playbackScene = playbackScene;
        this.userType = userType;
        this.isOfflineVideo = isOfflineVideo;
        this.isVipVideo = isVipVideo;
        this.isDownloading = isDownloading;
        this.episodeId = episodeId;
        this.videoStartOffset = videoStartOffset;
        this.videoDefinition = videoDefinition;
        this.playSource = playSource;
        this.lastVideoTimestamp = lastVideoTimestamp;
    }


    public String getEpisodeId() {
        return episodeId;
    }

    public long getLastVideoTimestamp() {
        return lastVideoTimestamp;
    }

    public int getPageType() {
        return pageType;
    }
    public int getPlaySource() {
        return playSource;
    }

    public int getPlaybackScene() {
        return playbackScene;
    }

    public short getUserType() {
        return userType;
    }

    public int getVideoDefinition() {
        return videoDefinition;
    }

    public int getVideoStartOffset() {
        return videoStartOffset;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public boolean isOfflineVideo() {
        return isOfflineVideo;
    }

    public boolean isVipVideo() {
        return isVipVideo;
    }

    public void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    /**
     * The boolean setters keep the field's is prefix, as in setIsDownloading, while the getters
     * are named isDownloading() and so on, so search for both spellings when renaming.
     */
    public void setIsDownloading(boolean isDownloading) {
        this.isDownloading = isDownloading;
    }

    public void setIsOfflineVideo(boolean isOfflineVideo) {
        this.isOfflineVideo = isOfflineVideo;
    }

    public void setIsVipVideo(boolean isVipVideo) {
        this.isVipVideo = isVipVideo;
    }

    public void setLastVideoTimestamp(long lastVideoTimestamp) {
        this.lastVideoTimestamp = lastVideoTimestamp;
    }

    public void setPageType(int pageType) {
        this.pageType = pageType;
    }
    public void setPlaySource(int playSource) {
        this.playSource = playSource;
    }
    public void setPlaybackScene(int playbackScene) {
        this.playbackScene = playbackScene;
    }

    public void setUserType(short userType) {
        this.userType = userType;
    }

    public void setVideoDefinition(int videoDefinition) {
        this.videoDefinition = videoDefinition;
    }

    public void setVideoStartOffset(int videoStartOffset) {
        this.videoStartOffset = videoStartOffset;
    }

}
