/*
 * Asks for the consultation password and, if it passes a local format check, posts it with the
 * record_id extra to the suggestion endpoint. A code-0 reply forwards the returned info to
 * ConsultationAdviceActivity. A forgot-password link opens SettingPasswordActivity in modify mode.
 * MyTextWatcher enables submit once 8 characters are typed, and the wait dialog shown on submit is
 * closed in complete().
 */
package com.renvovel.knarfytrebil.player.consultation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.SuggestionInfo;
import com.renvovel.knarfytrebil.player.module.SuggestionModule;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

public class UsingPassword extends Activity implements View.OnClickListener {
    private EditText password = null;
    private ImageView passwordTipImage = null;
    private boolean showPasswordFlag = false;
    private ImageView passwordClear = null;
    private ImageView passwordShow = null;
    private LinearLayout backImage = null;
    private Button loginButton = null;
    private CustomWaitDialog dialog = null;
    private TextView forgetPassword;
    private SuggestionInfo info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the password entry out of screenshots and screen recordings.
        getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_usingpassword);

        password = (EditText) findViewById(R.id.password);
        passwordTipImage = (ImageView) findViewById(R.id.passwordTipImage);
        passwordClear = (ImageView) findViewById(R.id.passwordClear);
        passwordShow = (ImageView) findViewById(R.id.passwordShow);
        backImage = (LinearLayout) findViewById(R.id.backImage);
        loginButton = (Button) findViewById(R.id.loginButton);
        forgetPassword = (TextView) findViewById(R.id.forgetpassword);

        password.addTextChangedListener(new MyTextWatcher(passwordTipImage));

        passwordClear.setOnClickListener(this);
        passwordShow.setOnClickListener(this);
        backImage.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        dialog = new CustomWaitDialog(this);

        // The whole text is a single ClickableSpan, and setMovementMethod below is what lets the
        // TextView deliver taps to it. No mobile extra is sent, so SettingPasswordActivity falls
        // back to the stored number.
        SpannableString string = new SpannableString("忘记密码?");
        string.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(UsingPassword.this, SettingPasswordActivity.class);
                intent.putExtra("modifyPassword", true);
                startActivity(intent);

            }
        }, 0, string.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // Without this colour the link would take the theme's link colour.
        forgetPassword.setLinkTextColor(0xff787878);
        forgetPassword.setText(string);
        forgetPassword.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backImage: // 点击返回按钮
                finish();
                break;
            case R.id.passwordShow:
                // Masked and plain text alternate; the flag records the current mode, so the first
                // tap reveals the password.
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
            case R.id.loginButton:
                String passWord = password.getText().toString().trim();
                // Only the format is checked here (8 to 16 letters, digits or underscore). Whether
                // the password is right is decided by the server, whose message is shown on a
                // non-zero code.
                if (!isPassword(passWord)) {
                    ViewUtils.showMiddleToast("密码不正确，请重新输入");
                } else { //下一步
                    dialog.show();
                    // record_id comes from the intent that started this activity and selects which
                    // consultation's suggestion is requested.
                    String record_id = getIntent().getStringExtra("record_id");
                    Map<String, Object> maps = new HashMap();
                    maps.put("record_id", record_id);
                    maps.put("password", passWord);
                    HttpUtil.http("https://api.consult.example/client2/v2/counseling/suggest?access-token=" + FileUtils.getToken(), maps, new ResHandler<SuggestionModule>() {
                        @Override
                        public void success(SuggestionModule data) {
                            // A null reply is ignored here; the dialog is still closed by
                            // complete().
                            if (data != null) {
                                if (data.getCode() == 0) {
                                    info = data.getData();
                                    // The starting intent is reused, so record_id and its other
                                    // extras reach ConsultationAdviceActivity along with info.
                                    Intent intent = getIntent();
                                    intent.setClass(UsingPassword.this, ConsultationAdviceActivity.class);
                                    intent.putExtra("info", info);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    ViewUtils.showMiddleToast(data.getMsg());
                                }
                            }
                        }

                        @Override
                        public void complete() {
                            dialog.dismiss();
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * The stored ImageView is not read; the handler always updates the password icon and clear
     * button directly.
     */
    private class MyTextWatcher implements TextWatcher {

        private ImageView imageView = null;

        public MyTextWatcher(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            if (text.toString().trim().length() > 0) {
                passwordTipImage.setImageResource(R.mipmap.login_password_current);
                passwordClear.setVisibility(View.VISIBLE);
            } else {
                passwordTipImage.setImageResource(R.mipmap.login_password);
                passwordClear.setVisibility(View.INVISIBLE);
            }
            // Enables submit at 8 or more trimmed characters; the 16-character limit is enforced
            // only by isPassword when the button is tapped.
            if (text.toString().trim().length() >= 8){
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
     * \w allows letters, digits and underscore, so "pass_word" (9 characters) passes and "pass"
     * (4) fails.
     */
    private boolean isPassword(String src) { //正则表达式验证密码
        return src.matches("\\w{8,16}");
    }

}
