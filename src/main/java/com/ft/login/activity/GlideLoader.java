package com.ft.login.activity;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.xzh.imagepicker.utils.ImageLoader;

/**
 * The image picker's loader. Loads run under the application's lifecycle, so they go on while the
 * caller is behind the picker.
 */
public class GlideLoader implements ImageLoader {

    private final Context context;

    public GlideLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void loadImage(ImageView imageView, String imagePath) {
        Glide.with(context).load(imagePath).into(imageView);
    }
}
