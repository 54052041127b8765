/*
 * Asks the user to confirm a QR-code login, using the code and name passed in by QRCodeActivity.
 * Clicks are routed by view id to back, confirm or cancel. Confirming shows a wait dialog and
 * sends the code with the user's token to the confirm-login endpoint; complete() then dismisses
 * the dialog. On an accepted reply the screen returns to TelluMainActivity, the same way
 * cancelling does. The wait dialog is created in init and dismissed again in onDestroy.
 */
package com.renvovel.knarfytrebil.player.consultation.qrcodescan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.TelluMainActivity;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.ScanCodeModule;
import com.renvovel.knarfytrebil.player.third3.httpzoid.HttpResponse;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

/**
 * 二维码登录界面
 */
public class QRScanResultActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created in initView, before any click can reach login, which shows it.
     */
    private CustomWaitDialog mCustomWaitDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrscan_result);
        init();
    }

    private void init() {
        initView();
        initData();
    }

    private void initView() {
        mCustomWaitDialog = new CustomWaitDialog(this);
    }

    /**
     * The name extra is appended to the fixed prefix. If the extra is missing, string
     * concatenation renders it as the text "null".
     */
    private void initData() {
        ((TextView)findViewById(R.id.tv_name)).setText("授权小冤家" + getIntent().getStringExtra("name"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.backImage:
                finish();
                break;
            case R.id.tv_qrscan_result_login:
                login();
                break;
            case R.id.tv_qrscan_result_cancel:
                cancelLogin();
                break;
        }
    }

    /**
     * 登录
     */
    private void login() {
        mCustomWaitDialog.show();
        // The qrcode extra is the URL-encoded string from QRCodeActivity, so it goes into the
        // query unchanged.
        String url = "https://api.player.example/client2/v2/usercenter/qrcode-confirm-login?qrcode=" + getIntent().getStringExtra("qrcode") + "&access-token=" + FileUtils.getToken();
        HttpUtil.httpGet(url, null, new ResHandler<ScanCodeModule>() {
            @Override
            public void success(ScanCodeModule response) {
                // Success needs code 0 and check "1". A refused check shows the data's tips and
                // any other code shows the top-level msg; in both cases the user stays here to
                // retry or cancel.
                if (response.getCode() == 0) {
                    if ("1".equals(response.getData().getCheck())) {
                        cancelLogin();
                        ViewUtils.showMiddleToast("登录成功");
                    } else {
                        ViewUtils.showMiddleToast(response.getData().getTips());
                    }
                } else {
                    ViewUtils.showMiddleToast(response.getMsg());
                }
            }

            @Override
            public void complete() {
                super.complete();
                mCustomWaitDialog.dismiss();
            }

            @Override
            public void failure(NetworkError error) {
                super.failure(error);
            }

            @Override
            public void error(String errorCode, HttpResponse httpResponse) {
                super.error(errorCode, httpResponse);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Also dismissed here, so a dialog that is still showing closes along with the activity.
        mCustomWaitDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * With CLEAR_TOP, if TelluMainActivity is already in the task, the activities above it (this
     * screen among them) are finished and it comes to the front. This serves both as cancel and as
     * the exit after a successful login.
     */
    private void cancelLogin() {
        Intent intent = new Intent(this, TelluMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
