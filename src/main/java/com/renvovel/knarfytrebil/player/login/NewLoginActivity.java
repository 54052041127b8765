/*
 * Runs the login screen: a password form posted to the login endpoint, plus sign-in through QQ,
 * Sina Weibo and WeChat. Every successful path ends in successLogin, which saves the token and
 * flags to shared preferences, may check for an open consultation order, broadcasts refresh
 * actions and closes the screen. QQ goes Tencent.login, then onActivityResult, BaseUiListener and
 * initOpenidAndToken, then updateUserInfo and the oauth request. Weibo reaches successLogin or the
 * bind screen only through broadcasts caught by the receivers registered in onResume. The
 * onekeyCall extra decides whether the wait dialog stays open across the follow-up order check.
 */
package com.renvovel.knarfytrebil.player.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.consultation.CallingPayActivity;
import com.renvovel.knarfytrebil.player.consultation.NewRandomPayActivity;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.CheckOrderModule;
import com.renvovel.knarfytrebil.player.module.UserLoginModule;
import com.renvovel.knarfytrebil.player.my.BDLocationActivity;
import com.renvovel.knarfytrebil.player.util.AppUtils;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.Md5Util;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.StringUtils;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.WXUtil;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Extends BDLocationActivity, which supplies startGPS; it is called when a login response sets
 * needGPS to 1.
 */
public class NewLoginActivity extends BDLocationActivity implements View.OnClickListener {
    private EditText username = null;
    private EditText password = null;
    private ImageView usernameTipImage = null;
    private ImageView passwordTipImage = null;
    /**
     * Tracks whether the password is shown in plain text; starts false to match the masked field,
     * and only the passwordShow click flips it.
     */
    private boolean showPasswordFlag = false;
    private ImageView usernameClear = null;
    private ImageView passwordClear = null;
    private ImageView passwordShow = null;
    private ImageView loginqq = null;
    private ImageView loginwx = null;
    private ImageView loginwb = null;
    private TextView registerText = null;
    private LinearLayout backImage = null;
    private Button loginButton = null;
    /**
     * Static, so one Tencent instance is created lazily on the first QQ click and reused by later
     * instances of this screen.
     */
    private static Tencent myTencent = null;
    /**
     * Created lazily on the first QQ click; onActivityResult forwards results only once both this
     * and myTencent exist.
     */
    private MyBaseUiListener listener;
    private UserInfo userInfo = null;
    private CustomWaitDialog dialog = null;
    private TextView dynamicLogin;
    /**
     * Read once in onCreate from the launching intent and forwarded to NewMessageLogin. When true,
     * successLogin checks for an outstanding order and the password path leaves the dialog open
     * for that check.
     */
    private boolean onekeyCall;
    private Context mContext;
    private final String mPageName = "NewLoginActivity";
    /**
     * sns_id, local_id and unreadSnsId are cached from the latest login response so successLogin
     * can attach them to the refresh_my_main broadcast.
     */
    private String sns_id;
    private String local_id;
    private String unreadSnsId;

