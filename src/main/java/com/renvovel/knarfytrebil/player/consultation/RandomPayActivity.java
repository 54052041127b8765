/*
 * Runs the payment screen shown after a consultation with a random duration: it derives a minimum
 * charge from the suggested price and the talk time, lets the user pick an amount on a vertical
 * slider that snaps to fixed steps, and splits that amount between account balance and Alipay. The
 * chosen amount lives only as the "N元" text of selectedMoney, which every handler parses back by
 * dropping the last character, and toPay() redraws the balance/Alipay split from it and from
 * amountPaid and userMoney. A pay click either calls the match-pay service first (balance checked)
 * or opens Alipay directly. A full balance payment sends the update_pay broadcast, which this
 * activity receives itself to switch to the paid layout and open the comment screen. payButton
 * visibility doubles as the paid flag read by the back, comment and result handlers.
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

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.dialog.CommonDialog;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.RandomAutoPay;
import com.renvovel.knarfytrebil.player.third3.alipay.AliPayHelp;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;
import com.renvovel.knarfytrebil.player.view.VerticalSeekBar;

import java.util.HashMap;
import java.util.Map;

public class RandomPayActivity extends BaseActivity implements View.OnClickListener {
	
	private VerticalSeekBar seekBar;
	private TextView consultantName = null;
	private LinearLayout backImage = null;
	private TextView time = null;
	private ImageView headerImage = null;
    /**
     * Overwritten from the intent in onCreate before any read; the -1 start value is never used.
     */
    private  int minute = -1;
    private float suggested_price;
	private int hour ,second;
	/**
	 * is_comment is "1" when the order already has a comment; "0" or anything else counts as not
	 * commented.
	 */
	private String orderId , avatar, consultantname, is_comment;
	private TextView lookEstimate;
	private TextView selectedMoney;
	private CheckBox userMoneyPay;
	/**
	 * amountPaid is the part of the order already settled; userMoney is the account balance, where
	 * zero or less hides the balance checkbox.
	 */
	private float amountPaid , userMoney;
	private TextView amountPayText;
	private LinearLayout shouldPay;
	private View payButton, rl_slider;
	private CustomWaitDialog dialog;
	private TextView minShouldMoneyTextView;
	private  FrameLayout seekBarLayout;
	/**
	 * Ranges over 0 to 5 only: the long-call branch caps it at 5 and the cast branch needs
	 * suggested_price of 5 or less.
	 */
	private int minShouldMoney;
	private CommonDialog commonDialog ;
	/**
	 * Receives "com.renvovel.action.update_pay", which this activity also sends itself after a
	 * payment fully covered by balance. payButton turning INVISIBLE here is what comment(),
	 * onBackPressed() and onActivityResult() read as "already paid".
	 */
	private BroadcastReceiver pay_success_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			//支付成功后，未评价则跳转评价
			if(!"1".equals(is_comment)){
				findViewById(R.id.addLayout).setVisibility(View.GONE);
				lookEstimate.setTextColor(Color.WHITE);
                lookEstimate.setBackgroundResource(R.drawable.shape_orange_home);
                lookEstimate.getPaint().setFlags(0);
				payButton.setVisibility(View.INVISIBLE);
				findViewById(R.id.ll_total_money).setVisibility(View.VISIBLE);
				findViewById(R.id.rl_slider).setVisibility(View.GONE);
                findViewById(R.id.space).setVisibility(View.GONE);
				// Drops the trailing one-character unit from the label, e.g. "12.5元" parses to
				// 12.5.
				String money = selectedMoney.getText().toString();
				float pay = Float.parseFloat(money.substring(0,money.length()-1));
				((TextView) findViewById(R.id.total_money)).setText(keepDigit(pay));
				comment();
			} else {
				// Already commented, so once paid there is nothing left to do here.
				finish();
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver-export flag exists from API 33; NOT_EXPORTED keeps other apps from
		// delivering this action to the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(pay_success_receiver, new IntentFilter("com.renvovel.action.update_pay"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(pay_success_receiver, new IntentFilter("com.renvovel.action.update_pay"));
		}
		setContentView(R.layout.activity_consultation_newrandompay);
		commonDialog = new CommonDialog();
		minute = getIntent().getIntExtra("minute",0);
		second = getIntent().getIntExtra("second",0);
		hour = getIntent().getIntExtra("hour",0);
		amountPaid = getIntent().getFloatExtra("amountPaid",0);
		// The -1 default makes toPay() hide the balance checkbox when no balance is passed.
		userMoney = getIntent().getFloatExtra("userMoney",-1);
		orderId = getIntent().getStringExtra("orderId");
		avatar = getIntent().getStringExtra("headerImage");
		consultantname = getIntent().getStringExtra("consultantname");
		is_comment = getIntent().getStringExtra("is_comment");
		suggested_price = getIntent().getFloatExtra("suggested_price",1);
		headerImage = (ImageView) findViewById(R.id.headerImage);
		consultantName = (TextView) findViewById(R.id.consultantName);
		lookEstimate = (TextView) findViewById(R.id.lookEstimate);
		lookEstimate.setOnClickListener(this);
		backImage = (LinearLayout) findViewById(R.id.backImage);
		time = (TextView) findViewById(R.id.time);
		minShouldMoneyTextView = (TextView) findViewById(R.id.minShouldMoneyTextView);
		backImage.setOnClickListener(this);
		selectedMoney = (TextView) findViewById(R.id.selectedMoney);
		seekBar = (VerticalSeekBar) findViewById(R.id.seekBar);
		seekBar.setProgressDrawable(new ColorDrawable(0));
		amountPayText = (TextView) findViewById(R.id.amountPayText);
		userMoneyPay = (CheckBox) findViewById(R.id.userMoneyPay);
		shouldPay = (LinearLayout) findViewById(R.id.shouldPay);
		payButton = findViewById(R.id.payButton);
		rl_slider = findViewById(R.id.rl_slider);
		payButton.setOnClickListener(this);
		seekBarLayout = (FrameLayout) findViewById(R.id.seekBarLayout);
        // Posted so it runs after the first layout pass, when rl_slider has a measured height.
        rl_slider.post(new Runnable() {
            @Override
            public void run() {
                //要求 移动 底部高度275DP
                if(rl_slider.getHeight() > ViewUtils.Dp2Px(275f)){
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rl_slider.getLayoutParams();
                    params.weight = 0f;
                    params.height = ViewUtils.Dp2Px(275f);
                    rl_slider.setLayoutParams(params);
                    // Reads getHeight() before the new params are laid out, so this is still the
                    // old height; e.g. a 400dp slider is cut to 275dp and the spacer takes the
                    // remaining 125dp in pixels.
                    findViewById(R.id.space).getLayoutParams().height = rl_slider.getHeight() - ViewUtils.Dp2Px(275f);
                }
            }
        });
		if("1".equals(is_comment)){
			lookEstimate.setText("查看评价");
		} else if("0".equals(is_comment)){
			lookEstimate.setText("去评价");
		}
		// E.g. suggested price 10 and 0:3:20 gives 4 (seconds above 15 round up), 0:3:10 gives 3,
		// 0:0:40 gives 1, and 0:6:00 or any call with hours gives 5.
		if(suggested_price > 5){
			if(minute < 5 && hour == 0){
				if(minute == 0) {
					minShouldMoney = 1;
				} else {
					if(second > 15){
						minShouldMoney = minute + 1;
					} else {
						minShouldMoney = minute;
					}
				}
			} else {
				minShouldMoney = 5;
			}
		} else {
			// The cast truncates, so 4.9 gives 4 and any price below 1 gives 0.
			minShouldMoney = (int) suggested_price;
		}
		// Picks the scale image drawn behind the transparent slider track; 0 uses the 5 scale.
		if(minShouldMoney == 1){
			seekBarLayout.setBackgroundResource(R.mipmap.payment_scale_01);
		} else if(minShouldMoney == 2){
			seekBarLayout.setBackgroundResource(R.mipmap.payment_scale_02);
		} else if(minShouldMoney == 3){
			seekBarLayout.setBackgroundResource(R.mipmap.payment_scale_03);
		} else if(minShouldMoney == 4){
			seekBarLayout.setBackgroundResource(R.mipmap.payment_scale_04);
		} else if(minShouldMoney == 5){
			seekBarLayout.setBackgroundResource(R.mipmap.payment_scale_05);
		} else {
			seekBarLayout.setBackgroundResource(R.mipmap.payment_scale_05);
		}

		// Reads the extras again and does not zero-pad, so 1 hour 5 minutes 3 seconds shows as
		// "1:5:3".
		time.setText("倾诉时长: "+ getIntent().getIntExtra("hour", 0)+":"+getIntent().getIntExtra("minute", 0)+":"+getIntent().getIntExtra("second", 0));
        ImageLoaderUtil.getInstance().loadCircleImage(avatar, headerImage, R.mipmap.common_default_avatar);
		consultantName.setText("咨询师: "+consultantname);
		// With nothing paid the slider starts at the minimum; with a partial payment the fixed
		// "total" extra is shown instead, and toPay() then hides the slider.
		if(amountPaid == 0) {
			selectedMoney.setText(minShouldMoney + "元");
			toPay(minShouldMoney);
		} else {
			float price = getIntent().getFloatExtra("total", 1);
			selectedMoney.setText(price+"元");
			toPay(price);
		}
		// Toggling the checkbox only changes how the same amount is split, so the split is
		// recomputed from the current label.
		userMoneyPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String money = selectedMoney.getText().toString();
				float pay = Float.parseFloat(money.substring(0,money.length()-1));
				toPay(pay);
			}
		});
		// The underline makes the comment action look like a link until the paid state turns it
		// into a filled button.
		lookEstimate.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0 to 25 is the low band whose steps depend on minShouldMoney, always
				// running from the minimum up to 10元; each handler snaps the thumb to the bucket's
				// upper edge, e.g. with minimum 3, progress 9 snaps to 10 and shows 6元. The
				// snapped value lies in the same bucket, so a repeat callback maps to the same
				// amount. With minimum 0 no low-band branch matches and the label keeps its
				// previous amount.
				if(progress >= 0 && progress<= 25) {
					if (minShouldMoney == 1) {
						if (progress == 0) {
							selectedMoney.setText("1元");
						}
						if (progress > 0 && progress <= 3) {
							seekBar.setProgress(3);
							selectedMoney.setText("2元");
						}
						if (progress > 3 && progress <= 5) {
							seekBar.setProgress(5);
							selectedMoney.setText("3元");
						}
						if (progress > 5 && progress <= 8) {
							seekBar.setProgress(8);
							selectedMoney.setText("4元");
						}
						if (progress > 8 && progress <= 11) {
							seekBar.setProgress(11);
							selectedMoney.setText("5元");
						}
						if (progress > 11 && progress <= 14) {
							seekBar.setProgress(14);
							selectedMoney.setText("6元");
						}
						if (progress > 14 && progress <= 16) {
							seekBar.setProgress(16);
							selectedMoney.setText("7元");
						}
						if (progress > 16 && progress <= 19) {
							seekBar.setProgress(19);
							selectedMoney.setText("8元");
						}
						if (progress > 19 && progress <= 22) {
							seekBar.setProgress(22);
							selectedMoney.setText("9元");
						}
						if (progress > 22 && progress <= 25) {
							seekBar.setProgress(25);
							selectedMoney.setText("10元");
						}
					}
					if (minShouldMoney == 2) {
						if (progress == 0) {
							selectedMoney.setText("2元");
						}
						if (progress > 0 && progress <= 3) {
							seekBar.setProgress(3);
							selectedMoney.setText("3元");
						}
						if (progress > 3 && progress <= 6) {
							seekBar.setProgress(6);
							selectedMoney.setText("4元");
						}
						if (progress > 6 && progress <= 9) {
							seekBar.setProgress(9);
							selectedMoney.setText("5元");
						}
						if (progress > 9 && progress <= 12) {
							seekBar.setProgress(12);
							selectedMoney.setText("6元");
						}
						if (progress > 12 && progress <= 15) {
							seekBar.setProgress(15);
							selectedMoney.setText("7元");
						}
						if (progress > 15 && progress <= 18) {
							seekBar.setProgress(18);
							selectedMoney.setText("8元");
						}
						if (progress > 18 && progress <= 21) {
							seekBar.setProgress(21);
							selectedMoney.setText("9元");
						}
						if (progress > 21 && progress <= 25) {
							seekBar.setProgress(25);
							selectedMoney.setText("10元");
						}
					}
					if (minShouldMoney == 3) {
						if (progress == 0) {
							selectedMoney.setText("3元");
						}
						if (progress > 0 && progress <= 3) {
							seekBar.setProgress(3);
							selectedMoney.setText("4元");
						}
						if (progress > 3 && progress <= 7) {
							seekBar.setProgress(7);
							selectedMoney.setText("5元");
						}
						if (progress > 7 && progress <= 10) {
							seekBar.setProgress(10);
							selectedMoney.setText("6元");
						}
						if (progress > 10 && progress <= 14) {
							seekBar.setProgress(14);
							selectedMoney.setText("7元");
						}
						if (progress > 14 && progress <= 17) {
							seekBar.setProgress(17);
							selectedMoney.setText("8元");
						}
						if (progress > 17 && progress <= 21) {
							seekBar.setProgress(21);
							selectedMoney.setText("9元");
						}
						if (progress > 21 && progress <= 25) {
							seekBar.setProgress(25);
							selectedMoney.setText("10元");
						}
					}
					if (minShouldMoney == 4) {
						if (progress == 0) {
							selectedMoney.setText("4元");
						}
						if (progress > 0 && progress <= 4) {
							seekBar.setProgress(4);
							selectedMoney.setText("5元");
						}
						if (progress > 4 && progress <= 8) {
							seekBar.setProgress(8);
							selectedMoney.setText("6元");
						}
						if (progress > 8 && progress <= 12) {
							seekBar.setProgress(12);
							selectedMoney.setText("7元");
						}
						if (progress > 12 && progress <= 16) {
							seekBar.setProgress(16);
							selectedMoney.setText("8元");
						}
						if (progress > 16 && progress <= 20) {
							seekBar.setProgress(20);
							selectedMoney.setText("9元");
						}
						if (progress > 20 && progress <= 25) {
							seekBar.setProgress(25);
							selectedMoney.setText("10元");
						}
					}
					if (minShouldMoney == 5) {
						if (progress == 0) {
							selectedMoney.setText("5元");
						}
						if (progress > 0 && progress <= 5) {
							seekBar.setProgress(5);
							selectedMoney.setText("6元");
						}
						if (progress > 5 && progress <= 10) {
							seekBar.setProgress(10);
							selectedMoney.setText("7元");
						}
						if (progress > 10 && progress <= 15) {
							seekBar.setProgress(15);
							selectedMoney.setText("8元");
						}
						if (progress > 15 && progress <= 20) {
							seekBar.setProgress(20);
							selectedMoney.setText("9元");
						}
						if (progress > 20 && progress <= 25) {
							seekBar.setProgress(25);
							selectedMoney.setText("10元");
						}
					}
				} else {
					// Above 25 the steps no longer depend on the minimum: 5元 steps to 50元 by
					// progress 50, 10元 steps to 100元 by 75, then 50元 steps to 500元 at 100.
					if (progress > 25 && progress <= 28) {
						seekBar.setProgress(28);
						selectedMoney.setText("15元");
					}
					if (progress > 28 && progress <= 31) {
						seekBar.setProgress(31);
						selectedMoney.setText("20元");
					}
					if (progress > 31 && progress <= 34) {
						seekBar.setProgress(34);
						selectedMoney.setText("25元");
					}
					if (progress > 34 && progress <= 37) {
						seekBar.setProgress(37);
						selectedMoney.setText("30元");
					}
					if (progress > 37 && progress <= 40) {
						seekBar.setProgress(40);
						selectedMoney.setText("35元");
					}
					if (progress > 40 && progress <= 43) {
						seekBar.setProgress(43);
						selectedMoney.setText("40元");
					}
					if (progress > 43 && progress <= 46) {
						seekBar.setProgress(46);
						selectedMoney.setText("45元");
					}
					if (progress > 46 && progress <= 50) {
						seekBar.setProgress(50);
						selectedMoney.setText("50元");
					}
					if (progress > 50 && progress <= 55) {
						seekBar.setProgress(55);
						selectedMoney.setText("60元");
					}
					if (progress > 55 && progress <= 60) {
						seekBar.setProgress(60);
						selectedMoney.setText("70元");
					}
					if (progress > 60 && progress <= 65) {
						seekBar.setProgress(65);
						selectedMoney.setText("80元");
					}
					if (progress > 65 && progress <= 70) {
						seekBar.setProgress(70);
						selectedMoney.setText("90元");
					}
					if (progress > 70 && progress <= 75) {
						seekBar.setProgress(75);
						selectedMoney.setText("100元");
					}
					if (progress > 75 && progress <= 78) {
						seekBar.setProgress(78);
						selectedMoney.setText("150元");
					}
					if (progress > 78 && progress <= 81) {
						seekBar.setProgress(81);
						selectedMoney.setText("200元");
					}
					if (progress > 81 && progress <= 84) {
						seekBar.setProgress(84);
						selectedMoney.setText("250元");
					}
					if (progress > 84 && progress <= 87) {
						seekBar.setProgress(87);
						selectedMoney.setText("300元");
					}
					if (progress > 87 && progress <= 90) {
						seekBar.setProgress(90);
						selectedMoney.setText("350元");
					}
					if (progress > 90 && progress <= 93) {
						seekBar.setProgress(93);
						selectedMoney.setText("400元");
					}
					if (progress > 93 && progress <= 96) {
						seekBar.setProgress(96);
						selectedMoney.setText("450元");
					}
					if (progress > 96 && progress <= 100) {
						seekBar.setProgress(100);
						selectedMoney.setText("500元");
					}
				}
				// The amount is read back from the label just set, so the label text is the single
				// source of the chosen amount.
				String money = selectedMoney.getText().toString();
				float pay = Float.parseFloat(money.substring(0,money.length()-1));
				toPay(pay);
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
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.backImage:
                onBackPressed();
                break;
			case R.id.lookEstimate:
				comment();
				break;
			case R.id.payButton:
				//调用接口，添加随机时长支付
				if(dialog == null)
				dialog = new CustomWaitDialog(this);
				dialog.show();
				Map<String, String> parameters = new HashMap<>();
				String money = selectedMoney.getText().toString();
				final float selectFloat = Float.parseFloat(money.substring(0,money.length()-1));
				// Sent as the float's string form, e.g. "10.0", together with the order number.
				parameters.put("total", selectFloat+"");
				parameters.put("order_sn", orderId);
				// The balance path needs the box both shown and checked; a hidden box can still be
				// checked, so visibility is tested too.
				if(userMoneyPay.getVisibility() == View.VISIBLE && userMoneyPay.isChecked()){
					//使用余额支付
					HttpUtil.http("https://t-api.app.example/client2/v1/counseling/match-pay?access-token="+ FileUtils.getToken(), parameters, new ResHandler<RandomAutoPay>() {

						@Override
						public void success(RandomAutoPay result) {
							if(result.getCode() == 0){
								// The amount paid returned by the server replaces the local value,
								// so the remainder below reflects what the balance actually
								// covered.
								amountPaid = result.getData().getAmount_paid();
								// E.g. 20 chosen with 12 now paid gives 8, which goes to Alipay;
								// rounding to cents keeps float residue from turning 0 into a tiny
								// positive amount.
								float shouldPayMoney = floatdCalculate(selectFloat - amountPaid);
								if(shouldPayMoney > 0) {
									new AliPayHelp(RandomPayActivity.this).pay(shouldPayMoney, orderId);
									// Zeroing the balance and unchecking the box make the toPay()
									// call below hide the checkbox and show the whole remainder as
									// Alipay.
									userMoney = 0;
									userMoneyPay.setChecked(false);
									toPay(selectFloat);
									//通知部分支付，刷新界面
									Intent intent = new Intent("com.renvovel.action.part_pay");
									sendBroadcast(intent);
								} else {
									ViewUtils.showMiddleToast("支付成功");
									//通知支付成功，刷新界面
									Intent intent = new Intent("com.renvovel.action.update_pay");
									intent.putExtra("order_sn", orderId);
									sendBroadcast(intent);
								}
							} else {
								ViewUtils.showMiddleToast(result.getMsg());
							}

						}

                        @Override
                        public void complete() {
                            dialog.dismiss();
                        }
                    });
				} else {
					// No network round trip here, so the wait dialog is closed straight after
					// Alipay is started.
					new AliPayHelp(RandomPayActivity.this).pay(floatdCalculate(selectFloat - amountPaid), orderId);
					dialog.dismiss();
				}
		}
	}

	/**
	 * Opens the comment screen with request code 1; onActivityResult() reacts to its result.
	 */
	private void comment() {
		Intent intent = new Intent(RandomPayActivity.this, CommentActivity.class);
		intent.putExtra("order_sn", orderId);
		intent.putExtra("avatar", avatar);
		intent.putExtra("name", consultantname);
		// A hidden pay button means payment is done, which is passed on as from "3".
		if(payButton.getVisibility() != View.VISIBLE){
			intent.putExtra("from", "3");
		}
		if("1".equals(is_comment)){
			intent.putExtra("lookComment", true);
		}
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(pay_success_receiver);
	}

	@Override
	public void onBackPressed() {
		// Warns about whichever of payment and comment is still missing; only when both are done
		// does back leave without a prompt.
		if(payButton.getVisibility() == View.VISIBLE && !"1".equals(is_comment)) {
			showDialog("您还未支付和评价，是否要退出?");
		} else if(payButton.getVisibility() == View.VISIBLE && "1".equals(is_comment)) {
			showDialog("您还未支付，是否要退出?");
		} else if(payButton.getVisibility() != View.VISIBLE && !"1".equals(is_comment)) {
			showDialog("您还未评价，是否要退出?");
		} else {
			super.onBackPressed();
		}
		
	}
	
	/**
	 * Draws the payment split for the given total; balance covers up to userMoney of the unpaid
	 * part and Alipay takes the rest. E.g. total 10, nothing paid, balance 6, box checked: the box
	 * reads 6.00 and the Alipay row 4.00; with balance 12 the box reads 10.00 and the Alipay row
	 * is hidden.
	 */
	private void toPay(float money) {
		// Once GONE the checkbox is never shown again by this code.
		if(userMoney <=0) {
			userMoneyPay.setVisibility(View.GONE);
		}
		if(userMoneyPay.getVisibility() == View.VISIBLE && userMoneyPay.isChecked()) {
			// The whole unpaid part fits in the balance, so the Alipay row is hidden.
			if(money-amountPaid <= userMoney) {
				userMoneyPay.setText("  "+"使用余额支付" + keepDigit((money-amountPaid)) + "元");
				shouldPay.setVisibility(View.INVISIBLE);
			} else {
				userMoneyPay.setText("  "+"使用余额支付" + keepDigit(userMoney) + "元");
				// Rounded to cents so float residue does not show an Alipay row of 0.00.
				float amal1 = floatdCalculate(money-amountPaid - userMoney);
				if(amal1 > 0) {
					shouldPay.setVisibility(View.VISIBLE);
					((TextView)shouldPay.getChildAt(1)).setText("支付宝支付"+ keepDigit((money-amountPaid - userMoney)) + "元");
				} else {
					shouldPay.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			float amal1 = floatdCalculate(money-amountPaid);
			if(amal1 > 0) {
				shouldPay.setVisibility(View.VISIBLE);
				((TextView)shouldPay.getChildAt(1)).setText("支付宝支付"+ keepDigit((money-amountPaid)) + "元");
			} else {
				shouldPay.setVisibility(View.INVISIBLE);
			}
		}
		// A partial payment fixes the total: the slider and spacer are hidden and the total shown
		// as text.
		if(amountPaid > 0) {
            amountPayText.setVisibility(View.VISIBLE);
            amountPayText.setText("已支付"+keepDigit(amountPaid)+"元");
            minShouldMoneyTextView.setText("服务金额（元）" );
			findViewById(R.id.ll_total_money).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_slider).setVisibility(View.GONE);
            findViewById(R.id.space).setVisibility(View.GONE);
			((TextView) findViewById(R.id.total_money)).setText(keepDigit(money));
        } else {
			// Before any payment the heading shows the minimum, e.g. 3元.
			minShouldMoneyTextView.setText("服务金额 (最低"+minShouldMoney+"元) " );
		}
        
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the comment screen; result code 200 marks a submitted comment. If still
		// unpaid the label switches to viewing the comment, otherwise both steps are done and the
		// screen closes.
		if(requestCode == 1) {
			if(resultCode == 200) {
				if(payButton.getVisibility() == View.VISIBLE) {
					lookEstimate.setText("查看评价");
					is_comment = "1";
				} else {
					finish();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Reuses the single dialog instance, replacing content and callback on each call; confirming
	 * closes the activity.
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

	/**处理浮点数运算的精度问题
	 */
	public float floatdCalculate(float data) {
		// Rounds to two decimals, e.g. 3.14159 becomes 314 hundredths and returns 3.14; Math.round
		// on a float yields an int.
		return (Math.round(data*100))/(float)100;
	}

	/**保留两位小数
	 */
	public String keepDigit(float data) {
		// Formats with the default locale, so the decimal separator follows the device settings.
		return String.format("%.2f",data);
	}
}
