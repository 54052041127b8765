/*
 * Runs the launch sequence in a fixed order: privacy notice, then permissions, then routing. On
 * first use a notice with two tappable links must be accepted; acceptance is saved under
 * "PRIVACY_NOTICE" so later launches skip it. The permission request is then made, and whatever
 * its result, skipToActivity chooses the next screen. Without a stored token it opens either the
 * main screen or role selection, depending on "goGuid". With a token it checks that token over
 * HTTP, refreshes the stored session fields or clears them, and opens the main screen from the
 * request's completion callback.
 */
package com.renvovel.knarfytrebil.player.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.TelluMainActivity;
import com.renvovel.knarfytrebil.player.module.my.CheckTokenModule;
import com.renvovel.knarfytrebil.player.my.BDLocationActivity;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.permission.RxPermissions;
import com.renvovel.knarfytrebil.player.websocket.MessageService;

import io.reactivex.functions.Consumer;

public class SplashActivity extends BDLocationActivity {

    FrameLayout mPrivacyNotice;
    Button btnExit, btnConfirm;
    TextView mPrivacyContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        pageName = "启动页";
        super.onCreate(savedInstanceState);
        // When the splash is not the root of its task, it finishes at once and shows nothing, so
        // the task's existing screens stay in front.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_splash);

