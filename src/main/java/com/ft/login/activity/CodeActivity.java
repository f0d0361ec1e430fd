/*
 * Shows a payment QR code for one order, polls the order's state, and lets the user save a
 * screenshot of the page. launch() packs the order details into the intent. onCreate reads them
 * back, sets the label and icon for the pay type, builds three result dialogs, renders the code on
 * a worker thread through showCodeView(), and starts a five-second polling timer. The timer (type
 * 1) and the pay button (type 0) both go through getOrder, which maps the server state to a
 * dialog, and the save button goes through the storage permission check to saveFile(). onDestroy
 * stops the handler and timer, recycles the bitmap and deletes the temporary code file.
 */
package com.ft.login.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.ft.login.R;
import com.ft.login.activity.usercenter.SwitchAccountActivity;
import com.ft.login.api.ApiProxy;
import com.ft.login.base.BaseActivity;
import com.ft.login.bean.BaseDataResponse;
import com.ft.login.bean.PayOrderData;
import com.ft.login.view.PromptDialog;
import com.github.shadowsocks.utils.ScreenShotTools;
import com.github.shadowsocks.utils.ToastUtils;
import com.github.shadowsocks.utils.ZGenerateTwoDimenCode;
import com.dorvanix.event.PayReturnEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * Description :二维码支付界面
 *
 */
public class CodeActivity extends BaseActivity {
    private LinearLayout linearlayout_back;
    private TextView tv_money, tv_type_message,qq;
    private Button button_zf, button_save;
    private ImageView image_type, twoDimenCode;
    private String mPayType;
    private File mTwoDimenCodeFile;
    /**
     * Message codes sent by showCodeView(), one per pay type. handleMessage does not read them, so
     * each leads to the same reload of the code image.
     */
    private static final int GENERATE_WX_TWOCODE_RESULT = 1;
    private static final int GENERATE_ALI_TWOCODE_RESULT = 2;
    private static final int GENERATE_YL_TWOCODE_RESULT = 3;
    private static final int GENERATE_JD_TWOCODE_RESULT = 4;
    /**
     * onCreate reads amount, qrCode, type, text and listid back under these same keys.
     */
    public static void launch(BaseActivity activity,String amount,String qrCode,String type,String text,String listid,int from){
        Intent intent = new Intent(activity, CodeActivity.class);
        intent.putExtra("amount",amount);
        intent.putExtra("qrCode",qrCode);
        intent.putExtra("type",type);
        intent.putExtra("text",text);
        intent.putExtra("listid",listid);
        intent.putExtra("from",from);
        activity.startActivity(intent);
    }

