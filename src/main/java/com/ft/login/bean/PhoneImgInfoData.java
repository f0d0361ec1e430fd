/*
 * Holds one picked image: a fixed path and name, an id that setId can change, and a MediaFile that
 * can be attached after construction.
 */
package com.ft.login.bean;

import com.xzh.imagepicker.bean.MediaFile;

/**
 * A picked image for the feedback form; id is its place in the list.
 */
public class PhoneImgInfoData {
    /**
     * Unlike path and name, the id is not final, so its place can change after creation.
     */
    private int id;
    private final String path;
    private final String name;
    private long duration;
    private int type;
    /**
     * Stays null until setMediaFile is called, so getMediaFile can return null.
     */
    private MediaFile mediaFile;

    public PhoneImgInfoData(int id, String path, String name) {
        this.id = id;
        this.path = path;
        this.name = name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setType(int type) {
        this.type = type;
    }

    public MediaFile getMediaFile() {
        return mediaFile;
    }

    public void setMediaFile(MediaFile mediaFile) {
        this.mediaFile = mediaFile;
    }
}
