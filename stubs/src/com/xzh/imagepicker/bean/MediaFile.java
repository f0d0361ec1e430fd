// Stands in for the image picker library's media file (com.xzh.imagepicker.bean.MediaFile):
// one picked image or video.
package com.xzh.imagepicker.bean;

import java.io.Serializable;

public class MediaFile implements Serializable {
    private final String path;
    private final long duration;
    private final int type;

    public MediaFile(String path, long duration, int type) {
        this.path = path;
        this.duration = duration;
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }

    public int getType() {
        return type;
    }
}
