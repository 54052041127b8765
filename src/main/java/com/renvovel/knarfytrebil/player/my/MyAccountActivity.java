/*
 * Shows the user's balance and a second figure, radish, and opens the account record screen on
 * request. Both values are fetched in onCreate from the account endpoint with the stored access
 * token. A zero code fills the two text views, and any other code shows the server message
 * instead.
 */
package com.renvovel.knarfytrebil.player.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.module.my.AccountInfoModule;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

public class MyAccountActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_money = null; // 余额
    private TextView tv_radish ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        clearWindowBackground();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myaccount);
        findViewById(R.id.ll_account_record).setOnClickListener(this);
        tv_money = (TextView) findViewById(R.id.tv_money);
        tv_radish = (TextView) findViewById(R.id.tv_radish);

        // The request is sent only from onCreate, so the figures load once each time this screen
        // is created. They are not refreshed when the user comes back from the record screen.
        HttpUtil.httpGet("https://api.player.example/client2/v1/usercenter/account?access-token=" + FileUtils.getToken(), null, new ResHandler<AccountInfoModule>() {
            @Override
            public void success(AccountInfoModule response) {
                super.success(response);
                if(response.getCode()==0){
                    tv_money.setText(response.getData().getUser_money());
                    tv_radish.setText(response.getData().getRadish());
                }else{
                    ViewUtils.showMiddleToast(response.getMsg());
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backImage:
                finish();
                break;
            // Opens the record list, while backImage simply closes this screen.
            case R.id.ll_account_record:
                startActivity(new Intent(MyAccountActivity.this, MyAccountRecordActivity.class));
                break;
        }
    }
}
