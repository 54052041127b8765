/*
 * Shows one linked account passed in by the caller and lets the user remove the link after
 * confirming in a dialog. onCreate reads the BindedAccountInfo from the intent and fills the name
 * and school views. The unbind button opens a CommonDialog whose confirm callback calls initData.
 * initData shows a wait dialog and posts the account's passportId. On a zero result code it
 * returns RESULT_OK and closes, so the caller can react.
 */
package com.renvovel.knarfytrebil.player.my;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.dialog.CommonDialog;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.BindedAccountInfo;
import com.renvovel.knarfytrebil.player.module.HttpCommonModule;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 解绑账户页面
 */
public class UnBindedAccountActivity extends BaseActivity {

    private TextView accountName, schoolName;
    BindedAccountInfo bindedAccountInfo;
    private CustomWaitDialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unbinded_account);

        accountName = (TextView) findViewById(R.id.accountName);
        schoolName = (TextView) findViewById(R.id.schoolName);

        // The caller must put a BindedAccountInfo under "data"; the views below and the unbind
        // request all read from it.
        bindedAccountInfo = (BindedAccountInfo) getIntent().getSerializableExtra("data");

        // Username and relation are joined with no separator.
        accountName.setText(bindedAccountInfo.getUsername() + bindedAccountInfo.getRelation());
        schoolName.setText(bindedAccountInfo.getSchoolName());

        findViewById(R.id.backImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //解绑账号
        findViewById(R.id.unbind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built for each tap; the request is sent only from confirm, so
                // dismissing the dialog changes nothing.
                CommonDialog commonDialogFragment = new CommonDialog();
                commonDialogFragment.setContent("请确认是否解绑当前账号？");
                commonDialogFragment.setCallBack(new CommonDialog.CallBack() {
                    @Override
                    public void confirm() {
                        initData();
                    }
                });
                commonDialogFragment.show(getSupportFragmentManager(), null);
            }
        });
    }

    private void initData() {
        // Created on the first attempt and reused if the user tries again after an error.
        if (waitDialog == null) {
            waitDialog = new CustomWaitDialog(this);
        }
        waitDialog.show();

        Map map = new HashMap<>();
        map.put("passportId", bindedAccountInfo.getPassportId());
        HttpUtil.http("https://t-api.example/client2/v3/user/accout-relation-unbind?access-token="+FileUtils.getToken(), map, new ResHandler<HttpCommonModule>() {

            @Override
            public void success(HttpCommonModule httpCommonModule) {
                // Also dismissed in complete, which runs after success or failure, so the wait
                // dialog closes when the request fails too.
                waitDialog.dismiss();
                if (httpCommonModule != null) {
                    // Only code 0 counts as success; any other code shows the server's message and
                    // keeps the screen open for another try.
                    if (httpCommonModule.getCode() == 0) {
                        ViewUtils.showMiddleToast("解绑成功");
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        ViewUtils.showMiddleToast(httpCommonModule.getMsg());
                    }
                }
            }

            @Override
            public void complete() {
                waitDialog.dismiss();
            }
        });

    }
}
