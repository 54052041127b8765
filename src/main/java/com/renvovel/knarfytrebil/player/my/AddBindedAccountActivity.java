/*
 * Lets the user bind another account by entering a username and password and submitting them. One
 * TextWatcher class serves both fields. It swaps each field's tip icon, shows or hides that
 * field's clear button, and enables the bind button only when both trimmed fields are non-empty.
 * The bind tap posts the trimmed credentials with the stored access token and shows a wait dialog
 * that the request's complete callback dismisses. On a code of 0, the activity returns RESULT_OK
 * and closes.
 */
package com.renvovel.knarfytrebil.player.my;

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
import android.widget.ImageView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.HttpCommonModule;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

import java.util.HashMap;

/**
 * 添加绑定帐号
 */

public class AddBindedAccountActivity extends BaseActivity implements View.OnClickListener {
    private EditText username = null;
    private EditText password = null;
    private ImageView usernameTipImage = null;
    private ImageView passwordTipImage = null;
    /**
     * Tracks whether the password is currently shown in plain text. Each tap on the eye icon flips
     * it.
     */
    private boolean showPasswordFlag = false;
    private ImageView usernameClear = null;
    private ImageView passwordClear = null;
    private ImageView passwordShow = null;
    private Button bindButton;
    private CustomWaitDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops screenshots and screen recording of this screen and blanks it in the
        // recent apps view while credentials are on screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_add_binded_account);
        dialog = new CustomWaitDialog(this);

        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        usernameTipImage = findViewById(R.id.usernameTipImage);
        passwordTipImage = findViewById(R.id.passwordTipImage);
        usernameClear = findViewById(R.id.usernameClear);
        passwordClear = findViewById(R.id.passwordClear);
        passwordShow = findViewById(R.id.passwordShow);
        bindButton = findViewById(R.id.bindButton);
        // Each watcher is given its field's tip image. It uses that image's id to decide which
        // field's icon and clear button to update.
        username.addTextChangedListener(new MyTextWatcher(usernameTipImage));
        password.addTextChangedListener(new MyTextWatcher(passwordTipImage));

        usernameClear.setOnClickListener(this);
        passwordClear.setOnClickListener(this);
        passwordShow.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backImage:
                finish();
                break;
            case R.id.usernameClear :
                // Clearing the text fires the watcher. The watcher then hides this clear button
                // and disables the bind button.
                username.setText(null);
                break;
            case R.id.passwordClear :
                password.setText(null);
                break;
            case R.id.passwordShow :
                // The branch reads the flag's old value. When the password is visible, it is
                // masked again and the plain eye icon returns. Otherwise the text is revealed and
                // the highlighted icon is shown.
                if (showPasswordFlag) {
                    password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordShow.setImageResource(R.mipmap.login_show_password);
                } else {
                    password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordShow.setImageResource(R.mipmap.login_show_password_current);
                }
                // Changing the transformation method can move the cursor, so it is put back at the
                // end of the text.
                password.setSelection(password.getText().length());
                showPasswordFlag = !showPasswordFlag;
                break;
            case R.id.bindButton :
                HashMap<String, String> map = new HashMap<>();
                // Both values are trimmed before sending. A password with leading or trailing
                // spaces is sent without them.
                map.put("username", username.getText().toString().trim());
                map.put("password", password.getText().toString().trim());
                dialog.show();

                // The access token travels in the query string, and the credentials go in the
                // request map.
                HttpUtil.http("https://t-api.app.example/client2/v2/usercenter/binding-cloud?access-token=" + FileUtils.getToken(), map, new ResHandler<HttpCommonModule>() {
                    @Override
                    public void success(HttpCommonModule commonModule) {
                        super.success(commonModule);
                        // A code of 0 means the bind succeeded. Any other code keeps the screen
                        // open and shows the server's message as a toast.
                        if (commonModule.getCode() == 0) {
                            ViewUtils.showMiddleToast("绑定成功");
                            // RESULT_OK tells the calling screen that a new account was bound
                            // before this one closes.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ViewUtils.showMiddleToast(commonModule.getMsg());
                        }
                    }

                    @Override
                    public void complete() {
                        // Called after success or failure, so the wait dialog is dismissed in both
                        // cases.
                        dialog.dismiss();
                    }
                });
                break;
        }
    }

    /**
     * Shared by both input fields. onTextChanged updates the icons of the field that changed, and
     * afterTextChanged rechecks both fields on every edit.
     */
    private class MyTextWatcher implements TextWatcher {
        private ImageView imageView = null;

        public MyTextWatcher(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Compares against the username tip image id. Any other image is treated as the
            // password field.
            if (imageView.getId() == R.id.usernameTipImage) {
                // The text is trimmed, so whitespace alone counts as empty, and the icon stays
                // plain with the clear button hidden.
                if (s.toString().trim().length() > 0) {
                    usernameTipImage.setImageResource(R.mipmap.login_cellphone_current);
                    usernameClear.setVisibility(View.VISIBLE);
                } else {
                    usernameTipImage.setImageResource(R.mipmap.login_cellphone);
                    usernameClear.setVisibility(View.INVISIBLE);
                }
            } else {
                if (s.toString().trim().length() > 0) {
                    passwordTipImage.setImageResource(R.mipmap.login_password_current);
                    passwordClear.setVisibility(View.VISIBLE);
                } else {
                    passwordTipImage.setImageResource(R.mipmap.login_password);
                    passwordClear.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Checks both fields, not just the one that changed. If the username is "abc" and the
            // password is "   ", the button stays disabled until a non-space character is entered.
            if (TextUtils.isEmpty(username.getText().toString().trim()) || TextUtils.isEmpty(password.getText().toString().trim())) {
                bindButton.setEnabled(false);
            } else {
                bindButton.setEnabled(true);
            }
        }
    }
}
