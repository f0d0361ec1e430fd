/*
 * Captures the window's drawing below the visible frame's top, cropped to a given height.
 */
package com.github.shadowsocks.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

public class ScreenShotTools {
    /** The window below the status bar, {@code height} pixels tall at most; null if not laid out. */
    public static Bitmap takeScreenShot_NoTitle(Activity activity, int height) {
        View decor = activity.getWindow().getDecorView();
        // A view that has not been laid out has zero size and cannot back a bitmap.
        if (decor.getWidth() <= 0 || decor.getHeight() <= 0) return null;
        Bitmap full = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(full));
        Rect frame = new Rect();
        decor.getWindowVisibleDisplayFrame(frame);
        // top is clamped into the bitmap so the crop below cannot start outside it.
        int top = Math.max(0, Math.min(frame.top, full.getHeight() - 1));
        // For a 1920-pixel-tall window with frame.top 72 and height 2000, h is min(2000, 1848),
        // which is 1848.
        int h = Math.min(height, full.getHeight() - top);
        if (h <= 0) return null;
        return Bitmap.createBitmap(full, 0, top, full.getWidth(), h);
    }
}
