/*
 * Serializable record of one downloadable link: its URL, file extension, resolution text such as
 * "720p" in the tests, and the Video it belongs to, which FullVideoDialog hands to its listener
 * with the URL and extension.
 */
package com.talretec.fbdownloader2.model;

import java.io.Serializable;

public class VideoLink implements Serializable {
    private String url;
    private String ext;
    private String resolution;
    private Video parent_vid;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public Video getParent_vid() {
        return parent_vid;
    }

    public void setParent_vid(Video parent_vid) {
        this.parent_vid = parent_vid;
    }
}
