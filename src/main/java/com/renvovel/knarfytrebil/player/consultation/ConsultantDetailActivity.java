/*
 * Shows one counselor's profile from the serialized "info" extra and, once the user has a token
 * and grants microphone access, asks the server about open orders before choosing a screen to
 * open. onCreate builds the shared tag layout params and binds the views, and it fills them
 * through initPager only when the extra is present. A tap on the voice entry goes through the
 * login check, then the RECORD_AUDIO request, then callConsult. callConsult sends an order check
 * and then opens one of two payment screens for a pending order, or a new call after a network
 * check. The wait dialog is shown before the request and dismissed in complete().
 */
package com.renvovel.knarfytrebil.player.consultation;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.login.LoginActivity;
import com.renvovel.knarfytrebil.player.module.CheckOrderModule;
import com.renvovel.knarfytrebil.player.module.NewConsultationIndexInfo;
import com.renvovel.knarfytrebil.player.util.AppUtils;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.NetWorkUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;
import com.renvovel.knarfytrebil.player.util.permission.RxPermissions;
import com.renvovel.knarfytrebil.player.view.QHRatingBar;
import com.renvovel.knarfytrebil.player.view.XCFlowOnlyTwoLinesLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ConsultantDetailActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleTextView;
    private TextView nameTextView;
    private TextView timeTexView;
    private TextView priceTextView;
    private TextView fenTv;
    private TextView introductionTextView;
    private ImageView headImageView;
    private ImageView sexImageView;
    private XCFlowOnlyTwoLinesLayout flowlayout;
    private NewConsultationIndexInfo newConsultationIndexInfo;
    private CustomWaitDialog customWaitDialog;
    private LinearLayout.LayoutParams params;
    private QHRatingBar ratingbar_radish;
    private LinearLayout ll_lable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consultant_detail);
        // May be null when the activity is started without the extra; the null check below then
        // leaves the views as the layout defines them.
        newConsultationIndexInfo = (NewConsultationIndexInfo) getIntent().getSerializableExtra("info");
        customWaitDialog = new CustomWaitDialog(this);
        // One LayoutParams instance is reused for every tag view in initPager, so every tag gets
        // the same 10dp right and 6dp bottom margins.
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = ViewUtils.Dp2Px(10);
        params.bottomMargin = ViewUtils.Dp2Px(6);
        // Views must be bound before initPager runs, because initPager writes to these fields.
        initView();

        if (newConsultationIndexInfo != null) {
            initPager();
        }
    }

    private void initView() {
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        nameTextView = (TextView) findViewById(R.id.nameTextView);
        timeTexView = (TextView) findViewById(R.id.timeTexView);
        priceTextView = (TextView) findViewById(R.id.priceTextView);
        fenTv = (TextView) findViewById(R.id.fenTv);
        introductionTextView = (TextView) findViewById(R.id.introductionTextView);
        headImageView = (ImageView) findViewById(R.id.headImageView);
        sexImageView = (ImageView) findViewById(R.id.sexImageView);
        flowlayout = (XCFlowOnlyTwoLinesLayout) findViewById(R.id.flowlayout);
        ratingbar_radish = (QHRatingBar) findViewById(R.id.ratingbar_radish);
        ll_lable = (LinearLayout) findViewById(R.id.ll_lable);
    }

    /**
     * Copies the profile fields into the bound views and rebuilds the tag list and rating; it
     * assumes newConsultationIndexInfo is non-null.
     */
    private void initPager() {
        titleTextView.setText(newConsultationIndexInfo.getUsername());
        nameTextView.setText(newConsultationIndexInfo.getUsername());
        // %d needs an integral value, so the division keeps whole minutes only: a record time of
        // 125 shows 2.
        timeTexView.setText(String.format("已倾听 %d 分钟", newConsultationIndexInfo.getRecordtime() / 60));
        // An empty price, or one below 0.001 such as "0", hides both the price and its unit label.
        // The price is only visible when it parses to a positive number, and a non-empty price
        // must be numeric for parseFloat to return.
        if (TextUtils.isEmpty(newConsultationIndexInfo.getPrice()) || Float.parseFloat(newConsultationIndexInfo.getPrice()) < 0.001) {
            priceTextView.setVisibility(View.GONE);
            fenTv.setVisibility(View.GONE);
        } else {
            priceTextView.setText(newConsultationIndexInfo.getPrice());
            priceTextView.setVisibility(View.VISIBLE);
            fenTv.setVisibility(View.VISIBLE);
        }

        introductionTextView.setText(newConsultationIndexInfo.getIntro());
        ImageLoaderUtil.getInstance().loadCircleImage(newConsultationIndexInfo.getAvatar(), headImageView, R.mipmap.consultant_head_default);

        // Only the value 1 picks the male icon; every other value, including 0, shows the female
        // icon.
        if (newConsultationIndexInfo.getSex() == 1) {
            sexImageView.setImageResource(R.mipmap.consultant_icon_man);
        } else {
            sexImageView.setImageResource(R.mipmap.consultant_icon_woman);
        }

        List<String> lables = newConsultationIndexInfo.getAdvantage();
        // Removes any tags left from a previous fill before new ones are added, so they are not
        // duplicated.
        flowlayout.removeAllViewsInLayout();
        // With no advantages the whole label row is hidden; otherwise one styled 12sp grey
        // TextView is added to the flow layout for each entry, in list order.
        if (lables.size() == 0) {
            ll_lable.setVisibility(View.GONE);
        } else {
            for (int i = 0; i < newConsultationIndexInfo.getAdvantage().size(); i++) {
                TextView textView = new TextView(this);
                textView.setTextSize(12);
                textView.setText(newConsultationIndexInfo.getAdvantage().get(i));
                textView.setTextColor(0xFF999999);
                textView.setBackgroundResource(R.drawable.tag_background_consultation);
                flowlayout.addView(textView, params);
            }
        }
        // Ranks above 5 are capped so the bar never shows more than five stars, for example 7
        // shows 5. A rank of 0 or below hides the bar and shows the "no evaluation" view instead.
        if (newConsultationIndexInfo.getRank() > 0) {
            int star = newConsultationIndexInfo.getRank() > 5 ? 5 : newConsultationIndexInfo.getRank();
            ratingbar_radish.setStars_rating(star);
        } else {
            ratingbar_radish.setVisibility(View.GONE);
            findViewById(R.id.no_evaluate).setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backImage:
                onBackPressed();
                break;
            // Without a stored token the user is sent to login, and no permission prompt or order
            // check happens.
            case R.id.ll_voice:
                if (TextUtils.isEmpty(FileUtils.getToken())) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    // The order check only starts after RECORD_AUDIO is granted; a refusal only
                    // shows the record toast.
                    new RxPermissions(this).request(Manifest.permission.RECORD_AUDIO)
                            .subscribe(granted -> {
                                if (granted) {
                                    callConsult();
                                } else {
                                    ViewUtils.showMiddleToast(getString(R.string.record_toast));
                                }
                            });
                }
                break;
        }
    }

    /**
     * Asks the server, using the stored token, whether an order is still open, and chooses the
     * next screen from the reply.
     */
    private void callConsult() {
        customWaitDialog.show();
        HttpUtil.httpGet("https://t-api.consult.example/client2/v1/counseling/check-order?type=0&access-token=" + FileUtils.getToken(), null, new ResHandler<CheckOrderModule>() {
            @Override
            public void success(CheckOrderModule checkOrderModule) {
                // A non-zero code ends here with the server message shown as a toast.
                if (checkOrderModule.getCode() == 0) {
                    // A check value of "1" means an order is pending, so a payment screen opens;
                    // any other value starts a new call.
                    if ("1".equals(checkOrderModule.getData().getCheck())) {
                        // The duration in seconds is read as a GMT epoch time, so the clock fields
                        // are the elapsed time itself: 3725 seconds gives hour 1, minute 2, second
                        // 5.
                        Calendar c = Calendar.getInstance();
                        c.setTimeZone(TimeZone.getTimeZone("GMT"));
                        long time = Long.parseLong(checkOrderModule.getData().getDuration());
                        c.setTime(new Date(time * 1000));
                        // Channel type "1" opens RandomPayActivity with the split hour, minute and
                        // second and the suggested price; any other type opens CallingPayActivity
                        // with the server's formatted duration and fixed price.
                        if ("1".equals(checkOrderModule.getData().getChannel_type())) {
                            Intent intent = new Intent(ConsultantDetailActivity.this, RandomPayActivity.class);
                            intent.putExtra("money", checkOrderModule.getData().getTotal());
                            intent.putExtra("headerImage", checkOrderModule.getData().getAvatar());
                            intent.putExtra("consultantname", checkOrderModule.getData().getCounselor_name());
                            intent.putExtra("orderId", checkOrderModule.getData().getOrder_sn());
                            intent.putExtra("is_comment", checkOrderModule.getData().getIs_comment());
                            intent.putExtra("hour", c.get(Calendar.HOUR));
                            intent.putExtra("minute", c.get(Calendar.MINUTE));
                            intent.putExtra("second", c.get(Calendar.SECOND));
                            intent.putExtra("userMoney", checkOrderModule.getData().getUser_money());
                            intent.putExtra("amountPaid", checkOrderModule.getData().getAmount_paid());
                            intent.putExtra("total", checkOrderModule.getData().getTotal());
                            intent.putExtra("suggested_price", checkOrderModule.getData().getSuggested_price());
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(ConsultantDetailActivity.this, CallingPayActivity.class);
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
                    } else {
                        // The call details are written to the application-wide map, not the
                        // intent; only the counselor id travels as an extra.
                        Map<String, Object> map = PlayApplication.getMyApplication().getMap();
                        if (!AppUtils.isWifiOn()) {//是否Wifi网络
                            // On a non-Wi-Fi connection of class 2G the call is refused and
                            // nothing is started. Other mobile classes set G34G to true, and Wi-Fi
                            // sets it to false.
                            if (NetWorkUtil.NETWORK_CLASS_2_G == NetWorkUtil.getNetworkClass()) {
                                ViewUtils.showMiddleToast("您的网络环境不稳定，无法连接通话");
                                return;
                            } else {
                                map.put("G34G", true);
                            }
                        } else {
                            map.put("G34G", false);
                        }
                        map.put("consultantname", newConsultationIndexInfo.getUsername());
                        map.put("headerImage", newConsultationIndexInfo.getAvatar());
                        map.put("flag", "fix");
                        map.put("price", newConsultationIndexInfo.getPrice());
                        Intent intent = new Intent(ConsultantDetailActivity.this, CallingActivity.class);
                        intent.putExtra("counselorId", newConsultationIndexInfo.getCounselor_id());
                        startActivity(intent);
                    }
                } else {
                    ViewUtils.showMiddleToast(checkOrderModule.getMsg());
                }
            }

            @Override
            public void complete() {
                super.complete();
                customWaitDialog.dismiss();
            }
        });
    }
}
