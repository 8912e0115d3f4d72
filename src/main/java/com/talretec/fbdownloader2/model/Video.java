/*
 * Serializable holder for one video: its URL, image URL, title, description, height, width and the
 * VideoLink downloads found for it. Title and description start as empty strings and the link list
 * as an empty ArrayList, so they are non-null until a setter replaces them; url and image_url
 * start null.
 */
package com.talretec.fbdownloader2.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Video implements Serializable {
    private String url;
    private String image_url;
    private String title = "";
    private String description = "";
    private int height;
    private int width;
    /**
     * getVideoLinks returns this list itself, so adding to it changes the Video. A VideoLink can
     * point back here through parent_vid, and Java serialization keeps such cycles as shared
     * references.
     */
    private ArrayList<VideoLink> videoLinks = new ArrayList<>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public ArrayList<VideoLink> getVideoLinks() {
        return videoLinks;
    }

    public void setVideoLinks(ArrayList<VideoLink> videoLinks) {
        this.videoLinks = videoLinks;
    }
}
