/*
 * Collects a feedback form and sends it through ApiProxy.commitFeedback. The form has a category
 * picked by radio buttons, a detail text, a contact and up to five images. Text watchers and radio
 * clicks update one shared Flags object, and the title submit button is enabled only when
 * category, detail and a valid contact are all present. Images come from the ImagePicker after a
 * storage permission check and are held in selectedPhotos, which the PhoneImgAdapter shows in a
 * horizontal list. On submit, selected images are uploaded through UploadHelper first and the
 * returned file name is passed to the commit, while a progress dialog stays up until
 * uploadFinished runs on each success or failure path.
 */
package com.ft.login.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;

import com.ft.login.R;
import com.ft.login.activity.adapter.PhoneImgAdapter;
import com.ft.login.activity.helper.UploadHelper;
import com.ft.login.activity.usercenter.SwitchAccountActivity;
import com.ft.login.api.ApiProxy;
import com.ft.login.base.BaseActivity;
import com.ft.login.bean.BaseJsonResponse;
import com.ft.login.bean.PhoneImgInfoData;
import com.ft.login.utils.EditTextHelper;
import com.ft.login.view.AlphaButton;
import com.ft.login.view.HorizontalListView;
import com.ft.login.view.PromptDialog;
import com.github.shadowsocks.utils.ToastUtils;
import com.xzh.imagepicker.ImagePicker;
import com.xzh.imagepicker.bean.MediaFile;
import com.xzh.imagepicker.utils.PermissionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FeedbackActivity extends BaseActivity {
    public static String TAG = "FeedbackActivity";
    private static final int TYPE_OTHER = 3, TYPE_SPEED = 4, TYPE_RECHARGE = 5;
    /**
     * selectedPhotos is the list backing the adapter, so each change to it is followed by
     * notifyDataSetChanged, and each item's id is kept equal to its index.
     */
    public LinkedList<PhoneImgInfoData> selectedPhotos = new LinkedList<>();
    /**
     * Compared against selectedPhotos in onClickSubmit: when the two sizes are equal, the upload
     * step is skipped.
     */
    public LinkedList<PhoneImgInfoData> uploadPhotos = new LinkedList<>();
    private final Flags flags = new Flags();
    /**
     * Stays -1 until a radio button is chosen, then holds one of the TYPE_ values, which is sent
     * as the feedback type.
     */
    private int selectedType = -1;
    private EditText advise_et, contact_et;
    private Dialog dia;
    private AlphaButton select_img_btn;

    private static final int REQUEST_SELECT_IMAGES_CODE = 0x01;
    private HorizontalListView upload_img_lv;
    private PhoneImgAdapter phoneAdapter;
    private AlphaButton clear_btn, title_submit_bu;
    private Dialog promptDia;

    /**
     * Holds the three form conditions; isEnabled is recomputed after each change to decide whether
     * submit is clickable.
     */
    private static final class Flags {
        boolean hasType, hasContact, hasDetail;

        boolean isEnabled() {
            return hasDetail && hasType && hasContact;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.user_feedback));
        title_submit_bu = findViewById(R.id.title_submit_bu);
        promptDia = new Dialog(this, R.style.edit_AlertDialog_style);
        findViewById(R.id.title_submit_bu).setOnClickListener(this);
        advise_et = findViewById(R.id.advise_et);
        contact_et = findViewById(R.id.contact_et);
        select_img_btn = findViewById(R.id.select_img_btn);
        clear_btn = findViewById(R.id.clear_btn);
        clear_btn.setVisibility(View.GONE);
        upload_img_lv = findViewById(R.id.upload_img_lv);
        select_img_btn.setOnClickListener(this);
        clear_btn.setOnClickListener(this);
        advise_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text, even only spaces, counts as detail.
                flags.hasDetail = !s.toString().isEmpty();
                title_submit_bu.setEnabled(flags.isEnabled());
            }
        });
        contact_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkContact(s.toString());
            }
        });
        // Built once here with the committing text and shown on each submit; uploadFinished
        // dismisses it.
        dia = new Dialog(this, R.style.edit_AlertDialog_style);
        String text = getString(R.string.committing);
        PromptDialog.startDialog(this, dia, false, text, false);
    }

    private void checkContact(String input) {
        // The validity rule lives in EditTextHelper; a rejected or empty input clears hasContact
        // and disables submit.
        flags.hasContact = EditTextHelper.INSTANCE.checkContact(input);
        title_submit_bu.setEnabled(flags.isEnabled());
    }

    @Override
    protected void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.del_iv:
                // The adapter tags each delete icon with its PhoneImgInfoData; without a tag there
                // is nothing to remove.
                PhoneImgInfoData photoInfo = (PhoneImgInfoData) v.getTag();
                if (photoInfo == null) {
                    return;
                }
                selectedPhotos.remove(photoInfo);
                if (selectedPhotos.size() == 0) {
                    upload_img_lv.setVisibility(View.GONE);
                }
                // Renumbers so ids match positions again, e.g. removing the second of three photos
                // leaves ids 0 and 1 instead of 0 and 2.
                for (int i = 0; i < selectedPhotos.size(); i++) {
                    selectedPhotos.get(i).setId(i);
                }
                phoneAdapter.notifyDataSetChanged();
                if (selectedPhotos.size() == 0) {
                    clear_btn.setVisibility(View.GONE);
                }
                break;
            case R.id.title_back:
                finish();
                break;
            case R.id.title_submit_bu:
                // Submit is disabled before the request so a second tap cannot send it again;
                // uploadFinished turns it back on.
                dia.show();
                title_submit_bu.setEnabled(false);
                onClickSubmit();
                break;
            case R.id.select_img_btn:
                // The limit of five matches setImageMaxCount in initPicker and the check in
                // uploadFinished.
                if (selectedPhotos.size() >= 5) {
                    ToastUtils.showShort(getString(R.string.upload_limit));
                    return;
                }
                // Stays disabled until the permission result or the picker result re-enables it,
                // which blocks opening a second picker.
                select_img_btn.setEnabled(false);
                checkPermission();
                break;
            case R.id.radio_other:
                selectedRadioType(TYPE_OTHER);
                break;
            case R.id.radio_recharge:
                selectedRadioType(TYPE_RECHARGE);
                break;
            case R.id.radio_speed:
                selectedRadioType(TYPE_SPEED);
                break;
            case R.id.clear_btn:
                clear_btn.setVisibility(View.GONE);
                selectedPhotos.clear();
                phoneAdapter.notifyDataSetChanged();
                if (selectedPhotos.size() == 0) {
                    upload_img_lv.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    private void onClickSubmit() {
        // With no photos, or with as many recorded uploads as selected photos, the commit goes out
        // with a null file name.
        if (selectedPhotos.size() == 0 || selectedPhotos.size() == uploadPhotos.size()) {
            // 没有图片或者已经上传成功
            feedbacksCommit(null);
        } else {
            List<File> fileList = new ArrayList<>();
            for (PhoneImgInfoData photo : selectedPhotos) {
                File file = new File(photo.getPath());
                fileList.add(file);
            }
            // The success callback receives a single file name, which becomes the commit's
            // fileName. On failure only a toast is shown, the dialog closes and nothing is
            // committed.
            UploadHelper uploadHelper = new UploadHelper();
            uploadHelper.uploadFiles(this, 1, fileList,
                    fileName -> {
                        Log.e(TAG, "upload multiple files success, file name:" + fileName);
                        feedbacksCommit(fileName);
                        return null;
                    }, (code, s) -> {
                        Log.e(TAG, "upload multiple files failed, code: " + code + ", message: " + s);
                        ToastUtils.showShort(R.string.failed_to_upload);
                        uploadFinished();
                        return null;
                    });
        }
    }

    private void selectedRadioType(int type) {
        selectedType = type;
        // Choosing any category sets hasType, and no path clears it again.
        flags.hasType = true;
        title_submit_bu.setEnabled(flags.isEnabled());
    }

    private void feedbacksCommit(final String fileName) {
        String content = advise_et.getText().toString();
        // The contact field's text is sent as the qq argument.
        String qq = contact_et.getText().toString();
        ApiProxy.INSTANCE.commitFeedback(this, selectedType, content, qq, fileName,
                new ApiProxy.RequestListener<BaseJsonResponse>() {
                    @Override
                    public void onSuccess(BaseJsonResponse body) {
                        uploadFinished();
                        // On success the dialog closes, and confirming the prompt finishes the
                        // activity.
                        PromptDialog.promptConfirmDialog(FeedbackActivity.this,
                                getString(R.string.submitted), (dialog, which) -> finish());
                    }

                    @Override
                    public void onLoginRequired() {
                        uploadFinished();
                        // uploadFinished enables submit unconditionally, so this line sets it back
                        // to the form's actual state.
                        title_submit_bu.setEnabled(flags.isEnabled());
                        SwitchAccountActivity.launchLogin(FeedbackActivity.this);
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        uploadFinished();
                        ToastUtils.showShort(message);
                        title_submit_bu.setEnabled(flags.isEnabled());
                    }
                });
    }

    private void uploadFinished() {
        // Re-enables submit, and the image button only below five photos. The dialog is dismissed
        // only while the activity is not finishing.
        title_submit_bu.setEnabled(true);
        if (selectedPhotos.size() < 5) {
            select_img_btn.setEnabled(true);
        }
        if (!isFinishing()) {
            dia.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both dialogs belong to this activity's window, so they are dismissed when it is
        // destroyed.
        if (promptDia != null && !isFinishing()) {
            promptDia.dismiss();
        }
        if (dia != null && dia.isShowing()) {
            dia.dismiss();
        }
    }


    //------------------------------------phone select image--------------------


    private static final int REQUEST_PERMISSION_STORAGE_CODE = 0x03;

    /**
     * 初始化图片选择器
     */
    private void initPicker() {
        // The picker is preloaded with the current selection, so the list it returns replaces the
        // selection rather than adding to it.
        String title = this.getString(R.string.phone_video);
        // 去掉视频
        ImagePicker imagePicker = ImagePicker.getInstance().setTitle(title).setSelectionMode(1).showImage(true).showVideo(false)
                .setImageMaxCount(5).setImageLoader(new GlideLoader(this));
        if (selectedPhotos != null && selectedPhotos.size() > 0) {
            ArrayList<MediaFile> images = new ArrayList<>();
            for (int i = 0; i < selectedPhotos.size(); i++) {
                images.add(selectedPhotos.get(i).getMediaFile());
            }
            imagePicker.setImages(images);
        } else {
            imagePicker.setImages(null);
        }
        imagePicker.start(this, REQUEST_SELECT_IMAGES_CODE);
    }

    /**
     * 检测权限
     */
    private void checkPermission() {
        // Without read permission a request goes out, and initPicker then runs from
        // onRequestPermissionsResult once it is granted.
        if (!PermissionUtil.checkReadExternalPermission(this)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_STORAGE_CODE);
        } else {
            initPicker();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_STORAGE_CODE) {
            if (PermissionUtil.checkReadExternalPermission(this)) {
                initPicker();
            } else {
                // On denial the picker never opens, so the button disabled in mOnClick is
                // re-enabled here.
                select_img_btn.setEnabled(true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Re-enabled for any result, including a cancel, because it was disabled before the picker
        // opened.
        if (select_img_btn != null) {
            select_img_btn.setEnabled(true);
        }
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_SELECT_IMAGES_CODE:
                if (selectedPhotos != null) {
                    // The picker result is the full new selection, so the old list is emptied
                    // first.
                    selectedPhotos.clear();
                    if (phoneAdapter != null) {
                        phoneAdapter.notifyDataSetChanged();
                    }
                }
                // The "selectItems" extra holds the list of MediaFile items the picker returned.
                List<MediaFile> select = (List<MediaFile>) data.getSerializableExtra("selectItems");
                for (int k = 0; k < select.size(); k++) {
                    String path = select.get(k).getPath();
                    File file = new File(path);
                    String name = file.getName();
                    // 需要上传的路径
                    PhoneImgInfoData one = new PhoneImgInfoData(selectedPhotos.size(), select.get(k).getPath(),
                            name);
                    one.setDuration(select.get(k).getDuration());
                    one.setType(select.get(k).getType());
                    one.setMediaFile(select.get(k));
                    selectedPhotos.add(one);
                }
                clear_btn.setVisibility(View.VISIBLE);
                if (phoneAdapter == null) {
                    // The adapter is created on the first result and reused afterwards. Item
                    // clicks go to this activity's onClick, and the del_iv case in mOnClick finds
                    // the photo through the view's tag.
                    phoneAdapter = new PhoneImgAdapter(this, R.layout.phone_img_item, selectedPhotos, this::onClick);
                    upload_img_lv.setAdapter(phoneAdapter);
                    upload_img_lv.setVisibility(View.VISIBLE);
                } else {
                    upload_img_lv.setVisibility(View.VISIBLE);
                    phoneAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

}
