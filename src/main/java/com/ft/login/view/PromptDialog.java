/*
 * Every prompt comes from one private builder that fills dialog_prompt's title, message and up to
 * two buttons. The variants that display at once wrap the builder's result in show. Because button
 * labels are passed as varargs, their order decides which button gets which label.
 * promptPayConfirmDialog and prompQueryDialog return unshown dialogs for the caller to adjust, and
 * startDialog swaps an existing dialog's layout.
 */
package com.ft.login.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ft.login.R;
import com.ft.login.base.BaseActivity;

/**
 * Prompt dialogs built from dialog_prompt. A button press dismisses the dialog and reports
 * which = 0 for the first button, 1 for the second.
 */
public class PromptDialog {

    /**
     * Only promptPayConfirmDialog falls back to the last created activity. The other builders use
     * the context exactly as given.
     */
    private static Context context(Context context) {
        return context != null ? context : BaseActivity.getLastCreated();
    }

    /**
     * buttons may hold zero, one or two labels. Labels past the second are ignored because only
     * two button ids are filled.
     */
    private static Dialog build(Context context, boolean cancelable, String title, String msg,
                                DialogInterface.OnClickListener listener, String... buttons) {
        final Dialog dialog = new Dialog(context, R.style.edit_AlertDialog_style);
        dialog.setContentView(R.layout.dialog_prompt);
        dialog.setCancelable(cancelable);
        TextView titleView = dialog.findViewById(R.id.prompt_title);
        titleView.setText(title);
        // Every caller except promptNoticeDialog passes a null title, so only the notice dialog
        // shows a title row.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        ((TextView) dialog.findViewById(R.id.prompt_content)).setText(msg);
        int[] ids = {R.id.btn_left, R.id.btn_right};
        for (int i = 0; i < ids.length; i++) {
            TextView button = dialog.findViewById(ids[i]);
            if (i < buttons.length) {
                // The lambda needs an effectively final copy of i, so each button reports its own
                // index.
                final int which = i;
                button.setText(buttons[i]);
                button.setOnClickListener(v -> {
                    // The dialog is dismissed before the listener runs, so the listener never
                    // needs to dismiss it.
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                });
            } else {
                // With a single label, the right button is hidden, which gives a one-button
                // dialog.
                button.setVisibility(View.GONE);
            }
        }
        return dialog;
    }

    private static Dialog show(Dialog dialog) {
        dialog.show();
        return dialog;
    }

    /** Built, not shown. A null context means the activity created last. */
    public static Dialog promptPayConfirmDialog(Context context, Drawable icon, boolean cancelable, String msg,
                                                DialogInterface.OnClickListener listener) {
        Context ctx = context(context);
        // One confirm button. The icon is set afterwards because build never touches prompt_img.
        Dialog dialog = build(ctx, cancelable, null, msg, listener, ctx.getString(R.string.confirm));
        ((ImageView) dialog.findViewById(R.id.prompt_img)).setImageDrawable(icon);
        return dialog;
    }

    /** Turns the given dialog into a progress dialog with msg; does not show it. */
    public static void startDialog(Context context, Dialog dialog, boolean cancelable, String msg, boolean cancelOnTouchOutside) {
        // This replaces the views and click handlers that build installed. dialog_start must
        // contain a prompt_content TextView, or the next line gets a null view.
        dialog.setContentView(R.layout.dialog_start);
        ((TextView) dialog.findViewById(R.id.prompt_content)).setText(msg);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
    }

    public static Dialog promptConfirmDialog(Context context, String msg, DialogInterface.OnClickListener listener) {
        // Not cancelable, so the confirm button (which 0) is the only way to close the dialog.
        return show(build(context, false, null, msg, listener, context.getString(R.string.confirm)));
    }

    public static Dialog promptVipTipDialog(Context context, String msg, DialogInterface.OnClickListener listener) {
        return promptVipTipDialog(context, msg, context.getString(R.string.purchase_now), listener);
    }

    public static Dialog promptVipTipDialog(Context context, String msg, String confirmText,
                                            DialogInterface.OnClickListener listener) {
        // Cancel is on the left as which 0 and the confirm text on the right as which 1. Back can
        // cancel this dialog, and then the listener is not called.
        return show(build(context, true, null, msg, listener, context.getString(R.string.cancel), confirmText));
    }

    public static Dialog promptTipDialog(Context context, boolean cancelable, String msg, int leftRes, int rightRes,
                                         DialogInterface.OnClickListener listener) {
        // leftRes and rightRes are string resource ids, resolved here. They report as which 0 and
        // which 1.
        return show(build(context, cancelable, null, msg, listener, context.getString(leftRes), context.getString(rightRes)));
    }

    /** As promptTipDialog, with the second button in blue. */
    public static Dialog promptBlueTipDialog(Context context, boolean cancelable, String msg, int leftRes, int rightRes,
                                             DialogInterface.OnClickListener listener) {
        Dialog dialog = build(context, cancelable, null, msg, listener, context.getString(leftRes), context.getString(rightRes));
        ((TextView) dialog.findViewById(R.id.btn_right)).setTextColor(0xFF1E88E5);
        return show(dialog);
    }

    public static Dialog promptNoticeDialog(Context context, String title, String msg, DialogInterface.OnClickListener listener) {
        // Cancelable, so dismissing it with back closes it without calling the listener.
        return show(build(context, true, title, msg, listener, context.getString(R.string.confirm)));
    }

    /** Built, not shown; the buttons run the given listeners and leave dismissing to them. */
    public static Dialog prompQueryDialog(Context context, String msg, String leftText, View.OnClickListener leftListener,
                                          String rightText, View.OnClickListener rightListener) {
        // The listener is null because the next two lines replace the click handlers from build,
        // and with them the built-in dismiss.
        Dialog dialog = build(context, false, null, msg, null, leftText, rightText);
        dialog.findViewById(R.id.btn_left).setOnClickListener(leftListener);
        dialog.findViewById(R.id.btn_right).setOnClickListener(rightListener);
        return dialog;
    }
}
