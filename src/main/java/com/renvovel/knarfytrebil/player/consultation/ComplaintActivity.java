/*
 * Collects a complaint about a counselor. The user picks one of four causes from a drop-down
 * popup, writes an explanation, and submits both along with the record and counselor ids taken
 * from the intent. onClick is the one listener for the back icon, the cause row, the option rows
 * inside the popup and the submit button. initPopupWindow builds the popup once, dims the screen
 * while it is up and marks the last chosen option through checkedIndex, which the option cases
 * set. On success, submit broadcasts a refresh of the consultation records and finishes.
 */
package com.renvovel.knarfytrebil.player.consultation;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.module.HttpCommonModule;
import com.renvovel.knarfytrebil.player.third3.httpzoid.HttpResponse;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

public class ComplaintActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout rlChooseCause;//选择投诉原因
    private EditText etCause; //投诉原因
    private EditText etComplaintExplain;  //投诉说明
    private TextView tvSubmit; //提交
    /**
     * Screen width in pixels, read in onCreate and used to size the popup.
     */
    private int width;

    private PopupWindow popupWindow;
    private View customView = null;
    private ViewGroup viewGroup = null;
    private LinearLayout ll;
    private RelativeLayout llChild;
    private ImageView ivCheck;
    /**
     * Index of the chosen cause among the popup's rows, -1 until one is picked: bad attitude 0, no
     * advice 1, not professional 2, values mismatch 3.
     */
    private int checkedIndex = -1;
    //上个页面传过来的数据
    private String recordId ="1";
    /**
     * Both ids are overwritten in onCreate by the intent's extras, which come back null when
     * absent.
     */
    private String counselorId ="16" ;
    //业务参数
    private String complaintCause;
    /**
     * Filled from the explanation field at submit time; complaintCause is set only by choosing an
     * option.
     */
    private String complaintContent;
    private TextView tv_complaint_word_count = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consultation_complaint);
        findViewById(R.id.backImage).setOnClickListener(this);
        //找到控件
        rlChooseCause = (RelativeLayout) findViewById(R.id.choose_cause);
        etCause = (EditText) findViewById(R.id.et_cause);
        etComplaintExplain = (EditText) findViewById(R.id.et_complaint_explain);
        //设置监听
        rlChooseCause.setOnClickListener(this);
        tvSubmit = (TextView) findViewById(R.id.submit);
        tvSubmit.setOnClickListener(this);
        //获取intent传过来的数据
        Intent intent = getIntent();
        if (null != intent) {
            counselorId = intent.getStringExtra("counselor_id"); //咨询师ID
            recordId = intent.getStringExtra("record_id"); //recordId
        }
        tv_complaint_word_count = (TextView) findViewById(R.id.tv_complaint_word_count);
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        width = outMetrics.widthPixels;

        // Live counter shown as length/200; for example, 37 characters shows "37/200".
        etComplaintExplain.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tv_complaint_word_count.setText(s.length() + "/200");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backImage:
                finish();
                break;
            // The popup is set up again on every open so the check marks follow checkedIndex, then
            // it drops below the cause row with no offset.
            case R.id.choose_cause:
                //初始化
                initPopupWindow();
                //显示PopupWindow
                popupWindow.showAsDropDown(rlChooseCause,0,0);
                break;
            // Each option case stores its index for the check mark, shows the cause text, keeps it
            // for submit and closes the popup.
            case R.id.ll_value_dismatch:
                checkedIndex = 3;
                etCause.setText("价值观不符");
                complaintCause = "价值观不符";
                if (null != popupWindow && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;

            case R.id.ll_no_professional:
                checkedIndex = 2;
                etCause.setText("专业度不够");
                complaintCause = "专业度不够";
                if (null != popupWindow && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;
            case R.id.ll_no_advice:
                checkedIndex = 1;
                etCause.setText("未收到任何建议");
                complaintCause = "未收到任何建议";
                if (null != popupWindow && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;
            case R.id.ll_bad_attitude:
                checkedIndex = 0;
                etCause.setText("态度不好");
                complaintCause = "态度不好";
                if (null != popupWindow && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;
            case R.id.submit:
                // The cause is checked first; the explanation must then be non-empty, and since it
                // is not trimmed, spaces alone pass.
                if (TextUtils.isEmpty(complaintCause)){
                    ViewUtils.showMiddleToast("请选择投诉原因");
                    return;
                }
                complaintContent = etComplaintExplain.getText().toString();
                if (TextUtils.isEmpty(complaintContent)) {
                    ViewUtils.showMiddleToast("投诉说明不能为空");
                } else {
                    tvSubmit.setEnabled(false);  //防止提交重复
                    // Greyed as well as disabled until one of the request callbacks restores it.
                    tvSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_button_grey));
                    submit();
                }

                break;
        }
    }

    /**
     * Posts record id, counselor id, cause and explanation, with the access token in the URL.
     * Every callback re-enables the button and restores its background, so it comes back after
     * success, a network failure or an error response.
     */
    private void submit() {
        String url = "https://t-api.counseling.example/client2/v1/counseling/complain?access-token=" + FileUtils.getToken();
        Map params = new HashMap();
        params.put("record_id", recordId);
        params.put("counselor_id", counselorId);
        params.put("cause", complaintCause);
        params.put("content", complaintContent);
        HttpUtil.http(url, params, new ResHandler<HttpCommonModule>() {
            @Override
            public void success(HttpCommonModule httpCommonModule) {
                tvSubmit.setEnabled(true);
                tvSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_button_noborder_background));
                // Code 0 means the complaint was filed; other codes show the server's message and
                // keep the form as it is.
                if (httpCommonModule.getCode() == 0) {
                    ViewUtils.showMiddleToast("投诉成功");
                    sendBroadcast(new Intent("com.renvovel.action.refresh_consultation_record"));
                    finish();
                } else {
                    ViewUtils.showMiddleToast(httpCommonModule.getMsg());
                }
            }

            @Override
            public void failure(NetworkError networkError) {
                super.failure(networkError);
                tvSubmit.setEnabled(true);
                tvSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_button_noborder_background));
            }

            @Override
            public void error(String source, HttpResponse httpResponse) {
                super.error(source, httpResponse);
                tvSubmit.setEnabled(true);
                tvSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_button_noborder_background));
            }

            @Override
            public void complete() {
                tvSubmit.setEnabled(true);
                tvSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_button_noborder_background));
                super.complete();
            }
        });
    }

    //初始化PopupWindow
    public void initPopupWindow(){
        //将布局转换生成View
        if (null == customView) {
            // Inflated once and reused, so the same row views serve every opening.
            customView = getLayoutInflater().inflate(R.layout.item_complaint_cause, null, false);
        }
        //获得父容器
        viewGroup = (ViewGroup) customView.findViewById(R.id.viewGroup);
        //创建PopupWindow对象
        if (null == popupWindow) {
            // Created once, as wide as the screen minus 32dp, and focusable so it takes input
            // while shown.
            popupWindow = new PopupWindow(customView, width - ViewUtils.Dp2Px(32.0f), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        }
        //设置显示和消失动画
        popupWindow.setAnimationStyle(R.style.PopWindowStyle);

        //设置背景
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        //设置背景半透明
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the activity window to 0.9 opacity while the popup is up; the dismiss listener
        // below sets it back to 1.
        lp.alpha = 0.9f;
        getWindow().setAttributes(lp);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
        // Each child of viewGroup is cast to a LinearLayout whose first child is the clickable row
        // and whose row's second child is the check icon. Each row gets this activity as its click
        // listener, and only the row at checkedIndex shows its check.
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ll = (LinearLayout) viewGroup.getChildAt(i);
            llChild = (RelativeLayout) ll.getChildAt(0);
            ivCheck = (ImageView) llChild.getChildAt(1);
            llChild.setOnClickListener(this);
            if (i == checkedIndex) {
                ivCheck.setVisibility(View.VISIBLE);
            } else {
                ivCheck.setVisibility(View.INVISIBLE);
            }

        }
    }
    @Override
    protected void onDestroy() {
        // Dismissing a popup that is still showing keeps its window from outliving the destroyed
        // activity.
        if (null != popupWindow && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        popupWindow = null;
        super.onDestroy();
    }
}
