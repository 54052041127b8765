/*
 * Changes the account password and then sends the user to log in again. The current, new and
 * confirm fields each have a clear icon and a show icon. One EditChangeLinstener per field hides
 * that field's clear icon and re-masks the field whenever its text becomes blank. Submitting
 * checks each trimmed value with isPassword and checks that new equals confirm, then posts
 * old_password and new_password with the stored access token. On a zero code it clears the saved
 * token and entrance flag, opens LoginActivity with "logout" set, sets result 2 and closes.
 */
package com.renvovel.knarfytrebil.player.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.login.LoginActivity;
import com.renvovel.knarfytrebil.player.module.HttpCommonModule;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {
    private final String mPageName = "ModifyPasswordActivity";
    private LinearLayout backImage = null;
    private EditText currentPasswordText = null;
    private ImageView currentPasswordClear = null;
    private ImageView currentPasswordShow = null;

    private EditText newPasswordText = null;
    private ImageView newPasswordClear = null;
    private ImageView newPasswordShow = null;

    private EditText confirmPasswordText = null;
    private ImageView confirmPasswordClear = null;
    private ImageView confirmPasswordShow = null;

    private TextView registerText = null;

    /**
     * One flag per field. Each tap on a show icon reads its flag to choose between hidePassword
     * and showPassword, then flips the flag.
     */
    private boolean showCurrentPasswordFlag = false;
    private boolean showNewPasswordFlag = false;
    private boolean showConfirmPasswordFlag = false;

    private CustomWaitDialog dialog = null;

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the password screen out of screenshots and the recent-apps preview
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_modify_password);

        backImage = (LinearLayout) findViewById(R.id.backImage);
        currentPasswordText = (EditText) findViewById(R.id.currentPasswordText);
        currentPasswordClear = (ImageView) findViewById(R.id.currentPasswordClear);
        currentPasswordShow = (ImageView) findViewById(R.id.currentPasswordShow);
        newPasswordText = (EditText) findViewById(R.id.newPasswordText);
        newPasswordClear = (ImageView) findViewById(R.id.newPasswordClear);
        newPasswordShow = (ImageView) findViewById(R.id.newPasswordShow);
        confirmPasswordText = (EditText) findViewById(R.id.confirmPasswordText);
        confirmPasswordClear = (ImageView) findViewById(R.id.confirmPasswordClear);
        confirmPasswordShow = (ImageView) findViewById(R.id.confirmPasswordShow);
        registerText = (TextView) findViewById(R.id.registerText);

        backImage.setOnClickListener(this);

        currentPasswordClear.setOnClickListener(this);
        currentPasswordShow.setOnClickListener(this);
        newPasswordClear.setOnClickListener(this);
        newPasswordShow.setOnClickListener(this);
        confirmPasswordClear.setOnClickListener(this);
        confirmPasswordShow.setOnClickListener(this);
        registerText.setOnClickListener(this);

        // Each field gets its own watcher instance holding that field's icons, so typing in one
        // field never changes another field's icons.
        currentPasswordText.addTextChangedListener(new EditChangeLinstener(currentPasswordClear, currentPasswordText, currentPasswordShow));
        newPasswordText.addTextChangedListener(new EditChangeLinstener(newPasswordClear, newPasswordText, newPasswordShow));
        confirmPasswordText.addTextChangedListener(new EditChangeLinstener(confirmPasswordClear, confirmPasswordText, confirmPasswordShow));

        dialog = new CustomWaitDialog(this);
        mContext = this;
    }


    /**
     * Masks the field and switches the icon back to its closed image. It is called from the clear
     * buttons, from the show toggles and from the watcher when the text goes blank.
     */
    public void hidePassword(EditText text, ImageView imageView) {
        text.setTransformationMethod(PasswordTransformationMethod.getInstance());
        imageView.setImageResource(R.mipmap.login_show_password);
    }

    /**
     * Does nothing when the trimmed text is empty, so a blank field stays masked with its closed
     * icon. The caller flips its flag either way, so the next tap on that icon calls hidePassword.
     */
    public void showPassword(EditText text, ImageView imageView) {
        if (text.getText().toString().trim().length() != 0) {
            text.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            imageView.setImageResource(R.mipmap.login_show_password_current);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backImage:
                this.finish();
                break;
            case R.id.currentPasswordClear:
                // Emptying the field also fires the watcher, which hides this clear icon and
                // re-masks the field.
                currentPasswordText.setText(null);
                hidePassword(currentPasswordText, currentPasswordShow);
                break;
            case R.id.newPasswordClear:
                newPasswordText.setText(null);
                hidePassword(newPasswordText, newPasswordShow);
                break;
            case R.id.confirmPasswordClear:
                confirmPasswordText.setText(null);
                hidePassword(confirmPasswordText, confirmPasswordShow);
                break;
            case R.id.currentPasswordShow:
                if (showCurrentPasswordFlag) {
                    hidePassword(currentPasswordText, currentPasswordShow);
                } else {
                    showPassword(currentPasswordText, currentPasswordShow);
                }
                showCurrentPasswordFlag = !showCurrentPasswordFlag;
                break;
            case R.id.newPasswordShow:
                if (showNewPasswordFlag) {
                    hidePassword(newPasswordText, newPasswordShow);
                } else {
                    showPassword(newPasswordText, newPasswordShow);
                }
                showNewPasswordFlag = !showNewPasswordFlag;
                break;
            case R.id.confirmPasswordShow:
                if (showConfirmPasswordFlag) {
                    hidePassword(confirmPasswordText, confirmPasswordShow);
                } else {
                    showPassword(confirmPasswordText, confirmPasswordShow);
                }
                showConfirmPasswordFlag = !showConfirmPasswordFlag;
                break;
            // registerText is the submit button on this screen.
            case R.id.registerText:
                final String beforePassword = currentPasswordText.getText().toString().trim();
                final String newPassword = newPasswordText.getText().toString().trim();
                final String confirmPassword = confirmPasswordText.getText().toString().trim();

                // The checks run in this order and only the first failure is reported: current,
                // new, confirm, then whether new and confirm match. For example, a 6-character
                // current password shows only the current-password toast, even if the other two
                // fields also fail.
                if (!isPassword(beforePassword)) {
                    ViewUtils.showMiddleToast("当前密码格式不正确");
                } else if (!isPassword(newPassword)) {
                    ViewUtils.showMiddleToast("新密码格式不正确");
                } else if (!isPassword(confirmPassword)) {
                    ViewUtils.showMiddleToast("确认密码格式不正确");
                } else if (!newPassword.equals(confirmPassword)) {
                    ViewUtils.showMiddleToast("确认密码与新密码不一致");
                } else {
                    dialog.show();

                    Map params = new HashMap();
                    params.put("old_password", beforePassword);
                    params.put("new_password", newPassword);
                    HttpUtil.http("https://api.player.example/client2/v1/usercenter/change-password?access-token=" + FileUtils.getToken(), params, new ResHandler<HttpCommonModule>() {
                        @Override
                        public void success(HttpCommonModule response) {
                            // The stored token and entrance flag are cleared before LoginActivity
                            // starts, so the login screen opens with no session kept. Result 2 is
                            // what the caller receives when this path finishes the screen.
                            if (response.getCode() == 0) {
                                ViewUtils.showMiddleToast("修改成功");
                                FileUtils.setToken(null);
                                FileUtils.setIsEntrance(null);
                                Intent intent = new Intent(ModifyPasswordActivity.this, LoginActivity.class);
                                intent.putExtra("logout", true);
                                startActivity(intent);
                                setResult(2);
                                finish();
                            } else {
                                ViewUtils.showMiddleToast(response.getMsg());
                            }
                        }

                        @Override
                        public void complete() {
                            super.complete();
                            dialog.dismiss();
                        }
                    });
                }
                break;
        }
    }

    /**
     * matches() tests the whole string: it must be 8 to 16 characters, each a letter, digit or
     * underscore, since Java's default \w is ASCII only. "abc_1234" passes, "abc123" fails on
     * length, and "abc-1234" fails on the hyphen.
     */
    private boolean isPassword(String password) {
        return password.matches("\\w{8,16}");
    }


    /**
     * Watcher bound to one password field and that field's clear and show icons.
     */
    class EditChangeLinstener implements TextWatcher {
        private ImageView clearImageView;
        private EditText passwordText;
        private ImageView showImageView;

        public EditChangeLinstener(ImageView clearImageView, EditText passwordText, ImageView showImageView) {
            this.clearImageView = clearImageView;
            this.passwordText = passwordText;
            this.showImageView = showImageView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Whitespace-only text counts as blank, so "   " hides the clear icon and re-masks the
            // field just like an empty one.
            if (s.toString().trim().length() == 0) {
                clearImageView.setVisibility(View.INVISIBLE);
                hidePassword(passwordText, showImageView);
            } else {
                clearImageView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