        initData();
    }

    private void initData() {
        mPrivacyNotice = (FrameLayout) findViewById(R.id.fl_privacy_notice);
        btnExit = (Button) findViewById(R.id.btn_exit);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        mPrivacyContent = (TextView) findViewById(R.id.tv_privacy_notice);

        checkPrivacyPolicy();
    }

    /**
     * 用户协议和隐私政策.
     */
    private void checkPrivacyPolicy() {
        //第一次使用APP需要同意协议
        boolean privacyNotice = FileUtils.getShareBoolean("PRIVACY_NOTICE");
        // A missing or false "PRIVACY_NOTICE" value shows the notice and waits for a button press;
        // nothing else runs until the user confirms.
        if (!privacyNotice) {
            mPrivacyNotice.setVisibility(View.VISIBLE);

            // 添加协议和隐私政策
            SpannableStringBuilder spannable = new SpannableStringBuilder();
            String privacyNotice_1 = getResources().getString(R.string.privacy_notice_1);
            String privacyNotice_2 = getResources().getString(R.string.privacy_notice_2);
            String privacyNotice_3 = getResources().getString(R.string.privacy_notice_3);
            String privacyNotice_4 = getResources().getString(R.string.privacy_notice_4);
            // Span offsets come from the lengths of the concatenated pieces, so each setSpan must
            // follow the append that adds its text; a range past the current end would make
            // SpannableStringBuilder throw.
            spannable.append(privacyNotice_1);
            spannable.append(privacyNotice_2);
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(SplashActivity.this, RegisterContractActivity.class);
                    // Both links open RegisterContractActivity; only the "PRIVACY_SERVICE" extra
                    // ("service" here, "privacy" below) tells it which document to show.
                    intent.putExtra("PRIVACY_SERVICE", "service");
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    // Links are coloured but not underlined.
                    ds.setColor(Color.parseColor("#5084FF"));
                    ds.setUnderlineText(false);
                }
            }, privacyNotice_1.length(), (privacyNotice_1 + privacyNotice_2).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.append(privacyNotice_3);
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(SplashActivity.this, RegisterContractActivity.class);
                    intent.putExtra("PRIVACY_SERVICE", "privacy");
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.parseColor("#5084FF"));
                    ds.setUnderlineText(false);
                }
            }, (privacyNotice_1 + privacyNotice_2).length() + 1, (privacyNotice_1 + privacyNotice_2 + privacyNotice_3).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.append(privacyNotice_4);
            // Without LinkMovementMethod the ClickableSpans would draw but never receive taps; the
            // transparent highlight stops a coloured block from flashing when a link is pressed.
            mPrivacyContent.setMovementMethod(LinkMovementMethod.getInstance());
            mPrivacyContent.setHighlightColor(Color.TRANSPARENT);
            mPrivacyContent.setText(spannable);

            //退出
            btnExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining exits the app, so the notice is shown again on the next launch.
                    exitApp(SplashActivity.this);
                }
            });
            //确认同意
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPrivacyNotice.setVisibility(View.GONE);
                    // Saved before permissions are requested, so acceptance persists even if the
                    // app is closed during the permission dialog.
                    FileUtils.setShareBoolean("PRIVACY_NOTICE", true);
                    applyPermission();
                }
            });
        } else {
            applyPermission();
        }
    }

    private void applyPermission() {
        RxPermissions rxPermission = new RxPermissions(this);
        // Storage, phone state, audio and coarse location are requested in one call; the
        // subscriber receives a single Boolean for the whole request.
        rxPermission.request(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        // Both branches continue the same way, so refusing any permission never
                        // blocks startup.
                        if (aBoolean) {
                            skipToActivity();
                        } else {
                            skipToActivity();
                        }
                    }
                });
    }

    // 无登录信息时进入主页或角色选择，否则先校验 token 再进入主页
    private void skipToActivity() {
        String token = FileUtils.getToken();
        // TextUtils.isEmpty treats both null and "" as no token, so neither sends a network check.
        if (TextUtils.isEmpty(token)) {
            // "goGuid" is reset to 0 by PageGuideActivity.jump2Main; any other value sends the
            // user through role selection and the guide first.
            if (FileUtils.getShareInt("goGuid") == 0){
                startActivity(new Intent(SplashActivity.this, TelluMainActivity.class));
            } else {
                startActivity(new Intent(SplashActivity.this, RoleChooseActivity.class));
            }

            finish();
        } else {
            // The stored token is sent as a query parameter to the check-token request, and the
            // response is parsed into CheckTokenModule.
            HttpUtil.httpGet("https://t-api.app.example/client2/v1/user/check-token?access-token=" + token, null, new ResHandler<CheckTokenModule>() {
                @Override
                public void success(CheckTokenModule module) {
                    // A non-zero code or null data only shows the server message; stored data is
                    // left unchanged, and navigation still happens in complete.
                    if (module.getCode() == 0 && module.getData() != null) {
                        // Type 0 means the session is still valid: the returned token replaces the
                        // stored one, along with entrance, unread, source and role values. Any
                        // other type clears the local login data.
                        if (module.getData().getType() == 0) {
                            FileUtils.setToken(module.getData().getToken());
                            FileUtils.setIsEntrance(module.getData().getIs_entrance());
                            FileUtils.setUnRead(module.getData().getUnread());
                            FileUtils.setShareString("source", module.getData().getSource());
                            FileUtils.setRoleChoose(module.getData().getRole_choose());
                            // GPS is started only when the server asks for it (needGPS == 1), and
                            // it uses the freshly returned token.
                            if (module.getData().getNeedGPS() == 1) {
                                startGPS(module.getData().getToken());
                            }
                            // The message service is started only for a valid session.
                            startService(new Intent(SplashActivity.this, MessageService.class));
                        } else {
                            //logout
                            FileUtils.logoutClearData();
                        }
                    } else {
                        ViewUtils.showMiddleToast(module.getMsg());
                    }
                }

                @Override
                public void complete() {
                    // Navigation is placed here rather than in success, so the main screen opens
                    // whenever the request reaches its completion callback, not only when success
                    // runs.
                    startActivity(new Intent(SplashActivity.this, TelluMainActivity.class));
                    finish();
                }
            });
        }
    }

    /**
     * 退出程序
     */
    public void exitApp(Activity activity) {
        try {
            // Moves the whole task to the background first, then ends the process 100 ms later
            // through a Handler on the main thread.
            activity.moveTaskToBack(true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    System.exit(0);
                }
            }, 100);
        } catch (Exception e) {
        }
    }
}
