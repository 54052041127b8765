/*
 * Presents a finished consultation's advice: the counselor, the assessed types with their levels,
 * the advice text and its date, all read from the launching intent and its parcelable "info".
 * Buttons lead back, to a comment screen, or through the same order check used on the counselor
 * detail screen to start another consultation. The comment button's label and the isComment flag
 * start from the "is_comment" extra. Both change to "view" mode when CommentActivity returns
 * result 200 for request 100.
 */
package com.renvovel.knarfytrebil.player.consultation;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.CheckOrderModule;
import com.renvovel.knarfytrebil.player.module.SuggestionInfo;
import com.renvovel.knarfytrebil.player.util.AppUtils;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.NetWorkUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;
import com.renvovel.knarfytrebil.player.util.permission.RxPermissions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * Function：  辅导建议
 */
public class ConsultationAdviceActivity extends BaseActivity implements View.OnClickListener {

    private CustomWaitDialog progressDialog;
    private TextView tvUserName;
    private TextView tvTime;
    private ImageView ivAvatar;
    private TextView tvTypeLevel;
    private TextView tvContent;
    private RelativeLayout rlContent;
    private TextView tvNoResult;
    private SuggestionInfo info;
    /**
     * Default only; onCreate replaces it with the "order_sn" extra whenever an intent exists,
     * which may be null if that extra is absent.
     */
    private String order_sn = "1";
    /**
     * total and price hold -1 when their extras are missing.
     */
    private float total;
    private float price;
    private String consulorId;
    /**
     * "1" means the order has already been commented on; this switches the button between viewing
     * and writing a comment.
     */
    private String isComment = "0";
    private String consulorName;
    private String consulorImage;

