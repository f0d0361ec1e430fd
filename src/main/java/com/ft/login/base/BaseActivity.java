/*
 * onCreate stores the activity in a static weak reference before inflating, so getLastCreated can
 * return it. It then hooks title_back to this listener and calls initViews only after the layout
 * exists. A title_back click finishes the screen, and iv_right_btn joins the same listener only
 * once showRightButton runs. Each activity creates one LoadingDialog on its first showProgress and
 * reuses it until endProgress dismisses it.
 */
package com.ft.login.base;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ft.login.R;
import com.ft.login.view.LoadingDialog;

import java.lang.ref.WeakReference;

/**
 * Sets the layout from getLayoutId, wires the title bar (title_back, title_text, iv_right_btn)
 * and hands every other click of this listener to mOnClick.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The reference is weak so a finished activity can still be collected; get() then returns
     * null, as it does before any activity has been created.
     */
    private static WeakReference<Activity> lastCreated = new WeakReference<>(null);
    private LoadingDialog loadingDialog;

    /** The activity created last: PromptDialog's context when its caller passes none. */
    public static Activity getLastCreated() {
        return lastCreated.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastCreated = new WeakReference<>(this);
        setContentView(getLayoutId());
        View back = findViewById(R.id.title_back);
        if (back != null) {
            back.setOnClickListener(this);
        }
        initViews();
    }

    protected abstract int getLayoutId();

    protected void initViews() {
    }

    protected void mOnClick(View v) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_back) {
            finish();
        } else {
            mOnClick(v);
        }
    }

    protected int getPageId() {
        return 0;
    }

    protected void statPV() {
        // Only logs; the page id is 0 unless a subclass overrides getPageId.
        Log.d("statPV", "page " + getPageId());
    }

    public void setTitleText(String title) {
        TextView titleView = findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void showRightButton() {
        View right = findViewById(R.id.iv_right_btn);
        right.setVisibility(View.VISIBLE);
        right.setOnClickListener(this);
    }

    /** dark: dark status bar icons on a light bar. */
    public void setStatusBarTheme(Activity activity, boolean dark, int type) {
        // Replaces every system UI visibility flag with just the light-status-bar flag, or with
        // none at all.
        activity.getWindow().getDecorView().setSystemUiVisibility(dark ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
    }

    public void showProgress() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        // Nothing is shown while the activity is finishing, when its window is being torn down.
        if (!isFinishing()) {
            loadingDialog.show();
        }
    }

    public void endProgress() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
