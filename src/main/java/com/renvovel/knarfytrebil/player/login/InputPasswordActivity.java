/*
 * Screen where the user sets a password and then moves on. Two fields must hold the same trimmed
 * text of 8 to 16 characters before the submit button is enabled. A successful submit, a tap on
 * skip, or the two-minute timer firing while skip is visible all lead to the same exit. That exit
 * depends on launch extras: register=1 goes through register(), which for onekeyCall users first
 * checks for an outstanding consultation order and may open a pay screen; otherwise skip() opens
 * the city picker or the main screen. forcesetpw=1 hides skip and so disables both skip paths.
 */
package com.renvovel.knarfytrebil.player.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.TelluMainActivity;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.consultation.CallingPayActivity;
import com.renvovel.knarfytrebil.player.consultation.RandomPayActivity;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.CheckOrderModule;
import com.renvovel.knarfytrebil.player.module.HttpCommonModule;
import com.renvovel.knarfytrebil.player.my.CityActivity;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 输入密码
 */
public class InputPasswordActivity extends BaseActivity implements View.OnClickListener {
    private Button loginButton;
    private EditText password, passwordAgain;
    private ImageButton passwordClear, passwordShow, passwordAgainClear, passwordAgainShow;
    private CustomWaitDialog dialog;
    /**
     * Owned by this activity and cancelled in onDestroy; its one task drives the automatic skip.
     */
    private Timer timer = new Timer();
    private TimerTask timerTask;
    private View skip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //禁止屏幕截取
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_input_password);
        initView();
        setListener();
        dialog = new CustomWaitDialog(this);
        // 两分钟后自动跳过
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // performClick calls the listener regardless of visibility, so the click
                        // is made only when skip is visible.
                        if (skip.getVisibility() == View.VISIBLE) {
                            // Goes through onClick's skip case, so the timed exit follows the same
                            // register extra as a manual tap.
                            skip.performClick();
                        }
                    }
                });
            }
        };
        timer.schedule(timerTask, 1000 * 60 * 2);
    }

    private void initView() {
        loginButton = (Button) findViewById(R.id.loginButton);
        passwordAgain = (EditText) findViewById(R.id.passwordAgain);
        password = (EditText) findViewById(R.id.password);
        passwordClear = (ImageButton) findViewById(R.id.passwordClear);
        passwordShow = (ImageButton) findViewById(R.id.passwordShow);
        passwordAgainClear = (ImageButton) findViewById(R.id.passwordAgainClear);
        passwordAgainShow = (ImageButton) findViewById(R.id.passwordAgainShow);
        skip = findViewById(R.id.skip);
        // With skip gone, the timer also never clicks it, which leaves submit as the only way
        // forward.
        if ("1".equals(getIntent().getStringExtra("forcesetpw"))) {
            skip.setVisibility(View.GONE);
        } else {
            skip.setVisibility(View.VISIBLE);
        }
    }

    private void setListener() {
        // Each watcher toggles its own field's clear button but re-checks both fields, so editing
        // either one updates the submit button.
        password.addTextChangedListener(new MyTextWatcher(passwordClear));
        passwordAgain.addTextChangedListener(new MyTextWatcher(passwordAgainClear));
        skip.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the pending two-minute task so it cannot click skip after the activity is
        // destroyed.
        timerTask.cancel();
        timer.purge();
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backImage:
                finish();
                break;
            case R.id.passwordClear:
                password.setText(null);
                break;
            case R.id.passwordShow:
                // The tag records whether the text is shown, with "1" meaning visible. It starts
                // unset, so the first tap reveals the password.
                if ("1".equals(password.getTag())) {
                    password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordShow.setImageResource(R.mipmap.login_show_password);
                    password.setTag("0");
                } else {
                    // HideReturnsTransformationMethod shows the characters as plain text.
                    password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordShow.setImageResource(R.mipmap.login_show_password_current);
                    password.setTag("1");
                }
                password.postInvalidate();
                if (password.getText() != null) {
                    // Moves the cursor to the end so typing continues after the last character.
                    password.setSelection(password.getText().length());
                }
                break;
            case R.id.passwordAgainClear:
                passwordAgain.setText(null);
                break;
            case R.id.passwordAgainShow:
                // Same toggle as for the first field, applied to the repeat field.
                if ("1".equals(passwordAgain.getTag())) {
                    passwordAgain.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordAgainShow.setImageResource(R.mipmap.login_show_password);
                    passwordAgain.setTag("0");
                } else {
                    passwordAgain.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordAgainShow.setImageResource(R.mipmap.login_show_password_current);
                    passwordAgain.setTag("1");
                }
                passwordAgain.postInvalidate();
                if (passwordAgain.getText() != null) {
                    passwordAgain.setSelection(passwordAgain.getText().length());
                }
                break;
            case R.id.loginButton:
                login();
                break;
            case R.id.skip:
                if (getIntent().getIntExtra("register", 0) == 1) {
                    register();
                } else {
                    skip();
                }
                break;
            default:
                break;
        }
    }

    private void login() {
        // Shown only once even on repeated taps; complete() dismisses it whatever the outcome.
        if (!dialog.isShowing()) {
            dialog.show();
        }
        Map<String, String> params = new HashMap<>();
        // Both values are trimmed, matching the trimmed check that enabled the button.
        params.put("password", password.getText().toString().trim());
        params.put("repwd", passwordAgain.getText().toString().trim());
        // The stored access token goes in the query string; the two fields go in the request
        // params.
        HttpUtil.http("https://t-api.consult.example/client2/v2/usercenter/set-password?access-token=" + FileUtils.getToken(), params, new ResHandler<HttpCommonModule>() {

            @Override
            public void success(HttpCommonModule res) {
                // Code 0 is success and leads to the same exit the skip button takes; any other
                // code shows the server message when one is present.
                if (res != null && res.getCode() == 0) {
                    if (getIntent().getIntExtra("register", 0) == 1) {
                        register();
                    } else {
                        skip();
                    }
                } else {
                    if (res != null && !TextUtils.isEmpty(res.getMsg())) {
                        ViewUtils.showMiddleToast(res.getMsg());
                    }
                }
            }

            @Override
            public void complete() {
                dialog.dismiss();
            }

        });
    }

    private void skip() {
        Intent intent;
        // location=1 sends the user to city selection, flagged fromLogin; otherwise to the main
        // screen. finish() drops this screen from the back stack.
        if (getIntent().getIntExtra("location", 0) == 1) {
            intent = new Intent(this, CityActivity.class);
            intent.putExtra("fromLogin", true);
        } else {
            intent = new Intent(this, TelluMainActivity.class);
        }
        startActivity(intent);
        finish();
    }

    private void register() {
        // Only onekeyCall users get the order check; other users only get the refresh broadcast.
        if (getIntent().getBooleanExtra("onekeyCall", false)) {//一键来电用户
            HttpUtil.httpGet("https://t-api.consult.example/client2/v1/counseling/check-order?type=0&access-token=" + FileUtils.getToken(), null, new ResHandler<CheckOrderModule>() {
                @Override
                public void success(CheckOrderModule res) {
                    if (res.getCode() == 0) {
                        // A pay screen opens only when check is "1"; otherwise the response only
                        // finishes this activity and sends the refresh broadcast.
                        if ("1".equals(res.getData().getCheck())) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
                            // duration is in seconds, and read in GMT the calendar fields give
                            // elapsed time with no local offset. For example, "3725" gives
                            // 3,725,000 ms, so HOUR is 1, MINUTE 2 and SECOND 5. HOUR is the
                            // 12-hour field, so 13 hours reads as 1, and whole days are dropped. A
                            // non-numeric value throws NumberFormatException.
                            calendar.setTime(new Date(Long.parseLong(res.getData().getDuration()) * 1000));
                            // channel_type "1" opens RandomPayActivity with the split time and the
                            // suggested price; any other value opens CallingPayActivity with the
                            // preformatted duration and the price.
                            if ("1".equals(res.getData().getChannel_type())) {
                                Intent intent = new Intent(InputPasswordActivity.this, RandomPayActivity.class);
                                intent.putExtra("money", res.getData().getTotal());
                                intent.putExtra("headerImage", res.getData().getAvatar());
                                intent.putExtra("consultantname", res.getData().getCounselor_name());
                                intent.putExtra("orderId", res.getData().getOrder_sn());
                                intent.putExtra("is_comment", res.getData().getIs_comment());
                                int hour = calendar.get(Calendar.HOUR);
                                int minute = calendar.get(Calendar.MINUTE);
                                int second = calendar.get(Calendar.SECOND);
                                intent.putExtra("hour", hour);
                                intent.putExtra("minute", minute);
                                intent.putExtra("second", second);
                                intent.putExtra("userMoney", res.getData().getUser_money());
                                intent.putExtra("amountPaid", res.getData().getAmount_paid());
                                intent.putExtra("total", res.getData().getTotal());
                                intent.putExtra("suggested_price", res.getData().getSuggested_price());
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(InputPasswordActivity.this, CallingPayActivity.class);
                                intent.putExtra("money", res.getData().getTotal());
                                intent.putExtra("headerImage", res.getData().getAvatar());
                                intent.putExtra("consultantname", res.getData().getCounselor_name());
                                intent.putExtra("orderId", res.getData().getOrder_sn());
                                intent.putExtra("time", res.getData().getFormat_duration());
                                intent.putExtra("price", res.getData().getPrice());
                                intent.putExtra("amountPaid", res.getData().getAmount_paid());
                                intent.putExtra("userMoney", res.getData().getUser_money());
                                intent.putExtra("is_comment", res.getData().getIs_comment());
                                startActivity(intent);
                            }
                        }
                    } else {
                        // A nonzero code shows the server message, and no pay screen opens.
                        ViewUtils.showMiddleToast(res.getMsg());
                    }
                    // Runs for both codes, after any pay screen has been started.
                    InputPasswordActivity.this.finish();
                    //我的页面刷新
                    sendBroadcast(new Intent("com.renvovel.action.refresh_my_main"));
                }

                @Override
                public void complete() {
                    // Dismissed only if showing, since register() does not show the dialog itself.
                    if (dialog.isShowing())
                        dialog.dismiss();
                }
            });
        } else {
            //我的页面刷新
            sendBroadcast(new Intent("com.renvovel.action.refresh_my_main"));
        }
        // Reached in both branches right after the order request is issued or the refresh
        // broadcast is sent, so the main screen is started here whatever the order check returns.
        startActivity(new Intent(InputPasswordActivity.this, TelluMainActivity.class));
        finish();
    }

    /**
     * Inner class so it can read both password fields and the activity's submit button.
     */
    public class MyTextWatcher implements TextWatcher {
        private ImageButton clear;

        public MyTextWatcher(ImageButton clear) {
            this.clear = clear;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // INVISIBLE rather than GONE keeps the clear button's space in the layout; text of
            // only whitespace counts as empty.
            if (s != null && s.toString().trim().length() > 0) {
                clear.setVisibility(View.VISIBLE);
            } else {
                clear.setVisibility(View.INVISIBLE);
            }
            int passwordLength = 0;
            if (password.getText() != null) {
                passwordLength = password.getText().toString().trim().length();
            }
            int repwdLength = 0;
            if (passwordAgain.getText() != null) {
                repwdLength = passwordAgain.getText().toString().trim().length();
            }
            // 两次密码均为8到16位且一致时才可提交
            if (passwordLength > 7 && passwordLength < 17 && repwdLength > 7 && repwdLength < 17) {
                if (password.getText().toString().trim().equals(passwordAgain.getText().toString().trim())) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            } else {
                loginButton.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }

}
