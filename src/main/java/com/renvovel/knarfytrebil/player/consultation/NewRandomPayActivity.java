/*
 * Shows the payment screen after a timed consultation match. The caller passes the duration, any
 * earlier payment, the wallet balance, the order id and the consultant's details as intent extras.
 * From these the screen derives a minimum fee, and a vertical slider lets the user pick an amount
 * from fixed yuan tiers. The chosen amount exists only as the text of selectedMoney (for example
 * "15元"). Every path reparses that text by dropping its last character, then calls toPay to
 * recompute the split between balance and AliPayHelp and the labels. An update_pay broadcast
 * switches the screen to its paid state and opens the comment screen, whose result then marks the
 * order as commented or closes this screen.
 */
package com.renvovel.knarfytrebil.player.consultation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.dialog.CommonDialog;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.RandomAutoPay;
import com.renvovel.knarfytrebil.player.third3.alipay.AliPayHelp;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.view.VerticalSeekBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 机会匹配时间到了支付
 */
public class NewRandomPayActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Only progress values from 0 to 100 are mapped to amounts in onProgressChanged; any other
     * value leaves the selected amount as it was.
     */
    private VerticalSeekBar seekBar;                    //seekBar
    private DisplayImageOptions options = null;         //头像裁剪
    private TextView consultantName = null;             //咨询师名字
    private LinearLayout backImage = null;              //返回键
    private TextView time = null;                       //时间

    private CheckBox userMoneyPay;
    /**
     * Wallet balance in yuan. It is -1 when the extra is absent, and any value <= 0 makes toPay
     * hide the balance checkbox. It is set to 0 once a balance payment has used it up.
     */
    private float userMoney;
    private TextView selectedMoney;                     //选择金额
    /**
     * Amount already paid on this order. It is subtracted from every due amount, and a value above
     * 0 makes toPay switch the screen to its paid layout.
     */
    private float amountPaid;       //已支付

    private CommonDialog commonDialog;
    private TextView amountPayText;                     //已支付金额 TextView
    private FrameLayout seekBarLayout;

    private ImageView headerImage = null;               //头像
    private String avatar;                              //头像地址
    private String consultantname;                      //咨询师名字
    /**
     * The -1 start value is always replaced in onCreate, where a missing extra gives 0.
     */
    private int minute = -1;                            //第x分钟
    private int second;                                 //秒数
    private int hour;                                   //小时
    private TextView lookEstimate;                      //查看评价
    /**
     * "1" means the order is already commented and "0" means it is not. Any other value, null
     * included, counts as not commented in every check below.
     */
    private String is_comment;                          //是否点评
    private LinearLayout shouldPay;                     //应付
    private String orderId;                             //订单号
    private CustomWaitDialog dialog;
    private View payButton;                                     //支付
    /**
     * Lowest selectable amount in yuan, set once in onCreate. It picks the scale background and
     * which progress table onProgressChanged uses for 0..25.
     */
    private int minShouldMoney;                                 //最少要付
    private TextView minShouldMoneyTextView;
    private View rl_slider;
    /**
     * Defaults to 1 when the extra is absent, which makes minShouldMoney 1.
     */
    private float suggested_price;                      //建议费用

    /**
     * Reacts to the update_pay action, including the one this activity sends itself when the
     * balance alone covers the amount.
     */
    private BroadcastReceiver pay_success_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Not yet commented: show the paid state, then open the comment screen. The paid total
            // is reparsed from the slider text, so "20元" becomes 20.0 and is shown as "20.00". If
            // already commented there is nothing left to do, so the screen closes.
            if (!"1".equals(is_comment)) {
                findViewById(R.id.addLayout).setVisibility(View.GONE);
                lookEstimate.setTextColor(Color.WHITE);
                lookEstimate.setBackgroundResource(R.drawable.shape_orange_home);
                lookEstimate.getPaint().setFlags(0);//去掉下划线
                // A hidden pay button is the marker that comment(), onBackPressed and
                // onActivityResult read as "already paid".
                payButton.setVisibility(View.INVISIBLE);
                findViewById(R.id.ll_total_money).setVisibility(View.VISIBLE); //显示 实付金额
                findViewById(R.id.rl_slider).setVisibility(View.GONE);         //seekBar
                findViewById(R.id.space).setVisibility(View.GONE);
                String selectedMoneyString = selectedMoney.getText().toString(); //要支付的金额
                float selectMoneyPay = Float.parseFloat(selectedMoneyString.substring(0, selectedMoneyString.length() - 1));
                //总共支付的金额
                ((TextView) findViewById(R.id.total_money)).setText(keepDigit(selectMoneyPay));
                comment();
            } else {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver stays registered for the activity's whole life and is unregistered in
        // onDestroy.
        registerReceiver(pay_success_receiver, new IntentFilter("com.renvovel.action.update_pay"));
        setContentView(R.layout.activity_consultation_newrandompay);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.status_bar_bg);     //设置状态栏颜色
        }
        commonDialog = new CommonDialog();
        //头像裁剪
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.common_default_avatar)
                .showImageForEmptyUri(R.mipmap.common_default_avatar).showImageOnFail(R.mipmap.common_default_avatar)
                .cacheInMemory(true).cacheOnDisk(true).displayer(new RoundedBitmapDisplayer(360)).build();
        //分钟 秒 小时
        minute = getIntent().getIntExtra("minute", 0);
        second = getIntent().getIntExtra("second", 0);
        hour = getIntent().getIntExtra("hour", 0);
        //已支付的金额
        amountPaid = getIntent().getFloatExtra("amountPaid", 0);
        userMoney = getIntent().getFloatExtra("userMoney", -1);
        orderId = getIntent().getStringExtra("orderId");
        avatar = getIntent().getStringExtra("headerImage");           //头像地址
        consultantname = getIntent().getStringExtra("consultantname");//咨询师名字
        is_comment = getIntent().getStringExtra("is_comment");  //是否评价
        // Drives the minimum-fee rule below; the default of 1 yields a minimum of 1 yuan.
        suggested_price = getIntent().getFloatExtra("suggested_price", 1);
        headerImage = (ImageView) findViewById(R.id.headerImage);                  //头像
        consultantName = (TextView) findViewById(R.id.consultantName);             //咨询师名字
        lookEstimate = (TextView) findViewById(R.id.lookEstimate);                 //查看评价
        backImage = (LinearLayout) findViewById(R.id.backImage);                   //返回按钮
        time = (TextView) findViewById(R.id.time);                                 //时间显示
        minShouldMoneyTextView = (TextView) findViewById(R.id.minShouldMoneyTextView);//最少支付金额
        backImage.setOnClickListener(this);//返回按钮事件
        selectedMoney = (TextView) findViewById(R.id.selectedMoney);               //被选择的金额
        seekBar = (VerticalSeekBar) findViewById(R.id.seekBar);                    //自定义seekBar
        // A transparent progress drawable leaves only the thumb drawn, so the scale image set on
        // seekBarLayout shows through.
        seekBar.setProgressDrawable(new ColorDrawable(Color.TRANSPARENT));
        amountPayText = (TextView) findViewById(R.id.amountPayText);               //已支付金额
        userMoneyPay = (CheckBox) findViewById(R.id.userMoneyPay);                 //余额支付
        shouldPay = (LinearLayout) findViewById(R.id.shouldPay);                   //应付
        payButton = findViewById(R.id.payButton);                                  //支付
        rl_slider = findViewById(R.id.rl_slider);
        payButton.setOnClickListener(this);
        seekBarLayout = (FrameLayout) findViewById(R.id.seekBarLayout);
        // Posted so that it runs after the first layout pass, when rl_slider's real height is
        // known.
        rl_slider.post(new Runnable() {

            @Override
            public void run() {
                // Caps the slider area at 275dp. Weight is set to 0 so the fixed height is
                // honoured instead of a share of the free space.
                if (rl_slider.getHeight() > ViewUtils.Dp2Px(275)) {

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rl_slider.getLayoutParams();
                    params.weight = 0;
                    params.height = ViewUtils.Dp2Px(275);

                    rl_slider.setLayoutParams(params);

                    // getHeight still reports the height before the cap, because setLayoutParams
                    // only requests a new layout. The space view therefore takes exactly the
                    // excess, for example 400dp - 275dp = 125dp.
                    findViewById(R.id.space).getLayoutParams().height = rl_slider.getHeight() - ViewUtils.Dp2Px(275);

                }
            }
        });
        // For any value other than "1" or "0" the label keeps its layout text.
        if ("1".equals(is_comment)) {
            lookEstimate.setText("查看评价");
        } else if ("0".equals(is_comment)) {
            lookEstimate.setText("去评价");
        }
        // Example with suggested_price 8 and hour 0: 0 minutes gives 1, 3m20s gives 4 (more than
        // 15 seconds adds a minute), 3m10s gives 3, and 5 minutes or more gives 5. With
        // suggested_price 5 or less, the price itself is the minimum.
        if (suggested_price > 5) {
            //不到5分钟按分钟数计算最低金额，超过15秒多算一分钟
            if (minute < 5 && hour == 0) {
                if (minute == 0) {
                    minShouldMoney = 1;
                } else {
                    if (second > 15) {
                        minShouldMoney = minute + 1;
                    } else {
                        minShouldMoney = minute;
                    }
                }
            } else {
                minShouldMoney = 5;
            }
        } else {
            // The int cast truncates, so 4.8 gives 4 and 0.5 gives 0.
            minShouldMoney = (int) suggested_price;
        }
        // Any minimum outside 1..5, such as 0 or 7, falls to the default and uses the same scale
        // image as 5.
        switch (minShouldMoney) {
            case 1:
                seekBarLayout.setBackgroundResource(R.mipmap.payment_scale_01);
                break;
            case 2:
                seekBarLayout.setBackgroundResource(R.mipmap.payment_scale_02);
                break;
            case 3:
                seekBarLayout.setBackgroundResource(R.mipmap.payment_scale_03);
                break;
            case 4:
                seekBarLayout.setBackgroundResource(R.mipmap.payment_scale_04);
                break;
            case 5:
                seekBarLayout.setBackgroundResource(R.mipmap.payment_scale_05);
                break;
            default:
                seekBarLayout.setBackgroundResource(R.mipmap.payment_scale_05);
        }
        // The fields are not zero-padded, so 0 hours, 3 minutes and 7 seconds shows as "0:3:7".
        time.setText("咨询时长: " + getIntent().getIntExtra("hour", 0) + ":" + getIntent().getIntExtra("minute", 0) + ":" + getIntent().getIntExtra("second", 0));
        ImageLoader.getInstance().displayImage(avatar, headerImage, options);   //头像
        consultantName.setText("咨询师: " + consultantname);                     //咨询师名字
        // With nothing paid yet, the minimum is preselected. Otherwise the earlier total is shown:
        // a total of 12.5 becomes "12.5元", and its default is 1. Because amountPaid > 0, toPay
        // then hides the slider.
        if (amountPaid == 0) {
            selectedMoney.setText(minShouldMoney + "元");
            toPay(minShouldMoney);
        } else {
            float total = getIntent().getFloatExtra("total", 1);
            selectedMoney.setText(total + "元");
            toPay(total);
        }
        // CompoundButton flips its checked state before calling the click listener, so toPay
        // already sees the new choice.
        userMoneyPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String selectedMoneyString = selectedMoney.getText().toString();
                final float selectMoneyPay = Float.parseFloat(selectedMoneyString.substring(0, selectedMoneyString.length() - 1));//需要支付的总额
                toPay(selectMoneyPay);
            }
        });
        // The underline is removed again by the receiver once the order is paid.
        lookEstimate.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//字体加下划线
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override       //值改变
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress 0..25 covers the minimum up to 10 yuan, and the bucket widths depend on
                // minShouldMoney. With a minimum of 5, progress 7 falls in 5 < i <= 10, snaps to
                // 10 and selects "7元".
                if (i >= 0 && i <= 25) {
                    if (minShouldMoney == 1) {
                        // Progress 0 selects the minimum itself, with no snapping needed.
                        if (i == 0) {
                            selectedMoney.setText("1元");
                        }
                        if (i > 0 && i <= 3) {
                            // Each bucket snaps to its own upper edge. When setProgress re-enters
                            // this callback, the snapped value lands in the same bucket, so the
                            // amount does not change again.
                            seekBar.setProgress(3);
                            selectedMoney.setText("2元");
                        }
                        if (i > 3 && i <= 5) {
                            seekBar.setProgress(5);
                            selectedMoney.setText("3元");
                        }
                        if (i > 5 && i <= 8) {
                            seekBar.setProgress(8);
                            selectedMoney.setText("4元");
                        }
                        if (i > 8 && i <= 11) {
                            seekBar.setProgress(11);
                            selectedMoney.setText("5元");
                        }
                        if (i > 11 && i <= 14) {
                            seekBar.setProgress(14);
                            selectedMoney.setText("6元");
                        }
                        if (i > 14 && i <= 16) {
                            seekBar.setProgress(16);
                            selectedMoney.setText("7元");
                        }
                        if (i > 16 && i <= 19) {
                            seekBar.setProgress(19);
                            selectedMoney.setText("8元");
                        }
                        if (i > 19 && i <= 22) {
                            seekBar.setProgress(22);
                            selectedMoney.setText("9元");
                        }
                        if (i > 22 && i <= 25) {
                            seekBar.setProgress(25);
                            selectedMoney.setText("10元");
                        }
                    }
                    if (minShouldMoney == 2) {
                        if (i == 0) {
                            selectedMoney.setText("2元");
                        }
                        if (i > 0 && i <= 3) {
                            seekBar.setProgress(3);
                            selectedMoney.setText("3元");
                        }
                        if (i > 3 && i <= 6) {
                            seekBar.setProgress(6);
                            selectedMoney.setText("4元");
                        }
                        if (i > 6 && i <= 9) {
                            seekBar.setProgress(9);
                            selectedMoney.setText("5元");
                        }
                        if (i > 9 && i <= 12) {
                            seekBar.setProgress(12);
                            selectedMoney.setText("6元");
                        }
                        if (i > 12 && i <= 15) {
                            seekBar.setProgress(15);
                            selectedMoney.setText("7元");
                        }
                        if (i > 15 && i <= 18) {
                            seekBar.setProgress(18);
                            selectedMoney.setText("8元");
                        }
                        if (i > 18 && i <= 21) {
                            seekBar.setProgress(21);
                            selectedMoney.setText("9元");
                        }
                        if (i > 21 && i <= 25) {
                            seekBar.setProgress(25);
                            selectedMoney.setText("10元");
                        }
                    }
                    if (minShouldMoney == 3) {
                        if (i == 0) {
                            selectedMoney.setText("3元");
                        }
                        if (i > 0 && i <= 3) {
                            seekBar.setProgress(3);
                            selectedMoney.setText("4元");
                        }
                        if (i > 3 && i <= 7) {
                            seekBar.setProgress(7);
                            selectedMoney.setText("5元");
                        }
                        if (i > 7 && i <= 10) {
                            seekBar.setProgress(10);
                            selectedMoney.setText("6元");
                        }
                        if (i > 10 && i <= 14) {
                            seekBar.setProgress(14);
                            selectedMoney.setText("7元");
                        }
                        if (i > 14 && i <= 17) {
                            seekBar.setProgress(17);
                            selectedMoney.setText("8元");
                        }
                        if (i > 17 && i <= 21) {
                            seekBar.setProgress(21);
                            selectedMoney.setText("9元");
                        }
                        if (i > 21 && i <= 25) {
                            seekBar.setProgress(25);
                            selectedMoney.setText("10元");
                        }
                    }
                    if (minShouldMoney == 4) {
                        if (i == 0) {
                            selectedMoney.setText("4元");
                        }
                        if (i > 0 && i <= 4) {
                            seekBar.setProgress(4);
                            selectedMoney.setText("5元");
                        }
                        if (i > 4 && i <= 8) {
                            seekBar.setProgress(8);
                            selectedMoney.setText("6元");
                        }
                        if (i > 8 && i <= 12) {
                            seekBar.setProgress(12);
                            selectedMoney.setText("7元");
                        }
                        if (i > 12 && i <= 16) {
                            seekBar.setProgress(16);
                            selectedMoney.setText("8元");
                        }
                        if (i > 16 && i <= 20) {
                            seekBar.setProgress(20);
                            selectedMoney.setText("9元");
                        }
                        if (i > 20 && i <= 25) {
                            seekBar.setProgress(25);
                            selectedMoney.setText("10元");
                        }
                    }
                    if (minShouldMoney == 5) {
                        if (i == 0) {
                            selectedMoney.setText("5元");
                        }
                        if (i > 0 && i <= 5) {
                            seekBar.setProgress(5);
                            selectedMoney.setText("6元");
                        }
                        if (i > 5 && i <= 10) {
                            seekBar.setProgress(10);
                            selectedMoney.setText("7元");
                        }
                        if (i > 10 && i <= 15) {
                            seekBar.setProgress(15);
                            selectedMoney.setText("8元");
                        }
                        if (i > 15 && i <= 20) {
                            seekBar.setProgress(20);
                            selectedMoney.setText("9元");
                        }
                        if (i > 20 && i <= 25) {
                            seekBar.setProgress(25);
                            selectedMoney.setText("10元");
                        }
                    }
                } else if (i > 25 && i <= 28) {
                    seekBar.setProgress(28);
                    selectedMoney.setText("15元");
                } else if (i > 28 && i <= 31) {
                    seekBar.setProgress(31);
                    selectedMoney.setText("20元");
                } else if (i > 31 && i <= 34) {
                    seekBar.setProgress(34);
                    selectedMoney.setText("25元");
                } else if (i > 34 && i <= 37) {
                    seekBar.setProgress(37);
                    selectedMoney.setText("30元");
                } else if (i > 37 && i <= 40) {
                    seekBar.setProgress(40);
                    selectedMoney.setText("35元");
                } else if (i > 40 && i <= 43) {
                    seekBar.setProgress(43);
                    selectedMoney.setText("40元");
                } else if (i > 43 && i <= 46) {
                    seekBar.setProgress(46);
                    selectedMoney.setText("45元");
                } else if (i > 46 && i <= 50) {
                    seekBar.setProgress(50);
                    selectedMoney.setText("50元");
                } else if (i > 50 && i <= 55) {
                    seekBar.setProgress(55);
                    selectedMoney.setText("60元");
                } else if (i > 55 && i <= 60) {
                    seekBar.setProgress(60);
                    selectedMoney.setText("70元");
                } else if (i > 60 && i <= 65) {
                    seekBar.setProgress(65);
                    selectedMoney.setText("80元");
                } else if (i > 65 && i <= 70) {
                    seekBar.setProgress(70);
                    selectedMoney.setText("90元");
                } else if (i > 70 && i <= 75) {
                    seekBar.setProgress(75);
                    selectedMoney.setText("100元");
                } else if (i > 75 && i <= 78) {
                    seekBar.setProgress(78);
                    selectedMoney.setText("150元");
                } else if (i > 78 && i <= 81) {
                    seekBar.setProgress(81);
                    selectedMoney.setText("200元");
                } else if (i > 81 && i <= 84) {
                    seekBar.setProgress(84);
                    selectedMoney.setText("250元");
                } else if (i > 84 && i <= 87) {
                    seekBar.setProgress(87);
                    selectedMoney.setText("300元");
                } else if (i > 87 && i <= 90) {
                    seekBar.setProgress(90);
                    selectedMoney.setText("350元");
                } else if (i > 90 && i <= 93) {
                    seekBar.setProgress(93);
                    selectedMoney.setText("400元");
                } else if (i > 93 && i <= 96) {
                    seekBar.setProgress(96);
                    selectedMoney.setText("450元");
                } else if (i > 96 && i <= 100) {
                    seekBar.setProgress(100);
                    selectedMoney.setText("500元");
                }
                // This runs for every progress change, including the re-entrant one that snapping
                // causes. If no bucket matched, the earlier text is reparsed unchanged.
                String selectedMoneyString = selectedMoney.getText().toString();
                final float selectMoneyPay = Float.parseFloat(selectedMoneyString.substring(0, selectedMoneyString.length() - 1));//需要支付的总额
                toPay(selectMoneyPay);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backImage:
                onBackPressed();
                break;
            case R.id.lookEstimate:
                comment();
                break;
            case R.id.payButton:
                // The wait dialog is created on the first payment attempt and reused after that.
                if (dialog == null) {
                    dialog = new CustomWaitDialog(this);
                }
                dialog.show();
                Map<String, String> map = new HashMap<>();
                final String selectedMoneyString = selectedMoney.getText().toString();
                // The amount due is reparsed from the label, for example "50元" becomes 50.0, and
                // sent as total together with the order id.
                final float selectMoneyPay = Float.parseFloat(selectedMoneyString.substring(0, selectedMoneyString.length() - 1));//需要支付的总额
                map.put("total", "" + selectMoneyPay);
                map.put("order_sn", orderId);
                // The server route runs only when the balance box is visible and checked; toPay
                // hides the box whenever userMoney <= 0.
                if (userMoneyPay.getVisibility() == View.VISIBLE && userMoneyPay.isChecked()) {
                    HttpUtil.http("https://payapi.example/v1/counseling/match-pay?access-token=" + FileUtils.getShareString("token"),
                            map, new ResHandler<RandomAutoPay>() {
                                @Override
                                public void success(RandomAutoPay data) {
                                    // Code 0 means the server accepted the order. Its amount_paid
                                    // already includes any balance draw, so the rest goes to
                                    // AliPayHelp. For example, 10 - 6 = 4.0 after rounding to
                                    // cents.
                                    if (data.getCode() == 0) {
                                        amountPaid = data.getData().getAmount_paid();
                                        float realPay = floatdCalculate(selectMoneyPay - amountPaid);
                                        if (realPay > 0) {
                                            AliPayHelp ah = new AliPayHelp(NewRandomPayActivity.this);
                                            ah.pay(realPay, orderId);
                                            // The balance is now spent, so zeroing userMoney makes
                                            // toPay hide the checkbox. Because amountPaid > 0,
                                            // toPay also shows the partly paid layout.
                                            userMoney = 0;
                                            userMoneyPay.setChecked(false);
                                            toPay(selectMoneyPay);
                                            sendBroadcast(new Intent("com.renvovel.action.part_pay"));
                                        } else {
                                            ViewUtils.showMiddleToast("支付成功");
                                            sendBroadcast(new Intent("com.renvovel.action.update_pay"));
                                        }
                                    } else {
                                        ViewUtils.showMiddleToast(data.getMsg());
                                    }
                                }

                                @Override
                                public void complete() {
                                    // Closes the wait dialog opened before the request.
                                    dialog.dismiss();
                                }
                            });
                } else {
                    // Without the balance, the whole unpaid remainder, rounded to cents, goes to
                    // AliPayHelp, and the wait dialog is closed right after the hand-off.
                    AliPayHelp ah = new AliPayHelp(this);
                    ah.pay(floatdCalculate(selectMoneyPay - amountPaid), orderId);
                    dialog.dismiss();
                }
                break;

        }
    }

    /**
     * Request code 1 is the one onActivityResult checks. The extra from = "3" is added only once
     * the pay button is hidden (paid), and lookComment only when the order is already commented.
     */
    private void comment() {
        Intent intent = new Intent(NewRandomPayActivity.this, CommentActivity.class);
        intent.putExtra("order_sn", orderId);
        intent.putExtra("avatar", avatar);
        intent.putExtra("name", consultantname);
        if (payButton.getVisibility() != View.VISIBLE) {
            intent.putExtra("from", "3");
        }
        if ("1".equals(is_comment)) {
            intent.putExtra("lookComment", true);
        }
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(pay_success_receiver);
    }

    @Override
    public void onBackPressed() {
        // Asks before leaving while payment, comment or both are still open; confirming any prompt
        // finishes the screen. Only a paid and commented order leaves directly.
        if (payButton.getVisibility() == View.VISIBLE && !"1".equals(is_comment)) {
            showDialog("您还未支付和评价，是否要退出?");
        } else if (payButton.getVisibility() == View.VISIBLE && "1".equals(is_comment)) {
            showDialog("您还未支付，是否要退出?");
        } else if (payButton.getVisibility() != View.VISIBLE && !"1".equals(is_comment)) {
            showDialog("您还未评价，是否要退出?");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Recomputes every payment label for a chosen total, taking amountPaid and, if checked, the
     * balance into account.
     */
    private void toPay(float selectMoneyPay) {

        // Nothing here makes the checkbox visible again, so once hidden it stays hidden.
        if (userMoney <= 0) {
            userMoneyPay.setVisibility(View.GONE);
        }
        if (userMoneyPay.getVisibility() == View.VISIBLE && userMoneyPay.isChecked()) {

            // Balance covers the rest: total 10, paid 0, balance 12 shows "使用余额支付10.00元" and hides
            // the AliPay row.
            if (selectMoneyPay - amountPaid <= userMoney) {
                userMoneyPay.setText("  使用余额支付" + keepDigit(selectMoneyPay - amountPaid) + "元");
                shouldPay.setVisibility(View.INVISIBLE);
            } else {
                // Otherwise the whole balance is used and the remainder goes to AliPay: total 10,
                // paid 0, balance 6 gives 6.00 and 4.00.
                userMoneyPay.setText("  使用余额支付" + keepDigit(userMoney) + "元");

                // Rounding to cents first means a float residue below half a cent counts as
                // nothing left to pay.
                if (floatdCalculate(selectMoneyPay - amountPaid - userMoney) > 0) {
                    shouldPay.setVisibility(View.VISIBLE);
                    ((TextView) shouldPay.getChildAt(1)).setText("支付宝支付" + keepDigit(selectMoneyPay - amountPaid - userMoney) + "元");
                } else {
                    shouldPay.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // No balance in use: total 10 with 3 paid shows "支付宝支付7.00元". A zero or negative rest
            // hides the row.
            if (floatdCalculate(selectMoneyPay - amountPaid) > 0) {
                shouldPay.setVisibility(View.VISIBLE);
                ((TextView) shouldPay.getChildAt(1)).setText("支付宝支付" + keepDigit(selectMoneyPay - amountPaid) + "元");
            } else {
                shouldPay.setVisibility(View.INVISIBLE);
            }
        }
        // Any earlier payment swaps the slider for the fixed total view and shows the paid amount,
        // for example "已支付3.00元".
        if (amountPaid > 0) {
            amountPayText.setVisibility(View.VISIBLE);
            amountPayText.setText("已支付" + keepDigit(amountPaid) + "元");
            minShouldMoneyTextView.setText("服务金额（元）");
            findViewById(R.id.ll_total_money).setVisibility(View.VISIBLE); //显示 实付金额
            findViewById(R.id.rl_slider).setVisibility(View.GONE);         //seekBar
            findViewById(R.id.space).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.total_money)).setText(keepDigit(selectMoneyPay));
        } else {
            // The label shows the minimum, for example "服务金额 (最低4元) ".
            minShouldMoneyTextView.setText("服务金额 (最低" + minShouldMoney + "元) ");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 200 from the comment screen means a comment was submitted. If the order is
        // still unpaid, it is marked commented so onBackPressed only asks about payment; if it is
        // already paid, the screen closes.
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

    /**
     * One CommonDialog instance is reused; every prompt replaces its text and callback, and
     * confirming finishes the activity.
     */
    private void showDialog(String content) {
        commonDialog.setContent(content);
        commonDialog.setCallBack(new CommonDialog.CallBack() {
            @Override
            public void confirm() {
                finish();
            }
        });
        commonDialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Rounds to two decimals through an int: 3.999 becomes round(399.9) = 400, then 4.0; 0.004
     * becomes 0.
     */
    public float floatdCalculate(float f) {
        return Math.round(f * 100) / (float) 100;
    }

    /**
     * Always prints two decimals, so 4 becomes "4.00" and 6.5 becomes "6.50".
     */
    public String keepDigit(float f) {
        return String.format("%.2f", f);
    }
}