    /**
     * Looks up the views, attaches listeners and restores the last saved username.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newlogin);
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        usernameTipImage = (ImageView) findViewById(R.id.usernameTipImage);
        passwordTipImage = (ImageView) findViewById(R.id.passwordTipImage);
        usernameClear = (ImageView) findViewById(R.id.usernameClear);
        passwordClear = (ImageView) findViewById(R.id.passwordClear);
        passwordShow = (ImageView) findViewById(R.id.passwordShow);
        loginqq = (ImageView) findViewById(R.id.loginqq);
        loginwx = (ImageView) findViewById(R.id.loginwx);
        loginwb = (ImageView) findViewById(R.id.loginwb);
        registerText = (TextView) findViewById(R.id.registerText);
        backImage = (LinearLayout) findViewById(R.id.backImage);
        loginButton = (Button) findViewById(R.id.loginButton);
        // The watchers are attached before the saved username is filled in, so that setText runs
        // the watcher and the tip icon and clear button already match the restored text.
        username.addTextChangedListener(new MyTextWatcher(usernameTipImage));
        password.addTextChangedListener(new MyTextWatcher(passwordTipImage));
        // The username key is written only after a successful password login, so a previously used
        // account is pre-filled.
        username.setText(FileUtils.getShareString("username"));
        usernameClear.setOnClickListener(this);
        passwordClear.setOnClickListener(this);
        passwordShow.setOnClickListener(this);
        registerText.setOnClickListener(this);
        backImage.setOnClickListener(this);
        loginqq.setOnClickListener(this);
        loginwx.setOnClickListener(this);
        loginwb.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        dialog = new CustomWaitDialog(this);
        // Defaults to false when the caller passed no extra.
        onekeyCall = getIntent().getBooleanExtra("onekeyCall", false);
        this.dynamicLogin = (TextView) this.findViewById(R.id.dynamicLogin);
        SpannableString ss = new SpannableString("手机动态密码登录");
        // The color and underline spans both cover the whole label, from 0 to its length.
        ss.setSpan(new ForegroundColorSpan(0xffff832c), 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(new UnderlineSpan(), 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        this.dynamicLogin.setText(ss);
        this.dynamicLogin.setOnClickListener(this);
        mContext = this;
    }

    /**
     * Closes the analytics page session opened in onResume, using the same page name.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.mPageName);
        MobclickAgent.onPause(this.mContext);
    }

    /**
     * Single click handler for every clickable view, dispatched on the view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.usernameClear:
                username.setText(null);
                break;
            case R.id.passwordClear:
                password.setText(null);
                break;
            case R.id.passwordShow:
                // When the password is shown, switch back to masking; otherwise
                // HideReturnsTransformationMethod shows plain text. The icon follows the new
                // state.
                if (showPasswordFlag) {
                    password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordShow.setImageResource(R.mipmap.login_show_password);
                } else {
                    password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordShow.setImageResource(R.mipmap.login_show_password_current);
                }
                showPasswordFlag = !showPasswordFlag;
                // Requests a redraw so the new transformation shows at once.
                password.postInvalidate();
                break;
            case R.id.loginqq:
                if (myTencent == null) {
                    // Created only once per process because myTencent is static; the application
                    // context is used so the instance does not hold this activity.
                    myTencent = Tencent.createInstance("YOUR_QQ_APP_ID", PlayApplication.getContext());
                }
                if (listener == null) {
                    listener = new MyBaseUiListener();
                }
                // Starts QQ authorization with the all scope. The result comes back through
                // onActivityResult, which passes it to listener.
                myTencent.login(this, "all", listener);
                break;
            case R.id.loginwb:
                // Weibo sign-in asks ShareSDK for the user profile. The result arrives in
                // paListener, built once and reused on later clicks.
                Platform sinaWeibo = ShareSDK.getPlatform(NewLoginActivity.this, SinaWeibo.NAME);
                if (paListener == null) {
                    paListener = new PlatformActionListener() {
                        @Override
                        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                            // showUser completes with ACTION_USER_INFOR, so only that action
                            // continues. Other completions are ignored.
                            if (i == Platform.ACTION_USER_INFOR) {
                                PlatformDb platDB = platform.getDb();
                                final String uid = platDB.getUserId();
                                String type = "2";
                                String nickname = platDB.getUserName();
                                String avatar = platDB.getUserIcon();
                                String gender = platDB.getUserGender();
                                // Maps the Weibo gender to the server code: "m" gives 1, "f" gives
                                // 2, and anything else, including null, gives 0.
                                int sex = 0;
                                if ("m".equals(gender)) {
                                    sex = 1;
                                } else if ("f".equals(gender)) {
                                    sex = 2;
                                }

                                // Request signature derived from the user id
                                String verify = Md5Util.strToMd5("SECRET_SALT");
                                // The inner digest is taken over a fixed string. The outer digest
                                // covers the fixed prefix, the uid and that inner digest, so the
                                // signature changes with each uid.
                                String verifyStr = Md5Util.strToMd5("SECRET_PREFIX" + uid + verify);
                                Map<String, String> map = new HashMap<>();
                                map.put("uid", uid);
                                map.put("type", type);
                                map.put("nickname", nickname);
                                map.put("sex", sex + "");
                                map.put("avatar", avatar);
                                // type "2" marks a Weibo login here; the QQ path in updateUserInfo
                                // sends "1" to the same endpoint.
                                map.put("secretKey", verifyStr);
                                String android_id = AppUtils.getAndroidId(NewLoginActivity.this);
                                map.put("tempid", android_id);
                                HttpUtil.http("https://api.example/v2/user/oauth", map, new ResHandler<UserLoginModule>() {
                                    @Override
                                    public void success(UserLoginModule userLoginModule) {
                                        String token = userLoginModule.getData().getToken();
                                        // An empty token means the account is not yet usable. The
                                        // bind and uid extras are broadcast, and the addLogoutFlag
                                        // receiver reuses the same intent to open NewMessageLogin.
                                        if ("".equals(token)) {
                                            Intent i = new Intent("com.renvovel.action.add_logoutflag");
                                            i.putExtra("bind", true);
                                            i.putExtra("uid", uid);
                                            PlayApplication.getContext().sendBroadcast(i);
                                        } else {
                                            FileUtils.setShareString("source", userLoginModule.getData().getSource());
                                            sns_id = userLoginModule.getData().getSns_id();
                                            local_id = userLoginModule.getData().getLocal_id();
                                            unreadSnsId = userLoginModule.getData().getUnreadSnsId();
                                            // A non-empty token is delivered to the wxupdateUser
                                            // receiver. That receiver calls successLogin, and its
                                            // registration is not exported on newer Android
                                            // versions, so the broadcast is limited to this
                                            // package. This path puts no roleChoose extra, so that
                                            // value arrives as null.
                                            Intent i = new Intent("com.gracepay.action_wxupdateuser");
                                            i.setPackage(PlayApplication.getContext().getPackageName());
                                            i.putExtra("token", token);
                                            i.putExtra("is_entrance", userLoginModule.getData().getIs_entrance());
                                            i.putExtra("unread", userLoginModule.getData().getUnread());
                                            PlayApplication.getContext().sendBroadcast(i);
                                        }
                                    }

                                    @Override
                                    public void complete() {
                                        // Routed through the dissmis_dialog broadcast, and its
                                        // receiver dismisses only a showing dialog. The Weibo path
                                        // never shows the dialog itself.
                                        NewLoginActivity.this.sendBroadcast(new Intent("com.renvovel.action.dissmis_dialog"));
                                    }
                                });

                            }
                        }

                        @Override
                        public void onError(Platform platform, int i, Throwable throwable) {
                            ViewUtils.showMiddleToast("登录失败");
                            // Drops the stored Weibo authorization so the next attempt starts a
                            // fresh authorization.
                            platform.removeAccount();
                        }

                        @Override
                        public void onCancel(Platform platform, int i) {
                            ViewUtils.showMiddleToast("取消登录");
                        }
                    };
                }
                sinaWeibo.setPlatformActionListener(paListener);
                sinaWeibo.showUser(null);
                break;
            case R.id.loginwx:
                // WeChat login is handed entirely to WXUtil. This screen reacts only to broadcasts
                // caught by the receivers registered in onResume.
                WXUtil wxUtil = new WXUtil(this);
                wxUtil.login();
                break;
            case R.id.registerText:
                // The registration screen is NewMessageLogin with fromRegister set. onekeyCall is
                // passed on so that screen can follow the same order-check behavior.
                Intent regIntent = new Intent(this, NewMessageLogin.class);
                regIntent.putExtra("fromRegister", true);
                regIntent.putExtra("onekeyCall", onekeyCall);
                startActivity(regIntent);
                break;
            case R.id.backImage:
                finish();
                break;
            case R.id.dynamicLogin:
                Intent dynamicIntent = new Intent(this, NewMessageLogin.class);
                dynamicIntent.putExtra("onekeyCall", onekeyCall);
                // The typed text is forwarded only when it is a mobile number; otherwise the last
                // saved username is sent instead, which may itself be empty.
                if (username.getText() != null) {
                    String dynamicUsername = username.getText().toString().trim();
                    if (!StringUtils.isMobileNO(dynamicUsername)) dynamicUsername = FileUtils.getShareString("username");
                    dynamicIntent.putExtra("username", dynamicUsername);
                }
                startActivity(dynamicIntent);
                break;
            case R.id.loginButton:
                // The button is enabled only while both trimmed fields are 5 to 32 characters long
                // (see MyTextWatcher), so these values are already within that range.
                final String usernametext = username.getText().toString().trim();

                String passwordtext = password.getText().toString().trim();
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", usernametext);
                // The password is sent under the verify key with type "1".
                params.put("verify", passwordtext);
                params.put("type", "1");
                String android_id = AppUtils.getAndroidId(this);
                params.put("tempid", android_id);
                dialog.show();
                HttpUtil.http("https://api.example/v2/user/login", params, new ResHandler<UserLoginModule>() {
                    // Set only on code 0, so that complete can tell a successful login from a
                    // failure.
                    private boolean loggedIn;

                    @Override
                    public void success(UserLoginModule userLoginModule) {
                        // Any non-zero code is a failure: the dialog closes and the server message
                        // is shown as a toast.
                        if (userLoginModule.getCode() == 0) {
                            loggedIn = true;
                            FileUtils.setShareString("source", userLoginModule.getData().getSource());
                            // binding == 1 sends the user to NewMessageLogin in bind mode with the
                            // typed username as uid. The username is not saved and the screen
                            // stays open.
                            if (userLoginModule.getData().getBinding() == 1) {
                                Intent i = new Intent(NewLoginActivity.this, NewMessageLogin.class);
                                i.putExtra("bind", true);
                                i.putExtra("uid", usernametext);
                                startActivity(i);
                                dialog.dismiss();
                            } else {
                                FileUtils.setShareString("username", usernametext);
                                sns_id = userLoginModule.getData().getSns_id();
                                local_id = userLoginModule.getData().getLocal_id();
                                unreadSnsId = userLoginModule.getData().getUnreadSnsId();
                                // The sns fields must be cached before successLogin runs, because
                                // it reads them into the refresh broadcast.
                                successLogin(userLoginModule.getData().getToken(), userLoginModule.getData().getIs_entrance(), userLoginModule.getData().getRole_choose(), userLoginModule.getData().getUnread());
                                if (userLoginModule.getData().getNeedGPS() == 1) {
                                    startGPS(userLoginModule.getData().getToken());
                                }
                            }
                        } else {
                            dialog.dismiss();
                            ViewUtils.showMiddleToast(userLoginModule.getMsg());
                        }
                    }

                    @Override
                    public void complete() {
                        // With onekeyCall and a successful login, the dialog stays up through the
                        // check-order request in successLogin, whose complete closes it. In every
                        // other case the dialog closes here.
                        if (!onekeyCall || !loggedIn)
                            dialog.dismiss();
                    }
                });

                break;
        }
    }

    /**
     * Common end of every login path. It saves the session values, then either checks for an
     * unpaid order (onekeyCall) or broadcasts the refreshes and finishes at once.
     */
    public void successLogin(String token, String is_entrance, String role_choose, String unread) {
        ViewUtils.showMiddleToast("登录成功");
        FileUtils.setShareString("token", token);
        FileUtils.setShareString("unread", unread);
        FileUtils.setShareString("is_entrance", is_entrance);
        FileUtils.setShareString("roleChoose", role_choose);
        if (onekeyCall) {
            // The access token is read back from preferences, where it was stored just above, so
            // the request uses the new session.
            HttpUtil.httpGet("https://api.example/v1/counseling/check-order?type=0&access-token=" + FileUtils.getShareString("token"), null,
                    new ResHandler<CheckOrderModule>() {
                        @Override
                        public void success(CheckOrderModule checkOrderModule) {
                            // Only check "1" opens a payment screen. Any other value skips
                            // straight to finishing and refreshing.
                            if ("1".equals(checkOrderModule.getData().getCheck())) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
                                // Duration is a count of seconds and must be a decimal string, or
                                // parseLong throws. Reading it in GMT keeps the local zone offset
                                // out of the fields. For example, "3725" becomes 3725000 ms, which
                                // is 01:02:05 GMT, giving hour 1, minute 2 and second 5.
                                calendar.setTime(new Date(Long.parseLong(checkOrderModule.getData().getDuration()) * 1000));
                                // Channel type "1" opens NewRandomPayActivity with the split hour,
                                // minute and second. Any other value opens CallingPayActivity with
                                // the server's formatted duration string and the unit price.
                                if ("1".equals(checkOrderModule.getData().getChannel_type())) {
                                    Intent intent = new Intent(NewLoginActivity.this, NewRandomPayActivity.class);
                                    intent.putExtra("money", checkOrderModule.getData().getTotal());
                                    intent.putExtra("headerImage", checkOrderModule.getData().getAvatar());
                                    intent.putExtra("is_comment", checkOrderModule.getData().getIs_comment());
                                    intent.putExtra("consultantname", checkOrderModule.getData().getCounselor_name());
                                    intent.putExtra("orderId", checkOrderModule.getData().getOrder_sn());
                                    int hour = calendar.get(Calendar.HOUR);
                                    int minute = calendar.get(Calendar.MINUTE);
                                    int second = calendar.get(Calendar.SECOND);
                                    intent.putExtra("hour", hour);
                                    intent.putExtra("minute", minute);
                                    intent.putExtra("second", second);
                                    intent.putExtra("userMoney", checkOrderModule.getData().getUser_money());
                                    intent.putExtra("amountPaid", checkOrderModule.getData().getAmount_paid());
                                    intent.putExtra("total", checkOrderModule.getData().getTotal());
                                    intent.putExtra("suggested_price", checkOrderModule.getData().getSuggested_price());
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(NewLoginActivity.this, CallingPayActivity.class);
                                    intent.putExtra("money", checkOrderModule.getData().getTotal());
                                    intent.putExtra("headerImage", checkOrderModule.getData().getAvatar());
                                    intent.putExtra("consultantname", checkOrderModule.getData().getCounselor_name());
                                    intent.putExtra("orderId", checkOrderModule.getData().getOrder_sn());
                                    intent.putExtra("time", checkOrderModule.getData().getFormat_duration());
                                    intent.putExtra("is_comment", checkOrderModule.getData().getIs_comment());
                                    intent.putExtra("price", checkOrderModule.getData().getPrice());
                                    intent.putExtra("amountPaid", checkOrderModule.getData().getAmount_paid());
                                    intent.putExtra("userMoney", checkOrderModule.getData().getUser_money());
                                    startActivity(intent);
                                }
                            }

                            // The login screen finishes and the refresh broadcasts go out whether
                            // or not a payment screen was started.
                            finish();
                            Intent refresh_intent = new Intent("com.renvovel.action.refresh_my_main");
                            refresh_intent.putExtra("sns_id", sns_id);
                            refresh_intent.putExtra("local_id", local_id);
                            refresh_intent.putExtra("unreadSnsId", unreadSnsId);
                            NewLoginActivity.this.sendBroadcast(refresh_intent);
                            sendBroadcast(new Intent("com.renvovel.action.refresh_college_all"));
                        }

                        @Override
                        public void complete() {
                            // Closes the dialog the password path left open for onekeyCall; the
                            // isShowing check makes this harmless when no dialog was shown.
                            if (dialog.isShowing())
                                dialog.dismiss();
                        }
                    });

        } else {
            // Without onekeyCall, the refreshes are broadcast and the screen closes immediately.
            Intent refresh_intent = new Intent("com.renvovel.action.refresh_my_main");
            refresh_intent.putExtra("sns_id", sns_id);
            refresh_intent.putExtra("local_id", local_id);
            refresh_intent.putExtra("unreadSnsId", unreadSnsId);
            NewLoginActivity.this.sendBroadcast(refresh_intent);
            sendBroadcast(new Intent("com.renvovel.action.refresh_college_all"));
            finish();
        }
    }


    /**
     * One watcher class serves both fields. The tip image passed in decides which field's icon and
     * clear button to update, and both fields re-run the button check.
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
            // Any tip image other than usernameTipImage is treated as the password field.
            if (imageView.getId() == R.id.usernameTipImage) {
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
            // Both trimmed fields must exceed 4 characters to enable the button. For example, 11
            // and 6 characters enable it, while a 4-character password disables it.
            if (username.getText().toString().trim().length() > 4 && password.getText().toString().trim().length() > 4) {
                loginButton.setEnabled(true);
            } else {
                loginButton.setEnabled(false);
            }
            // Applied after the minimum-length check so it can override it. A 33-character
            // username disables the button even though both minimums are met.
            if (username.getText().toString().trim().length() > 32 || password.getText().toString().trim().length() > 32) {
                loginButton.setEnabled(false);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {


        }
    }

    /**
     * Receives the QQ authorization result forwarded by onActivityResult.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            // A null response or an empty JSON object counts as a failed login and never reaches
            // doComplete.
            if (null == response) {
                ViewUtils.showMiddleToast("返回为空,登录失败");
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            if (null != jsonResponse && jsonResponse.length() == 0) {
                ViewUtils.showMiddleToast("返回为空,登录失败");
                return;
            }
            ViewUtils.showMiddleToast("登录成功");
            doComplete((JSONObject) response);
        }

        /**
         * Hook for subclasses; does nothing here.
         */
        public void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError uiError) {
            ViewUtils.showMiddleToast("登录异常");
        }

        @Override
        public void onCancel() {
            ViewUtils.showMiddleToast("登录取消");
        }

    }

    /**
     * Adds storing the token and openid on myTencent before the base hook runs.
     */
    private class MyBaseUiListener extends BaseUiListener {
        @Override
        public void doComplete(JSONObject values) {
            initOpenidAndToken(values);
            super.doComplete(values);
        }
    }


    // QQ登录成功后，初始化accessToken openId
    public void initOpenidAndToken(JSONObject jsonObject) {
        // Sets the token and openid on myTencent only when all three fields are non-empty. A
        // missing key makes getString throw, and the exception is swallowed, leaving the session
        // unset so updateUserInfo does nothing.
        try {
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                myTencent.setAccessToken(token, expires);
                myTencent.setOpenId(openId);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs after a successful QQ authorization. It fetches the QQ profile and posts it to the
     * oauth endpoint, using the openid as uid.
     */
    private void updateUserInfo() {
        // Requires the session set by initOpenidAndToken; if it is not valid, nothing happens and
        // no dialog appears.
        if (myTencent != null && myTencent.isSessionValid()) {
            IUiListener listener = new IUiListener() {

                @Override
                public void onError(UiError e) {

                }

                @Override
                public void onComplete(final Object response) {
                    try {
                        // The dialog is shown before any field is read. If a profile field is
                        // missing, the catch below runs and the dialog stays open.
                        dialog.show();
                        JSONObject result = (JSONObject) response;
                        final String uid = myTencent.getOpenId();
                        String type = "1";
                        String nickname = result.getString("nickname");
                        String avatar = result.getString("figureurl_qq_2");
                        String gender = result.getString("gender");
                        int sex = 0;
                        // QQ reports gender as text: "男" (male) gives 1, "女" (female) gives 2, and
                        // anything else gives 0.
                        if ("男".equals(gender)) {
                            sex = 1;
                        } else if ("女".equals(gender)) {
                            sex = 2;
                        }

                        // Request signature derived from the user id
                        String verify = Md5Util.strToMd5("SECRET_SALT");
                        // Same signature construction as the Weibo path, keyed on the QQ openid.
                        String verifyStr = Md5Util.strToMd5("SECRET_PREFIX" + uid + verify);
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("uid", uid);
                        map.put("type", type);
                        map.put("nickname", nickname);
                        map.put("sex", String.valueOf(sex));
                        map.put("avatar", avatar);
                        map.put("secretKey", verifyStr);
                        String android_id = AppUtils.getAndroidId(NewLoginActivity.this);
                        map.put("tempid", android_id);
                        HttpUtil.http("https://api.example/v2/user/oauth", map, new ResHandler<UserLoginModule>() {
                            @Override
                            public void success(UserLoginModule userLoginModule) {
                                String token = userLoginModule.getData().getToken();
                                // An empty token opens NewMessageLogin directly in bind mode. The
                                // Weibo path reaches the same screen through a broadcast instead.
                                if ("".equals(token)) {
                                    Intent i = new Intent(NewLoginActivity.this, NewMessageLogin.class);
                                    i.putExtra("bind", true);
                                    i.putExtra("uid", uid);
                                    startActivity(i);
                                } else {
                                    FileUtils.setShareString("source", userLoginModule.getData().getSource());
                                    // startGPS is called before successLogin, which finishes this
                                    // activity in its non-onekeyCall path.
                                    if (userLoginModule.getData().getNeedGPS() == 1) {
                                        startGPS(userLoginModule.getData().getToken());
                                    }
                                    sns_id = userLoginModule.getData().getSns_id();
                                    local_id = userLoginModule.getData().getLocal_id();
                                    unreadSnsId = userLoginModule.getData().getUnreadSnsId();
                                    successLogin(userLoginModule.getData().getToken(), userLoginModule.getData().getIs_entrance(), userLoginModule.getData().getRole_choose(), userLoginModule.getData().getUnread());
                                }
                            }

                            @Override
                            public void complete() {
                                // Dismisses unconditionally. With onekeyCall, this can close the
                                // dialog before the check-order request in successLogin completes.
                                dialog.dismiss();
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancel() {
                }
            };
            // The profile request uses the QQ token stored on myTencent.
            userInfo = new UserInfo(this, myTencent.getQQToken());
            userInfo.getUserInfo(listener);

        }


    }


    /**
     * 监听用户点击屏幕事件
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only a touch-down can hide the keyboard. Every event, including this one, is still
        // passed on to the normal dispatch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 获得当前得到焦点的View
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                // imm is checked because getSystemService may return null.
                if (imm != null) {
                    imm.hideSoftInputFromWindow(
                            v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Weibo listener, created on the first Weibo click and reused afterwards.
     */
    private PlatformActionListener paListener = null;

    /**
     * Returns true only when the focused view is an EditText and the touch falls outside its
     * rectangle in window coordinates. Any other focus, or no focus, returns false.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            // 获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            // For an EditText at left 40, top 200, 300 wide and 50 high, right is 340 and bottom
            // is 250. A touch at (100, 220) keeps the keyboard, while (100, 300) hides it. Touches
            // exactly on an edge count as outside, because the comparisons are strict.
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            return !(event.getX() > left) || !(event.getX() < right)
                    || !(event.getY() > top) || !(event.getY() < bottom);
        }
        // 如果焦点不是EditText则忽略
        return false;
    }

    /**
     * Passes the QQ result to the Tencent SDK, then, on success, fetches the user profile.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (myTencent != null && listener != null) {
            // Forwarding comes first, because updateUserInfo needs the token and openid that the
            // listener chain stores on myTencent.
            Tencent.onActivityResultData(requestCode, resultCode, data, listener);
        }
        // 11101 is the QQ login request code
        if (requestCode == 11101) {
            // -1 is Activity.RESULT_OK; a cancelled or failed authorization skips the profile
            // fetch.
            if (resultCode == -1) {
                updateUserInfo();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Lets other screens close this one by broadcasting destroy_login.
     */
    private BroadcastReceiver destroyLogin = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Turns a login broadcast into successLogin using its token, is_entrance, roleChoose and
     * unread extras. The Weibo branch sends this action, and the receiver finishes the login for
     * any broadcast of it.
     */
    private BroadcastReceiver wxupdateUser = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            successLogin(intent.getStringExtra("token"), intent.getStringExtra("is_entrance"), intent.getStringExtra("roleChoose"), intent.getStringExtra("unread"));
        }
    };

    /**
     * Dismisses the wait dialog only if it is showing, so repeated broadcasts are harmless.
     */
    private BroadcastReceiver dissmisDialog = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (dialog.isShowing())
                dialog.dismiss();
        }
    };

    /**
     * Reuses the received intent, with its bind and uid extras, by redirecting it to
     * NewMessageLogin.
     */
    private BroadcastReceiver addLogoutFlag = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.setClass(NewLoginActivity.this, NewMessageLogin.class);
            startActivity(intent);
        }
    };

    @Override
    protected void onResume() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.gracepay.action_wxupdateuser");
        // From API 33 (TIRAMISU), a receiver for this action is registered as not exported, so
        // only this app can deliver the token broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(wxupdateUser, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(wxupdateUser, filter);
        }
        this.registerReceiver(destroyLogin, new IntentFilter("com.renvovel.action.destroy_login"));
        this.registerReceiver(dissmisDialog, new IntentFilter("com.renvovel.action.dissmis_dialog"));
        this.registerReceiver(addLogoutFlag, new IntentFilter("com.renvovel.action.add_logoutflag"));
        // The receivers are registered before super.onResume and the analytics page start. This
        // page start pairs with the page end in onPause.
        super.onResume();
        MobclickAgent.onPageStart(this.mPageName);
        MobclickAgent.onResume(this.mContext);
    }

    @Override
    protected void onDestroy() {
        // Unregisters all four receivers registered in onResume.
        unregisterReceiver(wxupdateUser);
        unregisterReceiver(destroyLogin);
        unregisterReceiver(dissmisDialog);
        unregisterReceiver(addLogoutFlag);
        super.onDestroy();
    }
}
