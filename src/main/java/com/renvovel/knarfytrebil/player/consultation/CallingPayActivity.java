/*
 * Settles payment for a finished call session and then leads on to the review. The intent supplies
 * the total (money), the amount already paid, the user's balance and the order details. toPayMoney
 * works out how much the balance covers and how much is left for Alipay, and reruns whenever the
 * balance checkbox changes. Paying goes either to the point-pay endpoint using the balance, or
 * straight to AliPayHelp. An update_pay broadcast (sent here after a full balance payment) hides
 * the payment section and opens CommentActivity, whose result then either finishes the screen or
 * marks it reviewed. Back and the back key ask for confirmation while payment or review is still
 * pending.
 */
package com.renvovel.knarfytrebil.player.consultation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.os.Build;
import androidx.core.content.ContextCompat;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.dialog.CommonDialog;
import com.renvovel.knarfytrebil.player.module.PointPay;
import com.renvovel.knarfytrebil.player.third3.alipay.AliPayHelp;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;

import java.util.HashMap;
import java.util.Map;

public class CallingPayActivity extends BaseActivity implements View.OnClickListener {


    private LinearLayout backImage = null;
    private ImageView headerSmall = null;
    private TextView consultantNameHidden = null;
    private TextView consultantPriceHidden = null;
    private TextView lookEstimate;
    private View payButton = null;
    private CheckBox userMoneyPay;
    private LinearLayout shouldPay;
    private TextView amountPaidTv;
    private TextView totalMoney;
    /**
     * Total charge for the session, from the money extra; -1 when absent.
     */
    private float money;
    /**
     * Account balance. -1 or 0 means no balance, which hides the checkbox.
     */
    private float userMoney = -1;
    private CommonDialog commonDialog;
    private String consultantname;
    /**
     * Part of money already paid. It is also raised locally after a mixed balance and Alipay
     * payment.
     */
    private float amountPaid;
    private String headerImage;
    private String orderId;
    private String counselor_id;
    /**
     * "1" once the session has a review, "0" when not yet. It drives the button text and the exit
     * prompts.
     */
    private String is_comment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listens for the payment-success action; on Android 13 and later it is registered as not
        // exported. It is unregistered in onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(pay_success_receiver, new IntentFilter("com.renvovel.action.update_pay"), Context.RECEIVER_NOT_EXPORTED); else registerReceiver(pay_success_receiver, new IntentFilter("com.renvovel.action.update_pay"));
        setContentView(R.layout.activity_calling_pay);
        commonDialog = new CommonDialog();
        backImage = (LinearLayout) findViewById(R.id.backImage);
        backImage.setOnClickListener(this);
        headerSmall = (ImageView) findViewById(R.id.headerSmall);
        consultantNameHidden = (TextView) findViewById(R.id.consultantNameHidden);
        consultantPriceHidden = (TextView) findViewById(R.id.consultantPriceHidden);
        lookEstimate = (TextView) findViewById(R.id.lookEstimate);
        amountPaidTv = (TextView) findViewById(R.id.amountPaid);
        payButton = (View) findViewById(R.id.payButton);
        payButton.setOnClickListener(this);
        // price may arrive as a float or as a string extra. getFloatExtra returns the -1 default
        // when the extra is a string, so the value is then parsed from the string ("1.5" gives
        // 1.5). If neither is present, it stays -1.
        float delivery_price;
        money = getIntent().getFloatExtra("money", -1);
        headerImage = getIntent().getStringExtra("headerImage");
        consultantname = getIntent().getStringExtra("consultantname");
        delivery_price = getIntent().getFloatExtra("price", -1);
        if (delivery_price == -1) {
            String delivery_price1 = getIntent().getStringExtra("price");
            if (!TextUtils.isEmpty(delivery_price1)) {
                delivery_price = Float.parseFloat(delivery_price1);
            }
        }
        amountPaid = getIntent().getFloatExtra("amountPaid", -1);
        userMoney = getIntent().getFloatExtra("userMoney", -1);
        orderId = getIntent().getStringExtra("orderId");
        counselor_id = getIntent().getStringExtra("counselor_id");
        is_comment = getIntent().getStringExtra("is_comment");
        userMoneyPay = (CheckBox) findViewById(R.id.userMoneyPay);
        totalMoney = (TextView) findViewById(R.id.totalMoney);
        shouldPay = (LinearLayout) findViewById(R.id.shouldPay);
        // Runs once before the listener is attached to set the initial breakdown, then again on
        // every checkbox change.
        toPayMoney();
        userMoneyPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toPayMoney();
            }
        });
        totalMoney.setText(keepDigit(money));
        ImageLoaderUtil.getInstance().loadCircleImage(headerImage, headerSmall, R.mipmap.common_default_avatar);
        consultantNameHidden.setText("咨询师:" + consultantname);
        consultantPriceHidden.setText("(" + keepDigit(delivery_price) + "元/分)");
        TextView timeTxt = (TextView) findViewById(R.id.time);
        timeTxt.setText("倾诉时长：" + getIntent().getStringExtra("time"));
        if ("1".equals(is_comment)) {
            lookEstimate.setText("查看评价");
        } else if ("0".equals(is_comment)) {
            lookEstimate.setText("去评价");
        }
        lookEstimate.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(pay_success_receiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backImage:
                // A visible payButton means payment is pending, and is_comment other than "1"
                // means no review yet. Back finishes without asking only when both are done.
                if (payButton.getVisibility() == View.VISIBLE && !"1".equals(is_comment)) {
                    showDialog("您还未支付和评价，是否要退出?");
                } else if (payButton.getVisibility() == View.VISIBLE && "1".equals(is_comment)) {
                    showDialog("您还未支付，是否要退出?");
                } else if (payButton.getVisibility() != View.VISIBLE && !"1".equals(is_comment)) {
                    showDialog("您还未评价，是否要退出?");
                } else {
                    finish();
                }
                break;
            case R.id.lookEstimate:
                comment();
                break;
            case R.id.payButton:
                // The balance route applies only while the checkbox is shown and checked.
                // point-pay takes just the order number, and the response type decides what
                // follows.
                if (userMoneyPay.getVisibility() == View.VISIBLE && userMoneyPay.isChecked()) {
                    final Map<String, String> params = new HashMap<>();
                    params.put("order_sn", orderId);
                    HttpUtil.http("https://api.counsel.example/client2/v2/counseling/point-pay?access-token=" + FileUtils.getToken(), params, new ResHandler<PointPay>() {
                        @Override
                        public void success(PointPay res) {
                            if (res.getCode() == 0) {
                                // Type 1 means the balance covered everything, so the update_pay
                                // broadcast goes to pay_success_receiver in this activity.
                                if (res.getData().getType() == 1) {
                                    ViewUtils.showMiddleToast("支付成功");
                                    Intent intent = new Intent("com.renvovel.action.update_pay");

                                    intent.putExtra("order_sn", orderId);
                                    sendBroadcast(intent);
                                } else if (res.getData().getType() == 2) {
                                    AliPayHelp aliPayHelp = new AliPayHelp(CallingPayActivity.this);
                                    if (!TextUtils.isEmpty(res.getData().getTotal())) {
                                        aliPayHelp.pay(floatdCalculate(Float.parseFloat(res.getData().getTotal())), orderId);
                                        amountPaid = amountPaid + userMoney;

                                        userMoney = 0;
                                        userMoneyPay.setChecked(false);
                                    }
                                }
                            } else {
                                ViewUtils.showMiddleToast(res.getMsg());
                            }
                        }
                    });
                } else {
                    AliPayHelp aliPayHelp = new AliPayHelp(this);

                    // Pays the whole remainder through Alipay, rounded to cents: money 30 with
                    // amountPaid 10 pays 20.00.
                    aliPayHelp.pay(floatdCalculate(money - amountPaid), orderId);
                }
                break;
        }
    }

    private void comment() {
        Intent intent = new Intent(this, CommentActivity.class);
        intent.putExtra("order_sn", orderId);
        intent.putExtra("counselor_id", counselor_id);
        intent.putExtra("avatar", headerImage);
        intent.putExtra("name", consultantname);
        // Once the pay button is gone the order is paid, and CommentActivity receives that as from
        // = "3".
        if (payButton.getVisibility() == View.GONE) {
            intent.putExtra("from", "3");
        }
        if ("1".equals(is_comment)) {
            intent.putExtra("lookComment", true);
        }
        // Request code 1 is matched in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 200 comes from the review screen. If payment is still pending, the screen
        // stays and switches to "查看评价"; if already paid, both steps are done and it closes.
        if (requestCode == 1 && resultCode == 200) {
            if (payButton.getVisibility() == View.VISIBLE) {
                lookEstimate.setText("查看评价");
                is_comment = "1";
            } else {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void toPayMoney() {
        // The checkbox is only ever hidden here, never shown again. Once the balance is spent or
        // absent, the balance route stays off.
        if (userMoney <= 0) {
            userMoneyPay.setVisibility(View.GONE);
        }

        // Exact float comparison. Fully paid hides both the Alipay row and the balance option.
        if (money == amountPaid) {
            shouldPay.setVisibility(View.GONE);
            userMoneyPay.setVisibility(View.GONE);
        } else if (userMoneyPay.getVisibility() == View.VISIBLE && userMoneyPay.isChecked()) {

            // When the balance covers the rest, e.g. money 50, amountPaid 20 and userMoney 40, it
            // shows balance 30.00 and hides the Alipay row. With userMoney 10 instead, it shows
            // balance 10.00 and Alipay 20.00.
            if (money - amountPaid <= userMoney) {//余额支付
                userMoneyPay.setText("  使用余额支付" + keepDigit(money - amountPaid) + "元");
                // INVISIBLE keeps the row's space in the layout, unlike GONE.
                shouldPay.setVisibility(View.INVISIBLE);
            } else {//支付宝支付+余额支付
                userMoneyPay.setText("  使用余额支付" + keepDigit(userMoney) + "元");
                float pay = floatdCalculate(money - amountPaid - userMoney);
                if (pay > 0) {
                    // The layout must hold the Alipay label as the second child of shouldPay.
                    TextView textView = (TextView) shouldPay.getChildAt(1);
                    textView.setText("支付宝支付" + keepDigit(pay) + "元");
                    shouldPay.setVisibility(View.VISIBLE);
                } else {
                    shouldPay.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // Without the balance, the Alipay amount is the unpaid rest rounded to cents. Zero or
            // less hides the row.
            float pay = floatdCalculate(money - amountPaid);
            if (pay > 0) {
                TextView textView = (TextView) shouldPay.getChildAt(1);
                textView.setText("支付宝支付" + keepDigit(pay) + "元");
                shouldPay.setVisibility(View.VISIBLE);
            } else {
                shouldPay.setVisibility(View.INVISIBLE);
            }
        }

        // The paid-so-far line is shown only once something has been paid, and is never hidden
        // again here.
        if (amountPaid > 0) {
            amountPaidTv.setVisibility(View.VISIBLE);
            amountPaidTv.setText("已支付" + keepDigit(amountPaid) + "元");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Same prompts as the on-screen back button. Returning true consumes the key while a
        // dialog is shown; otherwise the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (payButton.getVisibility() == View.VISIBLE && !"1".equals(is_comment)) {
                showDialog("您还未支付和评价，是否要退出?");
                return true;
            } else if (payButton.getVisibility() == View.VISIBLE && "1".equals(is_comment)) {
                showDialog("您还未支付，是否要退出?");
                return true;
            } else if (payButton.getVisibility() != View.VISIBLE && !"1".equals(is_comment)) {
                showDialog("您还未评价，是否要退出?");
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private BroadcastReceiver pay_success_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without a review yet, the payment section is hidden and lookEstimate is restyled as
            // a button with the underline cleared. payButton must be hidden before comment() runs
            // so the review opens with from = "3". If a review already exists, both steps are done
            // and the screen closes.
            if (!"1".equals(is_comment)) {
                findViewById(R.id.ll_pay).setVisibility(View.GONE);
                lookEstimate.setTextColor(Color.WHITE);
                lookEstimate.setBackgroundResource(R.drawable.shape_orange_home);
                lookEstimate.getPaint().setFlags(0);
                payButton.setVisibility(View.GONE);
                comment();
            } else {
                finish();
            }
        }
    };

    /**
     * The one dialog instance is reused: its content and confirm callback are replaced on each
     * call, and confirm finishes the activity.
     */
    private void showDialog(String s) {
        commonDialog.setContent(s);
        commonDialog.setCallBack(new CommonDialog.CallBack() {
            @Override
            public void confirm() {
                finish();
            }
        });
        commonDialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Rounds to cents. For example, 19.996 becomes 1999.6, rounds to 2000, and returns 20.0.
     */
    public float floatdCalculate(float money) {
        return Math.round(money * 100) / 100f;
    }

    /**
     * Formats two decimals for display: 5 gives "5.00".
     */
    public String keepDigit(float money) {
        return String.format("%.2f", money);
    }
}
