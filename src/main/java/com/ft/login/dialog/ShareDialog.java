/*
 * A centred popup that shows a title, an image, a rules text and a confirm button, built through
 * the nested Builder. build() creates the dialog with the chosen theme and replaces only the texts
 * and images that were set, so the rest keep the layout's defaults. It then wires the close and
 * confirm clicks. Every show() resizes the window to 270dp wide with height following the content.
 * Clicking confirm dismisses the dialog and then calls ConfirmStatus.onConfirm if a callback was
 * given.
 */
package com.ft.login.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ft.login.R;
import com.github.shadowsocks.utils.StringUtils;
import com.github.shadowsocks.utils.Utils;

public class ShareDialog extends Dialog {

    //弹框关闭按钮
    private RelativeLayout shareCloseRl;

    //弹框标题
    private TextView shareTitleTv;

    //弹框图片
    private ImageView shareIv;

    //弹框说明
    private TextView shareRuleTipsTv;

    //弹框分享按钮
    private TextView shareConfirmTv;

    private ConfirmStatus confirmCallBack;

    public ShareDialog(Context context) {
        super(context);
        initView();
    }

    public ShareDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }

    protected ShareDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    private void initView() {
        // Inflated with no parent, so the root view's layout_ size attributes in the XML are
        // ignored; changeWindowParams sizes the window instead.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_share, null);
        setContentView(view);

        shareCloseRl = view.findViewById(R.id.dialog_share_close_rl);
        shareTitleTv = view.findViewById(R.id.dialog_share_title_tv);
        shareIv = view.findViewById(R.id.dialog_share_iv);
        shareRuleTipsTv = view.findViewById(R.id.dialog_share_rule_tips_tv);
        shareConfirmTv = view.findViewById(R.id.dialog_share_confirm_tv);
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show() on every display, so the 270dp centred size overrides whatever
        // width and height the theme gave the window.
        changeWindowParams();
    }

    public void changeWindowParams() {
        Window window = this.getWindow();
        if (null != window) {
            WindowManager.LayoutParams params = window.getAttributes();
            // 270dp is converted to pixels for the current screen density, e.g. 810px at density
            // 3.0.
            params.width = Utils.dpToPx(getContext(),270);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public static class Builder{

        /**
         * Assigned by build() and read by the click listeners that build() installs.
         */
        private ShareDialog shareDialog;

        private final Context context;

        /**
         * 0 when the one-argument constructor is used, which Dialog treats as its default theme.
         */
        private final int themeResId;

        private String shareButtonStr;

        private String shareTitleStr;

        private String sharRuleTipsStr;

        /**
         * -1 means no resource was given; build() then leaves the layout's image unchanged.
         */
        private int shareIv = -1;

        /**
         * -1 means unset, keeping the button background from the layout.
         */
        private int shareButtonBg = -1;

        private ConfirmStatus confirmCallBack;

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public Builder(Context context) {
            this(context,0);
        }

        public Builder setShareButtonStr(String shareButtonStr) {
            this.shareButtonStr = shareButtonStr;
            return this;
        }

        public Builder setShareTitleStr(String shareTitleStr) {
            this.shareTitleStr = shareTitleStr;
            return this;
        }

        public Builder setSharRuleTipsStr(String sharRuleTipsStr) {
            this.sharRuleTipsStr = sharRuleTipsStr;
            return this;
        }

        public Builder setShareIv(int shareIv) {
            this.shareIv = shareIv;
            return this;
        }

        public Builder setShareButtonBg(int shareButtonBg) {
            this.shareButtonBg = shareButtonBg;
            return this;
        }

        public Builder setConfirmCallBack(ConfirmStatus confirmCallBack) {
            this.confirmCallBack = confirmCallBack;
            return this;
        }

        public ShareDialog build(){
            // Each build() creates a new dialog from the current setter values; setters called
            // afterwards only affect later builds.
            shareDialog = new ShareDialog(context, themeResId);
            // Outside touches won't close it, but cancelable is left unchanged, so the back key
            // still can.
            shareDialog.setCanceledOnTouchOutside(false);
            // A text is replaced only when StringUtils.isEmpty reports false; otherwise the
            // layout's text stays.
            if (!StringUtils.isEmpty(shareTitleStr)){
                shareDialog.shareTitleTv.setText(shareTitleStr);
            }
            if (shareIv != -1){
                shareDialog.shareIv.setImageResource(shareIv);
            }
            if (!StringUtils.isEmpty(sharRuleTipsStr)){
                shareDialog.shareRuleTipsTv.setText(sharRuleTipsStr);
            }
            if (!StringUtils.isEmpty(shareButtonStr)){
                shareDialog.shareConfirmTv.setText(shareButtonStr);
            }
            if (shareButtonBg != -1){
                shareDialog.shareConfirmTv.setBackground(shareDialog.getContext().getResources().getDrawable(shareButtonBg));
            }
            shareDialog.shareCloseRl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareDialog.dismiss();
                }
            });
            shareDialog.shareConfirmTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses first and then calls onConfirm; with no callback the button only
                    // closes the dialog.
                    shareDialog.dismiss();
                    if (confirmCallBack != null) {
                        confirmCallBack.onConfirm();
                    }
                }
            });
            return shareDialog;
        }
    }

    /**
     * Nothing in ShareDialog calls onCancel, so any caller of it lies outside this class.
     */
    public interface ConfirmStatus {
        void onConfirm();

        void onCancel(int status);
    }
}
