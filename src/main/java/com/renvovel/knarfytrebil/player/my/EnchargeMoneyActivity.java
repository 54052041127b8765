/*
 * Takes a top-up amount, asks the server for an order number and hands both to AliPayHelp.pay.
 * onClick checks that the payment option is selected and that the amount parses to a positive
 * number. It then posts the raw text as "total" to the top-up endpoint with the stored access
 * token. Only when both the outer code and the nested data code are 0 does it pass the returned
 * order_sn and the amount on. The clickCounter field is shared by every branch: it blocks repeat
 * taps while an attempt runs and must be reset on each path that ends one.
 */
package com.renvovel.knarfytrebil.player.my;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.my.TradeInfoModule;
import com.renvovel.knarfytrebil.player.third3.alipay.AliPayHelp;
import com.renvovel.knarfytrebil.player.third3.httpzoid.HttpResponse;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

public class EnchargeMoneyActivity extends BaseActivity implements View.OnClickListener {

    private final String mPageName = "EnchargeMoneyActivity";

    private RadioButton radioButton = null;
    private EditText money = null;
    private Button tv_next;
    String tradeNo = null;
    private CustomWaitDialog customWaitDialog; // 正在加载

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encharge);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        radioButton = (RadioButton) findViewById(R.id.radioButton);
        radioButton.setChecked(true); //默认选中
        money = (EditText) findViewById(R.id.money);

        tv_next = (Button) findViewById(R.id.tv_next);
        tv_next.setOnClickListener(this);

        customWaitDialog = new CustomWaitDialog(EnchargeMoneyActivity.this);
        mContext = this;
    }

    /**
     * Counts taps on Next since the last reset, and only the tap that makes it 1 goes ahead.
     * Validation failures, server rejections, failure and error set it back to 0 at once. A
     * successful order resets it 2500 ms later.
     */
    private int clickCounter = 0;


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backImage:
                finish();
                break;
            case R.id.tv_next:
                ++clickCounter;
                // A fast double tap makes the counter 2, so the second tap returns here and only
                // one order request is sent.
                if(clickCounter!=1){
                    return;
                }
                if (radioButton.isChecked()) {
                    final Map params = new HashMap();

                    // Each early return resets the counter first; without that reset every later
                    // tap would be ignored.
                    if (TextUtils.isEmpty(money.getText())) {
                        ViewUtils.showMiddleToast("请输入充值金额");
                        clickCounter=0;
                        return;
                    }
                    final String moneyAmount= money.getText().toString();
                    float parsedAmount;
                    try {
                        // Text that is not a number, such as ".", is treated as 0, so it gets the
                        // same rejection as "0" or "-5".
                        parsedAmount = Float.parseFloat(moneyAmount);
                    } catch (NumberFormatException e) {
                        parsedAmount = 0;
                    }
                    if(parsedAmount<=0){
                        ViewUtils.showMiddleToast("请输入充值金额");
                        clickCounter=0;
                        return;
                    }
                    // The unparsed text is what gets sent, so "10.50" reaches the server as typed,
                    // while the payment call below parses it again to a float.
                    params.put("total", moneyAmount);

                    customWaitDialog.show();

                    HttpUtil.http("https://api.player.example/client2/v1/usercenter/top-up?access-token=" + FileUtils.getToken(), params, new ResHandler<TradeInfoModule>() {
                        @Override
                        public void success(TradeInfoModule response) {
                            super.success(response);

                            // Both the outer response code and the nested data code must be 0
                            // before the order number is taken. A non-zero code at either level
                            // shows the server message and unlocks Next.
                            if (response.getCode() == 0) {
                                if (response.getData().getCode() == 0) {
                                    tradeNo = response.getData().getOrder_sn();
                                    new AliPayHelp(EnchargeMoneyActivity.this).pay(Float.parseFloat(moneyAmount), tradeNo);

                                    // Keeps Next locked for 2.5 seconds after the payment call
                                    // instead of unlocking it at once. The reset is posted through
                                    // the button, so it runs on the UI thread.
                                    tv_next.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            clickCounter=0;
                                        }
                                    }, 2500);

                                } else {
                                    ViewUtils.showMiddleToast(response.getMsg());
                                    clickCounter=0;
                                }
                            } else {
                                ViewUtils.showMiddleToast(response.getMsg());
                                clickCounter=0;
                            }
                        }

                        @Override
                        public void complete() {
                            super.complete();
                            customWaitDialog.dismiss();
                        }

                        @Override
                        public void failure(NetworkError error) {
                            super.failure(error);
                            clickCounter=0;
                            customWaitDialog.dismiss();
                        }

                        @Override
                        public void error(String errorType, HttpResponse res) {
                            super.error(errorType, res);
                            clickCounter=0;
                            customWaitDialog.dismiss();
                        }
                    });
                } else {
                    // Reached only when the option that onCreate checks by default has been
                    // unchecked.
                    ViewUtils.showMiddleToast("请选择充值方式");
                    clickCounter=0;
                }
                break;
        }
    }
}
