/*
 * Lets the user compose and publish a community post of one of three kinds, chosen by tab: two
 * short opposing viewpoints, a list of 2 to 10 options, or a title alone. Tab clicks swap the
 * visible panels and keep a separate title draft for each kind in editContext, indexed by type -
 * 1. The submit button runs submitData, which checks the input for the current type and fills
 * option. It then calls uploadImage, which uploads the cropped picture if one is set and passes
 * the returned server path to publish, or else calls publish directly. A picture comes from the
 * dialog through doHandlerPhoto and onActivityResult, using request codes 1 for camera, 2 for
 * gallery and 3 for crop.
 */
package com.renvovel.knarfytrebil.player.community;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.dialog.ModifyHeaderImageDialog;
import com.renvovel.knarfytrebil.player.module.HttpCommonModule;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.PhotoUtils;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.permission.RxPermissions;
import com.renvovel.knarfytrebil.player.view.NoDoubleClickListener;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddChoiceActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout backImage = null;
    private EditText et_add_choice_content = null;
    private ImageView iv_add_choice = null;
    private ImageView iv_add_choice_upload = null;
    private ImageView iv_add_choice_delete = null;
    private Button btn_add_choice = null;
    /**
     * Tapping this tab selects type 1 and shows the two 6-character viewpoint fields et_a and
     * et_b.
     */
    private LinearLayout ll_pk = null;//PK选项
    private LinearLayout ll_pk_choice = null;
    private EditText et_a = null;
    private EditText et_b = null;
    /**
     * Tapping this tab selects type 2 and shows the list of option rows held in ll_biaotai_choice.
     */
    private LinearLayout ll_choice = null;//表态选项
    private LinearLayout ll_biaotai_show = null;
    private LinearLayout ll_biaotai_choice = null;
    private ImageView iv_add_biaotai_choice = null;
    /**
     * Tapping this tab selects type 3, which hides both option panels so only the title is sent.
     */
    private LinearLayout ll_topic = null;//话题选项
    /**
     * Set by the empty-row scan in submitData; true means some option row was blank, so nothing is
     * submitted.
     */
    private boolean isChoice = false;
    private int type = 1;//1是pk，2是表态，3是话题
    /**
     * Option texts gathered by submitData for the current attempt and turned into option[i] form
     * fields by publish.
     */
    private String imageUrl = null;
    private List<String> option = new ArrayList<>();
    /**
     * Offers gallery or camera; its callbacks map to doHandlerPhoto(2) and doHandlerPhoto(1).
     */
    private ModifyHeaderImageDialog dialog = null;
    /**
     * Output URI of the crop step; non-null means a picture is attached and uploadImage will
     * upload it before publishing.
     */
    private Uri cropPhotoUri = null;
    /**
     * File the camera writes to, kept so request 1 in onActivityResult can build a URI for it.
     */
    private File cameraFile = null;
    private CustomWaitDialog waitDialog = null;
    /**
     * Title drafts for the three types at indexes 0, 1 and 2, saved and restored as the user
     * switches tabs.
     */
    private String[] editContext = new String[]{"", "", ""};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_choice);
        // initView must run before initEnvent, because initEnvent attaches remove handlers to the
        // two option rows that initView inflates.
        initView();
        initEnvent();
        dialog = new ModifyHeaderImageDialog();
        dialog.setCallBack(new ModifyHeaderImageDialog.CallBack() {
            @Override
            public void onLocal() {
                // Code 2 also serves as the gallery request code checked in onActivityResult.
                doHandlerPhoto(2);
            }

            @Override
            public void onCamera() {
                // Code 1 also serves as the camera request code checked in onActivityResult.
                doHandlerPhoto(1);
            }
        });
    }

    /**
     * Looks up the views, caps the viewpoint fields at 6 characters, and starts the option list
     * with two rows, each capped at 15 characters.
     */
    private void initView() {
        backImage = findViewById(R.id.backImage);
        et_add_choice_content = findViewById(R.id.et_add_choice_content);
        iv_add_choice = findViewById(R.id.iv_add_choice);
        iv_add_choice_upload = findViewById(R.id.iv_add_choice_upload);
        iv_add_choice_delete = findViewById(R.id.iv_add_choice_delete);
        btn_add_choice = findViewById(R.id.btn_add_choice);
        ll_pk = findViewById(R.id.ll_pk);
        ll_pk_choice = findViewById(R.id.ll_pk_choice);
        et_a = findViewById(R.id.et_a);
        et_b = findViewById(R.id.et_b);
        et_a.addTextChangedListener(new MaxLengthWatcher(6, et_a));
        et_b.addTextChangedListener(new MaxLengthWatcher(6, et_b));
        ll_choice = findViewById(R.id.ll_choice);
        ll_biaotai_show = findViewById(R.id.ll_biaotai_show);
        ll_biaotai_choice = findViewById(R.id.ll_biaotai_choice);
        iv_add_biaotai_choice = findViewById(R.id.iv_add_biaotai_choice);
        // Each row is inflated from childitem_add_choice; the code relies on child 0 being its
        // EditText and child 1 its remove control.
        LinearLayout child = (LinearLayout) getLayoutInflater().inflate(R.layout.childitem_add_choice, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The first row has no top margin, while every later row gets a top margin of 15.
        params.setMargins(0, 0, 0, 0);
        child.setLayoutParams(params);
        ll_biaotai_choice.addView(child);
        EditText et_choice_content = (EditText) child.getChildAt(0);
        et_choice_content.setHint("选项" + 1);
        et_choice_content.addTextChangedListener(new MaxLengthWatcher(15, et_choice_content));
        LinearLayout child1 = (LinearLayout) getLayoutInflater().inflate(R.layout.childitem_add_choice, null);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.setMargins(0, 15, 0, 0);
        child1.setLayoutParams(params1);
        ll_biaotai_choice.addView(child1);
        EditText et_choice_content1 = (EditText) child1.getChildAt(0);
        et_choice_content1.setHint("选项" + 2);
        et_choice_content1.addTextChangedListener(new MaxLengthWatcher(15, et_choice_content1));
        // Hints are numbered from 1, so the two starting rows read 选项1 and 选项2, and every removal
        // renumbers them.
        ll_biaotai_choice.setVisibility(View.VISIBLE);
        ll_topic = findViewById(R.id.ll_topic);
        waitDialog = new CustomWaitDialog(this);
    }

    /**
     * Wires clicks and gives the two starting option rows their remove handlers; rows added later
     * get theirs in onClick.
     */
    private void initEnvent() {
        backImage.setOnClickListener(this);
        iv_add_choice_upload.setOnClickListener(this);
        iv_add_choice_delete.setOnClickListener(this);
        // Submission goes through NoDoubleClickListener rather than this activity's onClick.
        btn_add_choice.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                submitData();
            }
        });
        ll_pk.setOnClickListener(this);
        ll_choice.setOnClickListener(this);
        iv_add_biaotai_choice.setOnClickListener(this);
        ll_topic.setOnClickListener(this);
        iv_add_choice.setOnClickListener(this);
        LinearLayout child = (LinearLayout) ll_biaotai_choice.getChildAt(0);
        View rem_choice = child.getChildAt(1);
        // Removal is refused while exactly 2 rows remain, so the list never drops below two.
        // Otherwise the add button is shown again and the remaining rows are renumbered from 1.
        rem_choice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ll_biaotai_choice.getChildCount() == 2) {
                    ViewUtils.showMiddleToast("至少要有2个选项");
                } else {
                    iv_add_biaotai_choice.setVisibility(View.VISIBLE);
                    // This handler removes the row currently at index 0 of the list.
                    ll_biaotai_choice.removeView(ll_biaotai_choice.getChildAt(0));
                    if (ll_biaotai_choice.getChildCount() == 0) {
                        ll_biaotai_choice.setVisibility(View.GONE);
                    } else {
                        for (int i = 0; i < ll_biaotai_choice.getChildCount(); i++) {
                            LinearLayout lin = (LinearLayout) ll_biaotai_choice.getChildAt(i);
                            EditText et = (EditText) lin.getChildAt(0);
                            et.setHint("选项" + (i + 1));
                        }
                    }
                }
            }
        });
        LinearLayout child1 = (LinearLayout) ll_biaotai_choice.getChildAt(1);
        View rem_choice1 = child1.getChildAt(1);
        rem_choice1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ll_biaotai_choice.getChildCount() == 2) {
                    ViewUtils.showMiddleToast("至少要有2个选项");
                } else {
                    iv_add_biaotai_choice.setVisibility(View.VISIBLE);
                    // This handler removes the row that contains the tapped control.
                    ll_biaotai_choice.removeView((View) v.getParent());
                    if (ll_biaotai_choice.getChildCount() == 0) {
                        ll_biaotai_choice.setVisibility(View.GONE);
                    } else {
                        for (int i = 0; i < ll_biaotai_choice.getChildCount(); i++) {
                            LinearLayout lin = (LinearLayout) ll_biaotai_choice.getChildAt(i);
                            EditText et = (EditText) lin.getChildAt(0);
                            et.setHint("选项" + (i + 1));
                        }
                    }
                }
            }
        });
    }

    /**
     * Handles the back button, picture controls, tab switching and adding option rows.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backImage:
                finish();
                break;
            case R.id.iv_add_choice_upload:
                dialog.show(getSupportFragmentManager(), null);
                break;
            // Tapping the preview reopens the picker only when a picture is already attached.
            case R.id.iv_add_choice:
                if (cropPhotoUri != null) {
                    dialog.show(getSupportFragmentManager(), null);
                }
                break;
            case R.id.iv_add_choice_delete:
                // Clearing the URI means uploadImage will publish with no image, and the preview
                // goes back to the placeholder.
                cropPhotoUri = null;
                iv_add_choice.setImageResource(R.mipmap.community_back);
                iv_add_choice_delete.setVisibility(View.GONE);
                break;
            // Tab switch to type 1: highlight its icon, show the viewpoint panel and hide the
            // option list.
            case R.id.ll_pk:
                ((ImageView) ll_pk.getChildAt(0)).setImageResource(R.mipmap.pk_shixin);
                ((ImageView) ll_choice.getChildAt(0)).setImageResource(R.mipmap.choice_line);
                ((ImageView) ll_topic.getChildAt(0)).setImageResource(R.mipmap.topic_line);
                ll_pk_choice.setVisibility(View.VISIBLE);
                ll_biaotai_show.setVisibility(View.GONE);
                // The title is saved under the old type before type changes. For example, going
                // from type 2 to 1 stores the text in editContext[1] and then loads
                // editContext[0].
                if (et_add_choice_content.getText() != null && !TextUtils.isEmpty(et_add_choice_content.getText().toString())) {
                    editContext[type - 1] = et_add_choice_content.getText().toString();
                } else {
                    editContext[type - 1] = "";
                }
                type = 1;
                et_add_choice_content.setText(editContext[type - 1]);
                // This puts the cursor at the end of the restored draft.
                et_add_choice_content.setSelection(editContext[type - 1].length());
                break;
            case R.id.ll_choice:
                ((ImageView) ll_pk.getChildAt(0)).setImageResource(R.mipmap.pk_line);
                ((ImageView) ll_choice.getChildAt(0)).setImageResource(R.mipmap.choice_shixin);
                ((ImageView) ll_topic.getChildAt(0)).setImageResource(R.mipmap.topic_line);
                ll_pk_choice.setVisibility(View.GONE);
                ll_biaotai_show.setVisibility(View.VISIBLE);
                if (et_add_choice_content.getText() != null && !TextUtils.isEmpty(et_add_choice_content.getText().toString())) {
                    editContext[type - 1] = et_add_choice_content.getText().toString();
                } else {
                    editContext[type - 1] = "";
                }


                // Saving happens before this assignment, so the draft goes to the tab being left.
                type = 2;
                et_add_choice_content.setText(editContext[type - 1]);
                et_add_choice_content.setSelection(editContext[type - 1].length());
                break;
            case R.id.iv_add_biaotai_choice:
                // Declared final so the remove handler below can capture and remove exactly this
                // row.
                final LinearLayout child = (LinearLayout) getLayoutInflater().inflate(R.layout.childitem_add_choice, null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 15, 0, 0);
                // The add button hides when 9 rows exist before this one is added, so the list
                // stops at 10 rows.
                if (ll_biaotai_choice.getChildCount() == 9) {
                    iv_add_biaotai_choice.setVisibility(View.GONE);
                }
                child.setLayoutParams(params);
                ll_biaotai_choice.addView(child);
                EditText et_choice_content = (EditText) child.getChildAt(0);
                // The hint uses the count after adding, so a row added as the third reads 选项3.
                et_choice_content.setHint("选项" + ll_biaotai_choice.getChildCount());
                et_choice_content.addTextChangedListener(new MaxLengthWatcher(15, et_choice_content));
                View rem_choice = child.getChildAt(1);
                rem_choice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This follows the same rule as the starting rows: at least two rows must
                        // remain.
                        if (ll_biaotai_choice.getChildCount() == 2) {
                            ViewUtils.showMiddleToast("至少要有2个选项");
                        } else {
                            iv_add_biaotai_choice.setVisibility(View.VISIBLE);
                            ll_biaotai_choice.removeView(child);
                            if (ll_biaotai_choice.getChildCount() == 0) {
                                ll_biaotai_choice.setVisibility(View.GONE);
                            } else {
                                for (int i = 0; i < ll_biaotai_choice.getChildCount(); i++) {
                                    LinearLayout lin = (LinearLayout) ll_biaotai_choice.getChildAt(i);
                                    EditText et = (EditText) lin.getChildAt(0);
                                    et.setHint("选项" + (i + 1));
                                }
                            }
                        }
                    }
                });
                break;
            case R.id.ll_topic:
                ((ImageView) ll_pk.getChildAt(0)).setImageResource(R.mipmap.pk_line);
                ((ImageView) ll_choice.getChildAt(0)).setImageResource(R.mipmap.choice_line);
                ((ImageView) ll_topic.getChildAt(0)).setImageResource(R.mipmap.topic_shixin);
                ll_pk_choice.setVisibility(View.GONE);
                ll_biaotai_show.setVisibility(View.GONE);
                if (et_add_choice_content.getText() != null && !TextUtils.isEmpty(et_add_choice_content.getText().toString())) {
                    editContext[type - 1] = et_add_choice_content.getText().toString();
                } else {
                    editContext[type - 1] = "";
                }


                // Topic posts use only the title and type fields, with no options.
                type = 3;
                et_add_choice_content.setText(editContext[type - 1]);
                et_add_choice_content.setSelection(editContext[type - 1].length());
                break;
            default:

                break;
        }
    }

    /**
     * Checks the input for the current type in order, shows a toast for the first problem found,
     * and only on success fills option and calls uploadImage.
     */
    private void submitData() {
        // options are collected anew on every attempt
        option.clear();
        if (type == 1) {
            // The emptiness check trims the title, but the 100-character limit counts the
            // untrimmed text.
            if (TextUtils.isEmpty(et_add_choice_content.getText().toString().trim())) {
                ViewUtils.showMiddleToast("请填写主题");
            } else if (et_add_choice_content.getText().length() > 100) {
                ViewUtils.showMiddleToast("字数不能超过100");
            } else if (TextUtils.isEmpty(et_a.getText().toString())) {
                ViewUtils.showMiddleToast("请填写观点1");
            } else if (TextUtils.isEmpty(et_b.getText().toString())) {
                ViewUtils.showMiddleToast("请填写观点2");
            } else {
                // Viewpoints are added as typed, without trimming; each field already holds at
                // most 6 characters.
                option.add(et_a.getText().toString());
                option.add(et_b.getText().toString());
                uploadImage();
            }
        } else if (type == 2) {
            if (TextUtils.isEmpty(et_add_choice_content.getText().toString().trim())) {
                ViewUtils.showMiddleToast("请填写主题");
            } else if (et_add_choice_content.getText().length() > 100) {
                ViewUtils.showMiddleToast("字数不能超过100");
            } else if (ll_biaotai_choice.getChildCount() == 0) {
                ViewUtils.showMiddleToast("不能没有选项");
            } else if (ll_biaotai_choice.getChildCount() < 2) {
                ViewUtils.showMiddleToast("至少要有2个选项");
            } else {
                // This scan stops at the first blank row and names it by its 1-based position; for
                // example, a blank third row gives 请填写选项3内容.
                for (int i = 0; i < ll_biaotai_choice.getChildCount(); i++) {
                    LinearLayout lin = (LinearLayout) ll_biaotai_choice.getChildAt(i);
                    EditText et = (EditText) lin.getChildAt(0);
                    if (TextUtils.isEmpty(et.getText().toString().trim())) {
                        ViewUtils.showMiddleToast("请填写选项" + (i + 1) + "内容");
                        isChoice = true;
                        break;
                    } else {
                        isChoice = false;
                    }
                }
                if (!isChoice) {
                    // The second pass runs only if every row is filled, and it adds each option
                    // trimmed, in list order.
                    for (int i = 0; i < ll_biaotai_choice.getChildCount(); i++) {
                        LinearLayout lin = (LinearLayout) ll_biaotai_choice.getChildAt(i);
                        EditText et = (EditText) lin.getChildAt(0);
                        option.add(et.getText().toString().trim());
                    }
                    uploadImage();
                }
            }
        } else {
            if (TextUtils.isEmpty(et_add_choice_content.getText().toString().trim())) {
                ViewUtils.showMiddleToast("请填写主题");
            } else if (et_add_choice_content.getText().length() > 100) {
                ViewUtils.showMiddleToast("字数不能超过100");
            } else {
                uploadImage();
            }
        }

    }

    /**
     * Without a picture this goes straight to publish with a null path. With one, it shows the
     * wait dialog and uploads the cropped bitmap, and only a response with code 0 leads to publish
     * with the returned path.
     */
    private void uploadImage() {
        if (cropPhotoUri == null) {
            publish(null);
        } else {
            if (!waitDialog.isShowing()) {
                waitDialog.show();
            }
            HttpUtil.uploadFile("https://api.example/client2/v2/community/update-img-input?access-token=" + FileUtils.getToken(), FileUtils.storeImageAsFile(PhotoUtils.getBitmapFromUri(cropPhotoUri, this)), new ResHandler<AvaterModule>() {
                @Override
                public void success(AvaterModule avaterModule) {
                    // A null response shows nothing, and a non-zero code shows the server message;
                    // in both cases the post is not published.
                    if (null == avaterModule || avaterModule.getCode() != 0) {
                        if (avaterModule != null) {
                            ViewUtils.showMiddleToast(avaterModule.getMsg());
                        }
                    } else {
                        publish(avaterModule.getData().getPath());
                    }
                }

                @Override
                public void complete() {
                    // complete closes the wait dialog after the upload, whatever the outcome.
                    waitDialog.dismiss();
                }
            });
        }


    }

    /**
     * Builds the form: the trimmed title, option[0] to option[n-1] in list order, image if a path
     * exists, and type as 1, 2 or 3. It then posts the form and, on code 0, broadcasts the type
     * and closes the screen.
     */
    private void publish(String path) {
        Map<String, String> map = new HashMap<>();
        map.put("title", et_add_choice_content.getText().toString().trim());
        if (option != null && option.size() > 0) {
            for (int i = 0; i < option.size(); i++) {
                map.put("option[" + i + "]", option.get(i));
            }
        }
        // An empty or null path leaves out the image field altogether.
        if (!TextUtils.isEmpty(path)) {
            map.put("image", path);
        }
        map.put("type", String.valueOf(type));
        if (!waitDialog.isShowing()) {
            waitDialog.show();
        }
        HttpUtil.httpPostArray("https://api.example/client2/v2/community/add-choice?access-token=" + FileUtils.getToken(), map, new ResHandler<HttpCommonModule>() {
            @Override
            public void success(HttpCommonModule module) {
                if (module.getCode() == 0) {
                    ViewUtils.showMiddleToast("发布成功");
                    // The broadcast carries the published type in the type extra.
                    Intent intent = new Intent("com.gracepay.addchoice");
                    intent.putExtra("type", type);
                    sendBroadcast(intent);
                    finish();
                } else {
                    ViewUtils.showMiddleToast(module.getMsg());
                }
            }

            @Override
            public void complete() {
                waitDialog.dismiss();
            }
        });
    }

    //点击焦点外区域时隐藏软键盘
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Checks only on ACTION_DOWN, and always passes the event on, so the tapped view still
        // gets its touch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 获得当前得到焦点的View
            View v = getCurrentFocus();
            if (isHideInput(v, ev)) {
                HideSoftInput(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // 判定是否需要隐藏
    private boolean isHideInput(View v, MotionEvent ev) {
        // Returns true only when the focused view is an EditText and the touch falls outside its
        // bounds. For a field at left 40, top 200, 300 wide and 80 high, the inside box is x in
        // (40, 340) and y in (200, 280), so a touch at (100, 300) counts as outside.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // Strict comparisons mean a touch exactly on the field's edge counts as outside.
            if (ev.getX() > left && ev.getX() < right
                    && ev.getY() > top && ev.getY() < bottom) {
                // 点击的是输入框区域，保留点击EditText的事件
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    // 隐藏软键盘
    private void HideSoftInput(IBinder token) {
        // A null token means there is no window to hide the keyboard from, so nothing is done.
        if (token != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(token,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    Uri photoUri;
                    // From API 23 up, the camera file is shared through FileProvider with the
                    // package name as authority; older versions use a plain file URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        photoUri = FileProvider.getUriForFile(this, getPackageName(), cameraFile);
                    } else {
                        photoUri = Uri.fromFile(cameraFile);
                    }
                    // The crop is requested at a 16:9 aspect ratio under request code 3, and its
                    // output URI is kept in cropPhotoUri before the crop returns.
                    cropPhotoUri = PhotoUtils.cropImageUri(this, photoUri, null, 16, 9, 0, 0, 3);
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    // The gallery result's data URI is the crop source.
                    cropPhotoUri = PhotoUtils.cropImageUri(this, data.getData(), null, 16, 9, 0, 0, 3);
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    // Clearing first forces a reload, because ImageView skips setImageURI when
                    // given the same URI it already shows.
                    iv_add_choice.setImageURI(null);
                    iv_add_choice.setImageURI(cropPhotoUri);
                    // The delete button appears only once a crop has returned successfully.
                    iv_add_choice_delete.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Needs mounted external storage. Code 2 asks for storage permission and opens the gallery;
     * any other code asks for camera and storage and starts the camera.
     */
    public void doHandlerPhoto(int requestCode) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            ViewUtils.showMiddleToast("请插入存储卡");
            return;
        }
        if (requestCode == 2) {
            new RxPermissions(this)
                    .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) {
                            if (aBoolean) {
                                // Request code 2 matches the gallery case in onActivityResult.
                                PhotoUtils.openPic(AddChoiceActivity.this, 2);
                            } else {
                                ViewUtils.showMiddleToast(getString(R.string.storage_toast));
                            }
                        }
                    });
        } else {
            new RxPermissions(this)
                    .request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) {
                            if (aBoolean) {
                                // The returned file is kept so the request-1 result can find the
                                // photo.
                                cameraFile = PhotoUtils.takePicture(AddChoiceActivity.this, "publish.jpeg", 1);
                            } else {
                                ViewUtils.showMiddleToast(getString(R.string.camera_toast));
                            }
                        }
                    });
        }
    }

    /**
     * Enforces a character limit while typing. For example, with a limit of 6, a seventh character
     * cuts the text back to its first 6 characters, moves the cursor from 7 to 6 and shows a
     * toast.
     */
    class MaxLengthWatcher implements TextWatcher {
        private int maxLen = 0;
        private EditText editText = null;

        public MaxLengthWatcher(int maxLen, EditText editText) {
            this.maxLen = maxLen;
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            Editable editable = editText.getText();
            int len = editable.length();

            if (len > maxLen) {
                int selEndIndex = Selection.getSelectionEnd(editable);
                String str = editable.toString();
                //截取新字符串
                String newStr = str.substring(0, maxLen);
                // setText calls this watcher again, but the length then equals maxLen, so the cut
                // happens only once.
                editText.setText(newStr);
                editable = editText.getText();

                //新字符串的长度
                int newLen = editable.length();
                //旧光标位置超过字符串长度
                if (selEndIndex > newLen) {
                    // The old cursor position can go past the shortened text, so it is clamped to
                    // the new end.
                    selEndIndex = editable.length();
                }
                //设置新光标所在的位置
                Selection.setSelection(editable, selEndIndex);

                ViewUtils.showMiddleToast("请不要超过" + maxLen + "个字");
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }

    }

    /**
     * Upload response; publish reads data.path from it.
     */
    private class AvaterModule extends HttpCommonModule {
        private AvaterInfo data;

        public AvaterInfo getData() {
            return data;
        }

        public void setData(AvaterInfo data) {
            this.data = data;
        }
    }

    /**
     * Stored-image details from the upload response; path is the value sent to publish as the
     * image field.
     */
    private class AvaterInfo {
        private String url;
        private String path;

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return "AvaterInfo{" +
                    "url='" + url + '\'' +
                    ", path='" + path + '\'' +
                    '}';
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

}
