/*
 * Polls a payment order's state every five seconds while the inherited H5 page is shown, and ends
 * the page with a success or failure dialog. onCreate reads the pay type and order id from the
 * intent and picks an icon. init() then builds both dialogs and starts a daemon timer whose ticks
 * call getOrder(1) unless isLoading() is true. getOrder asks ApiProxy for the order and maps its
 * state to a dialog: the success dialog opens Shadowsocks and finishes, while the failure dialog
 * only finishes. The timer is cancelled on success or in onDestroy.
 */
package com.ft.login.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.ft.login.R;
import com.ft.login.activity.usercenter.SwitchAccountActivity;
import com.ft.login.api.ApiProxy;
import com.ft.login.bean.BaseDataResponse;
import com.ft.login.bean.PayOrderData;
import com.ft.login.view.PromptDialog;
import com.github.shadowsocks.utils.StringUtils;
import com.github.shadowsocks.utils.ToastUtils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Description :外部充值界面
 */
public class CashierPayActivity extends H5Activity {
    /**
     * Built once in init() and read by getOrder, which sends no request while either one is
     * showing, so polling goes quiet as soon as a result is on screen.
     */
    private Dialog successDialog, failDialog;
    private Timer timerHours;
    private Drawable payTypeIcon;
    private String payType, listid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            payType = getIntent().getStringExtra("type");
            listid = getIntent().getStringExtra("listid");
            if (!StringUtils.isEmpty(payType)) {
                if (payType.equals("ylpay")) {
                    // Only "ylpay" and "jdpay" set an icon. Any other or missing type leaves
                    // payTypeIcon null, and the dialogs get no icon.
                    payTypeIcon = getResources().getDrawable(R.mipmap.yl_icon);
                } else if (payType.equals("jdpay")) {
                    payTypeIcon = getResources().getDrawable(R.mipmap.jd_icon);
                }
            }
        }

        // Must run after payTypeIcon is set, because the dialogs take the icon when they are created.
        init();
    }

    private void init() {
        successDialog = PromptDialog.promptPayConfirmDialog(null, payTypeIcon, false, getString(R.string.pay_success), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(CashierPayActivity.this, Shadowsocks.class);
                startActivity(intent);
                finish();
            }
        });
        failDialog = PromptDialog.promptPayConfirmDialog(null, payTypeIcon, false, getString(R.string.order_invalidation), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        // A daemon timer does not keep the process alive. The first run is immediate (new Date())
        // and then every 5000 ms, on the timer's own thread rather than the UI thread.
        timerHours = new Timer(true);
        timerHours.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!isLoading()) {
                    getOrder(1);
                }
            }
        }, new Date(), 5000);
    }

    /**
     * type 1 marks a timer poll, for which the login-required and failure callbacks stay silent.
     * Any other value sends the user to login or toasts the message. Without a listid nothing is
     * requested.
     */
    private void getOrder(int type) {
        if (TextUtils.isEmpty(listid)){
            return;
        }
        if (!failDialog.isShowing() && !successDialog.isShowing()) {
            ApiProxy.INSTANCE.getOrder(this, listid, new ApiProxy.RequestListener<BaseDataResponse<PayOrderData>>() {
                @Override
                public void onSuccess(BaseDataResponse<PayOrderData> response) {
                    PayOrderData payOrderData = response.getData();
                    if (payOrderData != null) {
                        // States 1 and 4 both show the failure dialog, and 3 shows success and
                        // stops polling. A null data body or any other state changes nothing, and
                        // the next tick asks again.
                        if (payOrderData.getState() == 1) {
                            failDialog.show();
                        } else if (payOrderData.getState() == 2) {
                            // still in progress, keep polling
                        } else if (payOrderData.getState() == 3) {
                            successDialog.show();
                            if (timerHours != null) {
                                timerHours.cancel();
                                timerHours = null;
                            }
                        } else if (payOrderData.getState() == 4) {
                            failDialog.show();
                        }
                    }
                }

                @Override
                public void onLoginRequired() {
                    if (type != 1) {
                        SwitchAccountActivity.launchLogin(CashierPayActivity.this);
                        finish();
                    }
                }

                @Override
                public void onFailed(int code, String msg) {
                    if (type != 1) {
                        ToastUtils.showShort(msg);
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any dialog still flagged as showing is dismissed and shown again on resume, keeping a
        // pending result on screen when the user comes back to the page.
        if (successDialog != null && successDialog.isShowing()) {
            successDialog.dismiss();
            successDialog.show();
        }
        if (failDialog != null && failDialog.isShowing()) {
            failDialog.dismiss();
            failDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops ticks that would otherwise call getOrder on a destroyed activity. The field is
        // nulled, so a later success-path cancel is skipped.
        if (timerHours != null) {
            timerHours.cancel();
            timerHours = null;
        }
    }

    @Override
    protected int getPageId() {
        return 104;
    }

}
