/*
 * Lets a user set or change the password that guards consultation results, after SMS verification.
 * onCreate fills in the phone number and relabels the screen for modify mode. Tapping the
 * countdown label calls getCode, which requests an SMS and starts a once-a-second Timer whose
 * messages myHandler turns into countdown text on the UI thread. The submit button posts the code
 * and password. On success the activity either finishes (modify or setFromInfo mode) or broadcasts
 * an update and fetches the consultation suggestion with the new password, handing it to
 * ConsultationAdviceActivity. MyTextWatcher enables the submit button only while both fields look
 * complete.
 */
package com.renvovel.knarfytrebil.player.consultation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.HttpCommonModule;
import com.renvovel.knarfytrebil.player.module.SuggestionInfo;
import com.renvovel.knarfytrebil.player.module.SuggestionModule;
import com.renvovel.knarfytrebil.player.third3.httpzoid.HttpResponse;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SettingPasswordActivity extends Activity implements View.OnClickListener {

    private EditText username = null;
    private EditText password = null;
    private EditText codeEdit = null;
    private ImageView passwordTipImage = null;
    private boolean showPasswordFlag = false;
    private ImageView usernameClear = null;
    private ImageView passwordClear = null;
    private ImageView passwordShow = null;
    /**
     * Seconds left before another code can be requested; the timer task counts it down from 60 and
     * resets it to 60 once the countdown ends.
     */
    private int initTime = 60;
    private LinearLayout backImage = null;
    private Button loginButton = null;
    private TextView remainTime = null;
    private CustomWaitDialog dialog = null;
    private ImageView codeTipImage;
    private ImageView codeClear;
    private TextView tip;
    private TextView title;
    private boolean modifyPassword;
    private SuggestionInfo info;
    /**
     * Read from the setFromInfo extra; when true, a successful first-time set just finishes
     * instead of going on to the suggestion screen.
     */
    private boolean setFromInfo;
    /**
     * Set when the countdown label is tapped; getCode shows the server's failure message only
     * while this is true.
     */
    private boolean click;
    /**
     * Bound to the thread that builds the activity, so messages sent from the Timer thread are
     * applied to remainTime on the UI thread. TIME_DECLINE shows the seconds left and disables the
     * label so no new request can start during the countdown; NEW_CODE restores the label text and
     * re-enables it.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NEW_CODE:
                    remainTime.setText("验证");
                    remainTime.setEnabled(true);
                    break;
                case TIME_DECLINE:
                    int time = (int) msg.obj;
                    remainTime.setText(time + "S");
                    remainTime.setEnabled(false);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Message codes that myHandler switches on.
     */
    private final static int TIME_DECLINE = 0;
    private final static int NEW_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this password screen out of screenshots and screen recordings.
        getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_settingpassword);

        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        passwordTipImage = (ImageView) findViewById(R.id.passwordTipImage);
        usernameClear = (ImageView) findViewById(R.id.usernameClear);
        passwordClear = (ImageView) findViewById(R.id.passwordClear);
        passwordShow = (ImageView) findViewById(R.id.passwordShow);
        backImage = (LinearLayout) findViewById(R.id.backImage);
        loginButton = (Button) findViewById(R.id.loginButton);

        codeClear = (ImageView) findViewById(R.id.codeClear);
        codeTipImage = (ImageView) findViewById(R.id.codeTipImage);
        codeEdit = (EditText) findViewById(R.id.codeEdit);

        remainTime = (TextView) findViewById(R.id.remainTime);
        remainTime.setOnClickListener(this);

        tip = (TextView) findViewById(R.id.tip);
        title = (TextView) findViewById(R.id.title);

        codeEdit.addTextChangedListener(new MyTextWatcher(codeTipImage));
        password.addTextChangedListener(new MyTextWatcher(passwordTipImage));

        usernameClear.setOnClickListener(this);
        passwordClear.setOnClickListener(this);
        passwordShow.setOnClickListener(this);
        backImage.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        dialog = new CustomWaitDialog(this);
        codeClear.setOnClickListener(this);

        modifyPassword = getIntent().getBooleanExtra("modifyPassword", false);
        setFromInfo = getIntent().getBooleanExtra("setFromInfo",false);

        String mobile = getIntent().getStringExtra("mobile");
        // Falls back to the stored number when the caller passes none, as the forgot-password link
        // in UsingPassword does.
        mobile = TextUtils.isEmpty(mobile) ? FileUtils.getMobile() : mobile;
        username.setText(mobile); //设置手机号
        if (modifyPassword) { //改变界面样式
            title.setText("修改密码");
            loginButton.setText("修   改");
            tip.setText("请通过短信验证修改密码:");
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backImage: // 点击返回按钮
                finish();
                break;

            case R.id.usernameClear:
                username.setText(null);
                break;
            case R.id.passwordShow:
                // Toggles between masked and plain text; the flag holds the current state, so the
                // first tap reveals the password.
                if (showPasswordFlag) {
                    password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordShow.setImageResource(R.mipmap.login_show_password);
                } else {
                    password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordShow.setImageResource(R.mipmap.login_show_password_current);
                }
                showPasswordFlag = !showPasswordFlag;
                password.postInvalidate();
                break;
            case R.id.passwordClear:
                password.setText(null);
                break;
            case R.id.codeClear:
                codeEdit.setText(null);
                break;
            case R.id.remainTime: //获取验证码
                click = true;
                getCode();
                break;
            case R.id.loginButton:
                String verify = codeEdit.getText().toString().trim();
                String passWord = password.getText().toString().trim();
                // Checked again here because the watcher enables the button at 8 or more
                // characters, while isPassword also caps the length at 16; a 20-character password
                // enables the button but is rejected here.
                if (verify.length() != 6) {
                    ViewUtils.showMiddleToast("验证码格式不正确");
                } else if (!isPassword(passWord)) {
                    ViewUtils.showMiddleToast("密码只能包含8-16位数字或字母");
                } else { //下一步
                    Map<String, Object> map = new HashMap<>();
                    map.put("verify", verify);
                    map.put("password", passWord);
                    dialog.show();
                    HttpUtil.http("https://api.consult.example/client2/v2/usercenter/handle-password?access-token=" + FileUtils.getToken(), map, new ResHandler<HttpCommonModule>() {
                        @Override
                        public void success(HttpCommonModule data) {
                            if (data.getCode() == 0) { //接口访问成功
                                if (modifyPassword) {//修改密码
                                    ViewUtils.showMiddleToast("密码修改成功");
                                    finish();
                                } else {
                                    if (setFromInfo) {
                                        ViewUtils.showMiddleToast("密码设置成功");
                                        finish();
                                    } else {
                                        // Notifies receivers of the consultation-log action, then
                                        // reuses the new password to fetch the suggestion for the
                                        // record_id passed to this activity.
                                        sendBroadcast(new Intent("com.renvovel.action.update_consultationlog"));
                                        String record_id = getIntent().getStringExtra("record_id");
                                        Map<String, Object> map = new HashMap();
                                        map.put("record_id", record_id);
                                        map.put("password", passWord);
                                        HttpUtil.http("https://api.consult.example/client2/v2/counseling/suggest?access-token=" + FileUtils.getToken(), map, new ResHandler<SuggestionModule>() {
                                            @Override
                                            public void success(SuggestionModule data) { //成功完成,获取咨询分析信息
                                                if (data.getCode() == 0) {
                                                    info = data.getData();
                                                    // The incoming intent is retargeted rather than
                                                    // replaced, so its extras such as record_id travel
                                                    // on together with info.
                                                    Intent intent = getIntent();
                                                    intent.setClass(SettingPasswordActivity.this, ConsultationAdviceActivity.class);
                                                    intent.putExtra("info", info);
                                                    startActivity(intent);
                                                    finish();
                                                } else {
                                                    ViewUtils.showMiddleToast(data.getMsg());
                                                }
                                            }
                                        });
                                    }
                                }
                            } else {
                                ViewUtils.showMiddleToast(data.getMsg());
                            }
                            // Reached for every first-response outcome, so the dialog is dismissed
                            // once the first reply is handled; the nested suggestion request never
                            // reopens it.
                            dialog.dismiss();
                        }

                        @Override
                        public void error(String data, HttpResponse response) { //返回错误码
                            super.error(data, response);
                            dialog.dismiss();
                        }

                        @Override
                        public void failure(NetworkError error) { //访问接口失败
                            super.failure(error);
                            dialog.dismiss();
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    private void getCode() { //获取验证码
        // Shows the wait dialog unless it is already visible; complete() below dismisses it.
        if (!dialog.isShowing()) //弹窗显示
            dialog.show();
        HttpUtil.httpGet("https://api.consult.example/client2/v2/usercenter/send-sms?access-token=" + FileUtils.getToken(), null, new ResHandler<HttpCommonModule>() {
            @Override
            public void success(HttpCommonModule data) {
                if (data.getCode() == 0) {
                    ViewUtils.showMiddleToast("验证码发送成功");
                    Timer timer = new Timer();
                    // Fires at once and then every 1000 ms on the Timer's own thread. Each tick
                    // posts the current value before decrementing, so the label reads 60S, 59S …
                    // 0S. After 0 is posted, initTime becomes -1, which posts NEW_CODE, resets the
                    // value to 60 and cancels the task: 61 ticks in all.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Message message = myHandler.obtainMessage();
                            message.what = TIME_DECLINE;
                            message.obj = initTime;
                            myHandler.sendMessage(message);
                            initTime--;
                            if (initTime < 0) { //重置发送时间为60 S
                                Message msg = myHandler.obtainMessage();
                                msg.what = NEW_CODE;
                                myHandler.sendMessage(msg);
                                initTime = 60;
                                cancel();
                            }
                        }
                    }, 0, 1000);
                } else {
                    // A failed send stays silent unless the user has tapped the countdown label.
                    if (click) { //验证码未发成功
                        ViewUtils.showMiddleToast(data.getMsg());
                    }
                }
            }

            @Override
            public void complete() {
                dialog.dismiss();
                super.complete();
            }
        });
    }

    /**
     * One class serves both inputs; the ImageView passed in decides whose icon and clear button
     * are updated.
     */
    private class MyTextWatcher implements TextWatcher {

        private ImageView imageView = null;

        public MyTextWatcher(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            // Branches on the id of the stored view; any watcher not built with codeTipImage is
            // treated as the password watcher.
            if (imageView.getId() == R.id.codeTipImage) {
                if (text.toString().trim().length() > 0) {
                    codeTipImage.setImageResource(R.mipmap.login_safe_code_current);
                    codeClear.setVisibility(View.VISIBLE);
                } else {
                    codeTipImage.setImageResource(R.mipmap.login_safe_code);
                    codeClear.setVisibility(View.INVISIBLE);
                }
            } else {
                if (text.toString().trim().length() > 0) {
                    passwordTipImage.setImageResource(R.mipmap.login_password_current);
                    passwordClear.setVisibility(View.VISIBLE);
                } else {
                    passwordTipImage.setImageResource(R.mipmap.login_password);
                    // The password clear button becomes GONE while the code one becomes INVISIBLE,
                    // which keeps its space in the layout.
                    passwordClear.setVisibility(View.GONE);
                }
            }
            // Both fields are checked on every change, whichever one fired. The button is enabled
            // only when the trimmed code is exactly 6 characters and the password is at least 8.
            if (codeEdit.getText().toString().trim().length() == 6 && password.getText().toString().trim().length() >= 8) {
                loginButton.setEnabled(true);
            } else {
                loginButton.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }

    /**
     * \w matches letters, digits and underscore, so "abc_1234" (8 characters) passes, while
     * "abc1234" (7) and any input of 17 or more characters fail.
     */
    private boolean isPassword(String src) { //正则表达式验证密码
        return src.matches("\\w{8,16}");
    }

}
