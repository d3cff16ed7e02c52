// Stand-in for the Mux SDK's CustomerVideoData (the SDK is not served): keeps the video data it is given.
package com.mux.stats.sdk.core.model;

/**
 * Each setter stores its value in a private field that nothing in this stub reads back.
 */
public class CustomerVideoData {
    private String videoTitle;
    private String videoId;
    private String videoSeries;
    private Long videoDuration;
    private Boolean videoIsLive;
    private String videoStreamType;
    private String videoCdn;
    private String videoSourceUrl;

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setVideoSeries(String videoSeries) {
        this.videoSeries = videoSeries;
    }

    public void setVideoDuration(Long videoDuration) {
        this.videoDuration = videoDuration;
    }

    public void setVideoIsLive(Boolean videoIsLive) {
        this.videoIsLive = videoIsLive;
    }

    public void setVideoStreamType(String videoStreamType) {
        this.videoStreamType = videoStreamType;
    }

    public void setVideoCdn(String videoCdn) {
        this.videoCdn = videoCdn;
    }

    public void setVideoSourceUrl(String videoSourceUrl) {
        this.videoSourceUrl = videoSourceUrl;
    }
}
