/*
 * Shows toasts through one shared static Toast. Plain showToast calls reuse that toast by changing
 * its text, while the long, styled-text and image variants replace it with a new toast, mostly
 * cancelling the old one first. Styled and resource-based calls use the context stored by init, so
 * init has to run before them. On API level 25 each toast has its internal handler wrapped by
 * hookToast, so exceptions raised while it handles messages are printed instead of propagating.
 */
package com.github.shadowsocks.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ft.login.R;

import java.lang.reflect.Field;

/**
 * Toast统一管理类
 */
public class ToastUtils {

    /**
     * The most recently made toast, kept so later calls can reuse or cancel it.
     */
    private static Toast mToast;

    /**
     * 显示Toast
     *
     * @param context
     * @param message
     */
    public static void showToast(Context context, String message){
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * 显示Toast
     *
     * @param context
     * @param message
     */
    public static void showToast(Context context, String message, int showTime){
        // Any message that CommonUtil.isEmpty accepts returns without showing anything.
        if (CommonUtil.isEmpty(message)) {
            return;
        }
        if (mToast == null) {
            // Only this first creation uses showTime. Later calls keep the existing toast and its
            // duration and just swap the text.
            mToast = Toast.makeText(context, message, showTime);
        } else {
            try {
                mToast.setText(message);  //这里如果连续点击多次Toast就不会关闭了
            } catch (RuntimeException e) {
                // The shared toast has a custom view (showShort, showImageToas): a new one is made.
                mToast = Toast.makeText(context, message, showTime);
            }
        }
        if (Build.VERSION.SDK_INT == 25) {
            hookToast(mToast);
        }
        mToast.show();
    }


    /**
     * Stays null until init runs. The methods that inflate layouts or look up resources
     * dereference it.
     */
    private static Context sContext;

    /**
     * 在Application尽早初始化。
     *
     * @param context
     */
    public static void init(Context context) {
        sContext = context;
    }

    public static void showLong(String msg) {
        // Cancelling first hides any visible toast, so the new long one replaces it at once.
        cancelToast();
      mToast = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
        if (Build.VERSION.SDK_INT == 25) {
            hookToast(mToast);
        }
        mToast.show();
    }

    public static void showLong(int strId) {
        cancelToast();
        mToast=Toast.makeText(getContext(), strId, Toast.LENGTH_LONG);
        if (Build.VERSION.SDK_INT == 25) {
            hookToast(mToast);
        }
        mToast.show();
    }

    public static void showShort(String msg) {

        // Default style: white text on the bg_toast drawable.
        Drawable drawable = getContext().getDrawable(R.drawable.bg_toast);

        ToastUtils.showShort(msg, R.color.white, drawable);
    }

    /**
     * @param msg           文本
     * @param messageColor  文本颜色
     * @param background toas 的背景
     */
    public static void showShort(String msg,int messageColor,Drawable background) {
        cancelToast();
        ToastUtils.showTextToas(msg,messageColor,background);
    }

    /**
     * 图标 toas
     *
     * @param msg
     * @param drawable
     */
    public static void showImageToas(String msg, Drawable drawable) {
        // Unlike showShort, this does not cancel the previous toast first. A null drawable hides
        // the icon rather than leaving an empty slot.
        LayoutInflater layoutInflater = LayoutInflater.from(sContext);
        View inflate = layoutInflater.inflate(R.layout.toast_image_layout, null);

        TextView textView = inflate.findViewById(R.id.tv_message);
        ImageView imageView = inflate.findViewById(R.id.toast_iv);

        if (drawable != null) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(drawable);
        } else {
            imageView.setVisibility(View.GONE);
        }
        textView.setText(msg);
        // makeText only supplies a short-duration toast; setView then swaps its default view for
        // the inflated layout.
        mToast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);

        mToast.setView(inflate);
        if (Build.VERSION.SDK_INT == 25) {
            hookToast(mToast);
        }
        mToast.show();

    }

    /**
     * 仅仅文本的Toas
     *
     * @param msg
     * @param messageColor
     * @param background
     */
    public static void showTextToas(String msg, int messageColor, Drawable background) {
        LayoutInflater layoutInflater = LayoutInflater.from(sContext);

        View inflate = layoutInflater.inflate(R.layout.toast_text_layout,null);
        LinearLayout linearLayout = inflate.findViewById(R.id.layout_message);
        if (background != null)
            linearLayout.setBackground(background);

        TextView textView = inflate.findViewById(R.id.tv_message);
        // -1 keeps the layout's own text color. Any other value is looked up as a color resource
        // id, not used as a color value.
        if (messageColor != -1) {
            textView.setTextColor(getContext().getResources().getColor(messageColor));
        }

        textView.setText(msg);
        try {
            mToast = Toast.makeText(getContext(),msg, Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.CENTER,0,0);
            mToast.setView(inflate);
            if (Build.VERSION.SDK_INT == 25) {
                hookToast(mToast);
            }
            mToast.show();
        } catch (RuntimeException e) {
            /**
             * can't toast on a thread that has not called Looper.prepare(): the main thread shows it
             */
            if (Looper.myLooper() != null) {
                // Only a thread without a Looper is retried. On a thread that has one, the failure
                // has some other cause and is rethrown.
                throw e;
            }
            // Re-running with the same arguments on the main looper inflates a fresh view there.
            new Handler(Looper.getMainLooper()).post(() -> showTextToas(msg, messageColor, background));
        }
    }



    public static void showShort(int strId) {
        ToastUtils.showShort(getContext().getResources().getString(strId)
        );
    }

    private static void cancelToast(){
        if (mToast != null){
            mToast.cancel();
        }
    }


    private static Context getContext() {
        return sContext;
    }

    /**
     * android 7.1.1 解决Toast BadTokenException
     */
    private static void hookToast(Toast toast) {
        try {
            Field sField_TN = toast.getClass().getDeclaredField("mTN");
            sField_TN.setAccessible(true);
            Object sTN = sField_TN.get(toast);
            Field sField_TN_Handler = sTN.getClass().getDeclaredField("mHandler");
            sField_TN_Handler.setAccessible(true);
            sField_TN_Handler.set(sTN, new ToastNewHandler((Handler) sField_TN_Handler.get(sTN)));
        } catch (Exception e) {
               e.printStackTrace();
        }
    }

    /**
     * Passes each message to the wrapped handler and prints any Exception it throws instead of
     * letting it escape; Errors still propagate.
     */
    private static class ToastNewHandler extends Handler {
        private final Handler impl;

        public ToastNewHandler(Handler impl) {
            this.impl = impl;
        }


        @Override
        public void handleMessage(Message msg) {
            try {
                impl.handleMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
