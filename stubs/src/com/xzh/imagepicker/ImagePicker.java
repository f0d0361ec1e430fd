// Stands in for the image picker library's (com.xzh.imagepicker) entry point: a builder kept as a
// singleton whose settings ImagePickerActivity reads.
package com.xzh.imagepicker;

import android.app.Activity;
import android.content.Intent;

import com.xzh.imagepicker.bean.MediaFile;
import com.xzh.imagepicker.utils.ImageLoader;

import java.util.ArrayList;

public class ImagePicker {
    private static final ImagePicker INSTANCE = new ImagePicker();
    String title;
    int imageMaxCount;
    ImageLoader imageLoader;
    ArrayList<MediaFile> images;

    public static ImagePicker getInstance() {
        return INSTANCE;
    }

    public ImagePicker setTitle(String title) {
        this.title = title;
        return this;
    }

    // This picker offers what FeedbackActivity asks for only: images, several at a time.
    public ImagePicker setSelectionMode(int selectionMode) {
        return this;
    }

    public ImagePicker showImage(boolean showImage) {
        return this;
    }

    public ImagePicker showVideo(boolean showVideo) {
        return this;
    }

    public ImagePicker setImageMaxCount(int imageMaxCount) {
        this.imageMaxCount = imageMaxCount;
        return this;
    }

    public ImagePicker setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    public ImagePicker setImages(ArrayList<MediaFile> images) {
        this.images = images;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ImagePickerActivity.class), requestCode);
    }
}
