/*
 * Hosts a QR scanner fragment, checks each decoded code with the server, and opens the login
 * confirmation screen when the server accepts the code. onCreate wires the decode callback into
 * the capture fragment, mounts the fragment and schedules the overlay view to appear. A decoded
 * string is URL-encoded and passed to verifyCode. An empty, rejected or failed check posts
 * REANALYZE to mHandler, which restarts the camera preview and shows the overlay again. Only an
 * accepted code skips that restart, as control passes to QRScanResultActivity.
 */
package com.renvovel.knarfytrebil.player.consultation.qrcodescan;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.module.ScanCodeModule;
import com.renvovel.knarfytrebil.player.third3.httpzoid.HttpResponse;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 二维码扫描界面
 */
public class QRCodeActivity extends BaseActivity {
    private CaptureFragment captureFragment = new CaptureFragment();

    /**
     * Message codes for mHandler. REANALYZE restarts decoding and then falls through to do what
     * VISIBLE does as well.
     */
    private final int REANALYZE = 0;
    private final int VISIBLE = 1;
    /**
     * Delay in milliseconds before the overlay view is first shown.
     */
    private final int DELAYTIME = 800;

    /**
     * Created in onCreate on the main thread, so its messages run there. The decode and network
     * callbacks post to it instead of touching the fragment directly.
     */
    private Handler mHandler;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case REANALYZE:
                        // Asks the capture fragment's own handler to restart the preview, so the
                        // fragment goes back to decoding frames.
                        captureFragment.getHandler().sendEmptyMessage(R.id.restart_preview);
                        // 重新扫描后同样需要显示界面
                    case VISIBLE:
                        findViewById(R.id.activity_second).setVisibility(View.VISIBLE);
                        break;
                }
                return true;
            }
        });
        /**
         * 设置解析二维码的相关回调
         */
        captureFragment.setAnalyzeCallback(analyzeCallback);
        /**
         * 设置Fragment的资源为自定义的布局
         */
        CodeUtils.setFragmentArgs(captureFragment, R.layout.my_camera);

        // The callback and the custom layout are set before this commit, so they are in place when
        // the fragment builds its view.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_my_container, captureFragment).commit();
        initView();
        // Shows activity_second 800 ms after start. REANALYZE also shows it, through the
        // fall-through.
        mHandler.sendEmptyMessageDelayed(VISIBLE, DELAYTIME);
    }

    private void initView() {
        findViewById(R.id.iv_qrsacn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 二维码解析回调函数
     */
    CodeUtils.AnalyzeCallback analyzeCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap mBitmap, final String result) {
            // An empty result is not sent to the server; scanning restarts instead.
            if (!TextUtils.isEmpty(result)) {
                String newStr = null;
                try {
                    newStr = new String(result.getBytes(), "UTF-8");
                    // Encodes the text so that characters such as & or = cannot split the query
                    // string; for example "a b&c" becomes "a+b%26c". QRScanResultActivity receives
                    // this encoded form.
                    newStr = URLEncoder.encode(newStr, "UTF-8");
                    verifyCode(newStr);
                } catch (UnsupportedEncodingException e) {
                    mHandler.sendEmptyMessage(REANALYZE);
                    e.printStackTrace();
                }
            } else {
                mHandler.sendEmptyMessage(REANALYZE);
            }
        }

        @Override
        public void onAnalyzeFailed() {
            finish();
        }
    };

    /**
     * 验证二维码正确性
     */
    private void verifyCode(final String code) {
        // The code is already encoded, so it is appended as is, followed by the stored token.
        String url = "https://api.player.example/client2/v2/usercenter/check-qrcode?qrcode=" + code +
                "&access-token=" + FileUtils.getToken();
        HttpUtil.httpGet(url, null, new ResHandler<ScanCodeModule>() {
            @Override
            public void success(ScanCodeModule response) {
                // A code counts as accepted only with code 0 and check "1". The return there skips
                // the REANALYZE below, so scanning is not restarted while the result screen opens.
                // Any other reply shows the server's message and restarts scanning.
                if (response.getCode() == 0) {
                    if ("1".equals(response.getData().getCheck())) {
                        Intent intent = new Intent(QRCodeActivity.this, QRScanResultActivity.class);
                        intent.putExtra("qrcode", code);
                        intent.putExtra("name", response.getData().getName());
                        startActivity(intent);
                        return;
                    } else {
                        ViewUtils.showMiddleToast(response.getData().getTips());
                    }
                } else {
                    ViewUtils.showMiddleToast(response.getMsg());
                }
                mHandler.sendEmptyMessage(REANALYZE);
            }

            @Override
            public void failure(NetworkError error) {
                // Network failures and error responses also restart scanning, before the base
                // handler runs.
                mHandler.sendEmptyMessage(REANALYZE);
                super.failure(error);
            }

            @Override
            public void error(String errorCode, HttpResponse httpResponse) {
                mHandler.sendEmptyMessage(REANALYZE);
                super.error(errorCode, httpResponse);
            }
        });
    }
}