    Bitmap bitmap;
    /**
     * This handler is created as a field initializer while the activity is built on the main
     * thread, so it is bound to the main looper and handleMessage may touch views. Each message
     * decodes mTwoDimenCodeFile afresh and keeps the bitmap so onDestroy can recycle it.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            bitmap = BitmapFactory.decodeFile(mTwoDimenCodeFile.getAbsolutePath());
            twoDimenCode.setImageBitmap(bitmap);
        }
    };
    private String qrCode = "";
    private String amount;
    /**
     * getOrder sends nothing while any of these three dialogs is showing, which also pauses
     * polling once a result has been shown.
     */
    private Dialog successDialog, failDialog,inhandDialog;
    private Timer timerHours;
    private Drawable payTypeIcon;
    private ClipboardManager cm;
    private ClipData mClipData;
    private String listid,text;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_code_layout;
    }
    @Override
    protected int getPageId() {
        return 104;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarTheme(this,true, 1);
        setTitleText(getString(R.string.confirm_order));

        linearlayout_back = findViewById(R.id.linearlayout_back);
        tv_money = findViewById(R.id.tv_money);

        tv_type_message = findViewById(R.id.tv_type_message);
        image_type = findViewById(R.id.image_type);
        twoDimenCode = findViewById(R.id.twoDimenCode);
        button_zf = findViewById(R.id.button_zf);
        button_save = findViewById(R.id.button_save);
        // A long press copies a fixed text to the clipboard and shows a toast. Returning false
        // leaves the long press unconsumed.
        qq=findViewById(R.id.qq_1);
        cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        qq.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mClipData = ClipData.newPlainText("Label", "1234567890");
                // 将ClipData内容放到系统剪贴板里。
                cm.setPrimaryClip(mClipData);
                ToastUtils.showShort(getString(R.string.copy_customer_service),R.color.or4, getResources().getDrawable(R.drawable.button_white1_background));

                return false;
            }
        });
        // Both buttons use the activity as their listener, and mOnClick below tells them apart by
        // view id.
        button_save.setOnClickListener(this);
        button_zf.setOnClickListener(this);

        // amount is shown exactly as passed, and text is appended to the pay-type label chosen
        // below.
        if (getIntent() != null) {
            qrCode = getIntent().getStringExtra("qrCode");
            amount = getIntent().getStringExtra("amount");
            mPayType = getIntent().getStringExtra("type");
            listid=getIntent().getStringExtra("listid");
            text=getIntent().getStringExtra("text");
            tv_money.setText(amount);

            // "qqpay" and unknown types set no label, no type image and no icon, and payTypeIcon
            // stays null.
            if (mPayType.equals("wxpay")) {
                tv_type_message.setText(getString(R.string.wxpay)+text);
                image_type.setBackgroundResource(R.mipmap.mycode_wx);
                payTypeIcon = getResources().getDrawable(R.drawable.weixin_pay);
            } else if (mPayType.equals("alipay")) {
                tv_type_message.setText(getString(R.string.alipay)+text);
                image_type.setBackgroundResource(R.mipmap.mycode_alipay);
                payTypeIcon = getResources().getDrawable(R.drawable.zhifubao_pay);
            } else if (mPayType.equals("ylpay")) {
                tv_type_message.setText(getString(R.string.ylpay)+text);
                image_type.setBackgroundResource(R.mipmap.mycode_yl);
                payTypeIcon = getResources().getDrawable(R.mipmap.yl_icon);
            } else if (mPayType.equals("jdpay")) {
                tv_type_message.setText(getString(R.string.jdpay)+text);
                image_type.setBackgroundResource(R.mipmap.mycode_jd);
                payTypeIcon = getResources().getDrawable(R.mipmap.jd_icon);
            }else if (mPayType.equals("qqpay")) {
            }
        }

        // Created after payTypeIcon is assigned, so all three dialogs carry the pay-type icon.
        successDialog = PromptDialog.promptPayConfirmDialog(null, payTypeIcon, false, getString(R.string.pay_success), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(CodeActivity.this, Shadowsocks.class);
                startActivity(intent);
                finish();
            }
        });
        failDialog = PromptDialog.promptPayConfirmDialog(null, payTypeIcon, false, getString(R.string.payment_failed), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // Clicking this dialog's button runs no code of its own, so the page stays open and the
        // user can pay and check again.
        inhandDialog = PromptDialog.promptPayConfirmDialog(null, payTypeIcon, false,getString(R.string.payment_is_not_completed), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // A fixed file in app-private storage. showCodeView() writes it, the handler decodes it,
        // and onDestroy deletes it.
        mTwoDimenCodeFile = new File(getFilesDir() + File.separator + "code.jpg");

        // Must come after mTwoDimenCodeFile and mPayType are set, because the worker thread uses
        // both.
        showCodeView();

        // A daemon timer that fires at once and then every 5000 ms on its own thread. It passes 1,
        // so failures and login prompts stay silent and the in-progress dialog is not shown,
        // unlike a button press.
        timerHours = new Timer(true);
        timerHours.schedule(new TimerTask() {
            @Override
            public void run() {
                getOrder(1);
            }
        }, new Date(), 5000);
    }

    @Override
    protected void mOnClick(View v) {
        // button_save leads to the permission check. button_zf asks for the order state once with
        // type 0, which can show the in-progress dialog and reports errors to the user.
        switch (v.getId()) {
            case R.id.button_save:
                checkPermissionAndSave();
                break;
            case R.id.button_zf:
                getOrder(0);
                break;
        }
    }

    /**
     * Returns early without a listid or while any result dialog is up, so a button press during a
     * shown result does nothing.
     */
    private void getOrder(int type) {
        if (TextUtils.isEmpty(listid)){
            return;
        }
        if (failDialog.isShowing() || inhandDialog.isShowing() || successDialog.isShowing()) {
            return;
        }
        ApiProxy.INSTANCE.getOrder(this, listid, new ApiProxy.RequestListener<BaseDataResponse<PayOrderData>>() {
            @Override
            public void onSuccess(BaseDataResponse<PayOrderData> response) {
                statPV();
                PayOrderData payOrderData = response.getData();
                if (payOrderData != null) {
                    // States 1 and 4 both show failure, and 2 shows the in-progress dialog only
                    // for a button press. State 3 shows success and posts a PayReturnEvent on the
                    // default EventBus. Null data or any other state changes nothing.
                    if (payOrderData.getState() == 1) {
                        failDialog.show();
                    } else if (payOrderData.getState() == 2) {
                        if (type != 1) {
                            inhandDialog.show();
                        }
                    } else if (payOrderData.getState() == 3) {
                        successDialog.show();
                        EventBus.getDefault().post(new PayReturnEvent());
                    } else if (payOrderData.getState() == 4) {
                        failDialog.show();
                    }
                }
            }

            @Override
            public void onLoginRequired() {
                // A login-required answer to a button press closes this page and opens login,
                // while a timer poll ignores it.
                if (type != 1) {
                    finish();
                    SwitchAccountActivity.launchLogin(CodeActivity.this);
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

    /**
     * Renders qrCode at the image view's layout-param width and height into mTwoDimenCodeFile off
     * the UI thread, then signals the handler to load the file into the view. The four branches
     * make the same call, so the pay type only decides whether anything is drawn at all.
     */
    private void showCodeView() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                if (mPayType.equals("wxpay")) {
                    result = ZGenerateTwoDimenCode.generate(qrCode, twoDimenCode.getLayoutParams().width, twoDimenCode.getLayoutParams().height, null, mTwoDimenCodeFile);

                } else if (mPayType.equals("alipay")) {
                    result = ZGenerateTwoDimenCode.generate(qrCode, twoDimenCode.getLayoutParams().width, twoDimenCode.getLayoutParams().height, null, mTwoDimenCodeFile);

                } else if (mPayType.equals("ylpay")) {
                    result = ZGenerateTwoDimenCode.generate(qrCode, twoDimenCode.getLayoutParams().width, twoDimenCode.getLayoutParams().height, null, mTwoDimenCodeFile);

                } else if (mPayType.equals("jdpay")) {
                    result = ZGenerateTwoDimenCode.generate(qrCode, twoDimenCode.getLayoutParams().width, twoDimenCode.getLayoutParams().height, null, mTwoDimenCodeFile);
                }

                // A message is sent only when generation succeeded for one of the four known
                // types. Otherwise the image view stays empty. Once onDestroy has dropped the
                // handler, nothing is sent.
                final Handler handler = CodeActivity.this.handler;
                if (handler == null) {
                    return;
                }
                if (result && mPayType.equals("wxpay")) {
                    Message msg = new Message();
                    msg.what = GENERATE_WX_TWOCODE_RESULT;
                    handler.sendMessage(msg);
                } else if (result && mPayType.equals("alipay")) {
                    Message msg = new Message();
                    msg.what = GENERATE_ALI_TWOCODE_RESULT;
                    handler.sendMessage(msg);
                } else if (result && mPayType.equals("ylpay")) {
                    Message msg = new Message();
                    msg.what = GENERATE_YL_TWOCODE_RESULT;
                    handler.sendMessage(msg);
                }else if (result && mPayType.equals("jdpay")) {
                    Message msg = new Message();
                    msg.what = GENERATE_JD_TWOCODE_RESULT;
                    handler.sendMessage(msg);
                }
            }
        }).start();

    }

    public void checkPermissionAndSave() {
        // Runtime permissions apply from API 23 on. Below that the install-time grant is enough,
        // and the file is saved directly.
        if (Build.VERSION.SDK_INT > 22) {
            boolean isAllGranted = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            if (isAllGranted) {
                saveFile();
            } else {
                // 执行动态权限申请
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        200);
            }
        } else {
            saveFile();
        }
    }

    /**
     * True only when external storage is mounted with read and write access. Otherwise saveFile
     * shows a failure toast.
     */
    private boolean ExistSDCard() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private boolean canSave = true;

    /**
     * canSave blocks re-entry while a save is in progress, and the buttons are hidden and disabled
     * around the capture.
     */
    private void saveFile() {
        // 保存图片
        if (canSave == true) {
            canSave = false;
            button_save.setEnabled(false);
            button_zf.setEnabled(false);
            button_save.setVisibility(View.INVISIBLE);
            button_zf.setVisibility(View.INVISIBLE);
            // Passes linearlayout_back's current height to ScreenShotTools. A null bitmap makes
            // the posted runnable save nothing and show no toast.
            final Bitmap bitmap = ScreenShotTools.takeScreenShot_NoTitle(this, linearlayout_back.getHeight());

            // The posted runnable runs on the main looper after saveFile() returns. That means
            // buttons and canSave are restored (below) before the file is written.
            new Handler().post(new Runnable() {
                @Override
                public void run() {

                    String imagePath = "";
                    if (bitmap != null) {
                        try {

                            if (ExistSDCard()) {
                                String sdCardPath = Environment.getExternalStorageDirectory().getPath();
                                // The name is the pay-type prefix plus whole seconds, e.g. 1234567
                                // ms gives "1234" and so "weixin1234.jpg". Two saves within the
                                // same second write to the same path. An unknown pay type leaves
                                // imagePath empty.
                                String secondname = "" + System.currentTimeMillis() / 1000;
                                if (mPayType.equals("wxpay")) {
                                    String imageName = "weixin" + secondname + ".jpg";
                                    imagePath = sdCardPath + File.separator + imageName;
                                } else if (mPayType.equals("alipay")) {
                                    String imageName = "alipay" + secondname + ".jpg";
                                    imagePath = sdCardPath + File.separator + imageName;
                                } else if (mPayType.equals("ylpay")) {
                                    String imageName = "ylpay" + secondname + ".jpg";
                                    imagePath = sdCardPath + File.separator + imageName;
                                } else if (mPayType.equals("jdpay")) {
                                    String imageName = "jdpay" + secondname + ".jpg";
                                    imagePath = sdCardPath + File.separator + imageName;
                                }

                                File file = new File(imagePath);
                                FileOutputStream fos = new FileOutputStream(file);
                                // The finally closes the stream even when compress or flush
                                // throws, and that IOException then reaches the outer catch.
                                try {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                    fos.flush();
                                } finally {
                                    fos.close();
                                }

                                // Registers the file with MediaStore. Any failure here is
                                // swallowed, so the scan broadcast and the success toast still
                                // follow.
                                try {
                                    ContentValues values = new ContentValues();
                                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                                    getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                } catch (Exception e) {

                                }

                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                Uri uri = Uri.fromFile(file);
                                intent.setData(uri);
                                sendBroadcast(intent);
                                ToastUtils.showShort(getString(R.string.saved_successfully),R.color.or4, getResources().getDrawable(R.drawable.button_white1_background));

                            } else {
                                ToastUtils.showShort(getString(R.string.failed_to_save),R.color.or4, getResources().getDrawable(R.drawable.button_white1_background));
                            }
                        } catch (FileNotFoundException e) {
                            ToastUtils.showShort(getString(R.string.file_not_found),R.color.or4, getResources().getDrawable(R.drawable.button_white1_background));
                            e.printStackTrace();
                        } catch (IOException e) {
                            ToastUtils.showShort(getString(R.string.save_error),R.color.or4, getResources().getDrawable(R.drawable.button_white1_background));
                            e.printStackTrace();
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            ToastUtils.showShort(getString(R.string.image_save_failed),R.color.or4, getResources().getDrawable(R.drawable.button_white1_background));
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtils.showShort(getString(R.string.image_save_failed),R.color.or4, getResources().getDrawable(R.drawable.button_white1_background));
                        }
                    }
                }
            });
            button_save.setVisibility(View.VISIBLE);
            button_zf.setVisibility(View.VISIBLE);
            canSave = true;
            button_save.setEnabled(true);
            button_zf.setEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each dialog still flagged as showing is dismissed and shown again on resume, so a
        // pending result stays visible when the user returns.
        if (successDialog != null && successDialog.isShowing()) {
            successDialog.dismiss();
            successDialog.show();
        }
        if (failDialog != null && failDialog.isShowing()) {
            failDialog.dismiss();
            failDialog.show();
        }
        if (inhandDialog != null && inhandDialog.isShowing()) {
            inhandDialog.dismiss();
            inhandDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing messages and nulling the handler makes a still-running showCodeView() thread
        // send nothing, and keeps handleMessage from touching destroyed views.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (timerHours != null) {
            timerHours.cancel();
            timerHours = null;
        }
        // Frees the last decoded code image. The temporary code.jpg is then removed as well.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        if (mTwoDimenCodeFile != null && mTwoDimenCodeFile.exists()) {
            mTwoDimenCodeFile.delete();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 200 is the request code passed in checkPermissionAndSave().
        if (requestCode == 200) {
            // Only grantResults[0] is checked, which is READ_EXTERNAL_STORAGE given the order of
            // the request array. A cancelled request yields an empty array and lands in the denial
            // toast.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveFile();
            } else {
                ToastUtils.showShort(getString(R.string.permission_denied),R.color.or4, getResources().getDrawable(R.drawable.button_white1_background));
            }
        }
    }
}