    private Button btnComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consultation_advice);
        findViewById(R.id.backImage).setOnClickListener(this);
        findViewById(R.id.consultation_again).setOnClickListener(this);
        btnComment = (Button) findViewById(R.id.to_comment);

        tvUserName = (TextView) findViewById(R.id.tv_username);
        tvTime = (TextView) findViewById(R.id.tv_time);

        ivAvatar = (ImageView) findViewById(R.id.iv_avatar);

        tvTypeLevel = (TextView) findViewById(R.id.tv_type_level);

        tvContent = (TextView) findViewById(R.id.tv_content);

        rlContent = (RelativeLayout) findViewById(R.id.rl_content);

        tvNoResult = (TextView) findViewById(R.id.tv_no_result);

        Intent intent = getIntent();
        if (intent != null) {
            order_sn = intent.getStringExtra("order_sn");
            total = intent.getFloatExtra("total", -1);
            price = intent.getFloatExtra("price", -1);
            // getStringExtra can return null here; "1".equals then treats that like "not
            // commented".
            isComment = intent.getStringExtra("is_comment");

            consulorName = intent.getStringExtra("name");
            tvUserName.setText(consulorName);
            consulorImage = intent.getStringExtra("avatar");
            ImageLoaderUtil.getInstance().loadCircleImage(consulorImage, ivAvatar, R.mipmap.common_default_avatar);
            consulorId = intent.getStringExtra("counselor_id");
        }

        btnComment.setOnClickListener(this);
        if ("1".equals(isComment)) {
            btnComment.setText("查看评价");
        } else {
            btnComment.setText("评价");
        }

        info = intent.getParcelableExtra("info");

        // A null content shows a waiting-for-result placeholder instead of the advice text.
        tvContent.setText(info.getContent() == null ? "等待结果" : info.getContent());

        String type = "";
        // Type i is paired with level i: "1" is normal, "2" mild, "3" moderate, and any other code
        // is severe. For types [A, B] with levels ["1", "3"] this builds "A: 正常\nB: 中度\n". With no
        // level list, each line ends at ": ".
        for (int i = 0; i < info.getType().size(); i++) {
            type += info.getType().get(i);
            String level = ": ";
            if (info.getLevel() != null) {
                if (info.getLevel().get(i).equals("1")) {
                    level += "正常";
                } else if (info.getLevel().get(i).equals("2")) {
                    level += "轻度";
                } else if (info.getLevel().get(i).equals("3")) {
                    level += "中度";
                } else {
                    level += "重度";
                }
            }
            type += (level + "\n");
        }
        // Drop the trailing line break
        String typeLevel = type.isEmpty() ? type : type.substring(0, type.length() - 1);
        tvTypeLevel.setText(typeLevel);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // info.getTime() is in epoch seconds, so it is scaled to milliseconds and formatted as a
        // date in the device's default time zone.
        Date date = new Date(Long.parseLong(info.getTime()) * 1000);
        String time = simpleDateFormat.format(date);
        tvTime.setText(time);

        // The empty-result view is always hidden here and the content view is always shown.
        tvNoResult.setVisibility(View.GONE);
        rlContent.setVisibility(View.VISIBLE);

        // Stretch the content to at least the scroll view's height
        findViewById(R.id.ll).post(new Runnable() {
            @Override
            public void run() {
                // Runs after layout, when the scroll view has a real height. Reading it directly
                // in onCreate would give 0.
                findViewById(R.id.ll).setMinimumHeight(findViewById(R.id.sc).getHeight());
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backImage:
                finish();
                break;
            case R.id.consultation_again:
                // The order check only starts when RECORD_AUDIO is granted. There is no token
                // check before it, unlike the detail screen.
                new RxPermissions(this).request(Manifest.permission.RECORD_AUDIO)
                        .subscribe(granted -> {
                            if (granted) {
                                callConsult();
                            } else {
                                ViewUtils.showMiddleToast(getString(R.string.record_toast));
                            }
                        });
                break;
            case R.id.to_comment:
                // Request code 100 is matched in onActivityResult; lookComment opens the comment
                // screen read-only once a comment exists.
                Intent intent = new Intent(this, CommentActivity.class);
                intent.putExtra("order_sn", order_sn);
                intent.putExtra("avatar", getIntent().getStringExtra("avatar"));
                intent.putExtra("name", getIntent().getStringExtra("name"));
                intent.putExtra("total", total);
                intent.putExtra("from", "1");
                intent.putExtra("lookComment", "1".equals(isComment));
                startActivityForResult(intent, 100);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result 200 from the comment screen marks the order as commented, so the button
        // changes to "view" and a later tap opens read-only mode.
        if (requestCode == 100 && resultCode == 200) {
            btnComment.setText("查看评价");
            isComment = "1";
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Same order-check flow as the counselor detail screen. The dialog is created lazily on first
     * use and reused afterwards, and the new-call branch takes the counselor's name, image, id and
     * price from this screen's intent extras.
     */
    public void callConsult() {
        if (progressDialog == null) {
            progressDialog = new CustomWaitDialog(this);
        }
        progressDialog.show();
        HttpUtil.httpGet("https://t-api.consult.example/client2/v1/counseling/check-order?type=0&access-token=" + FileUtils.getToken(), null, new ResHandler<CheckOrderModule>() {
            @Override
            public void success(CheckOrderModule checkOrderModule) {
                if (checkOrderModule.getCode() == 0) {
                    if ("1".equals(checkOrderModule.getData().getCheck())) {
                        Calendar c = Calendar.getInstance();
                        c.setTimeZone(TimeZone.getTimeZone("GMT"));
                        // Duration seconds read as a GMT epoch time give elapsed clock fields: 90
                        // seconds yields hour 0, minute 1, second 30.
                        long time = Long.parseLong(checkOrderModule.getData().getDuration());
                        c.setTime(new Date(time * 1000));
                        // Channel type "1" goes to RandomPayActivity with the split time and
                        // suggested price; any other type goes to CallingPayActivity with the
                        // formatted duration.
                        if ("1".equals(checkOrderModule.getData().getChannel_type())) {
                            Intent intent = new Intent(ConsultationAdviceActivity.this, RandomPayActivity.class);
                            intent.putExtra("money", checkOrderModule.getData().getTotal());
                            intent.putExtra("headerImage", checkOrderModule.getData().getAvatar());
                            intent.putExtra("consultantname", checkOrderModule.getData().getCounselor_name());
                            intent.putExtra("is_comment", checkOrderModule.getData().getIs_comment());
                            intent.putExtra("orderId", checkOrderModule.getData().getOrder_sn());
                            int hour = c.get(Calendar.HOUR);
                            int minute = c.get(Calendar.MINUTE);
                            int second = c.get(Calendar.SECOND);
                            intent.putExtra("hour", hour);
                            intent.putExtra("minute", minute);
                            intent.putExtra("second", second);
                            intent.putExtra("userMoney", checkOrderModule.getData().getUser_money());
                            intent.putExtra("amountPaid", checkOrderModule.getData().getAmount_paid());
                            intent.putExtra("total", checkOrderModule.getData().getTotal());
                            intent.putExtra("suggested_price", checkOrderModule.getData().getSuggested_price());
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(ConsultationAdviceActivity.this, CallingPayActivity.class);
                            intent.putExtra("money", checkOrderModule.getData().getTotal());
                            intent.putExtra("headerImage", checkOrderModule.getData().getAvatar());
                            intent.putExtra("consultantname", checkOrderModule.getData().getCounselor_name());
                            intent.putExtra("orderId", checkOrderModule.getData().getOrder_sn());
                            intent.putExtra("is_comment", checkOrderModule.getData().getIs_comment());
                            intent.putExtra("time", checkOrderModule.getData().getFormat_duration());
                            intent.putExtra("price", checkOrderModule.getData().getPrice());
                            intent.putExtra("amountPaid", checkOrderModule.getData().getAmount_paid());
                            intent.putExtra("userMoney", checkOrderModule.getData().getUser_money());
                            startActivity(intent);
                        }
                    } else {
                        Map<String, Object> map = PlayApplication.getMyApplication().getMap();
                        // Non-Wi-Fi 2G refuses the call with a toast. Other mobile networks store
                        // G34G as true, and Wi-Fi stores it as false.
                        if (!AppUtils.isWifiOn()) {//是否Wifi网络
                            if (NetWorkUtil.NETWORK_CLASS_2_G == NetWorkUtil.getNetworkClass()) {
                                ViewUtils.showMiddleToast("您的网络环境不稳定，无法连接通话");
                                return;
                            } else {
                                map.put("G34G", true);
                            }
                        } else {
                            map.put("G34G", false);
                        }
                        map.put("consultantname", consulorName);
                        map.put("headerImage", consulorImage);
                        map.put("flag", "fix");
                        // The price stored here is the float from the intent, -1 when that extra
                        // was missing, not a string.
                        map.put("price", price);
                        Intent intent = new Intent(ConsultationAdviceActivity.this, CallingActivity.class);
                        intent.putExtra("counselorId", consulorId);
                        startActivity(intent);
                    }
                } else {
                    ViewUtils.showMiddleToast(checkOrderModule.getMsg());
                }
            }

            @Override
            public void complete() {
                // Dismisses the dialog that callConsult showed.
                progressDialog.dismiss();
            }
        });
    }
}
