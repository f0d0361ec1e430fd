// Stands in for the image picker library's (com.xzh.imagepicker) image loader interface.
package com.xzh.imagepicker.utils;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String imagePath);
}
