/*
 * Shows eight question images one at a time and records a 0 or 1 for each from the left or right
 * choice. Progress is saved to shared preferences after every click, so a reopened screen resumes
 * at the saved question with earlier answers restored. On creation a reminder dialog is shown that
 * cannot be cancelled, and its confirm button only dismisses it. After the eighth answer the array
 * goes as a bracketed list in a GET query to one of two endpoints chosen by the onekeyCall extra.
 * A response data value of 1 moves on to RandomMatchActivity unless the phone is on 2G without
 * Wi-Fi.
 */
package com.renvovel.knarfytrebil.player.matchanimation;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.consultation.matchanimation.RandomMatchActivity;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.dialog.CommonRemindDialog;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.DataCommonMoudle;
import com.renvovel.knarfytrebil.player.util.AppUtils;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.NetWorkUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

import java.util.Arrays;

//匹配咨询师前的小测试
public class ConfideTestActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Index i picks both questionImageId[i] and answers[i]. Both arrays hold 8 entries, which
     * matches the fixed "/ 8" label and the index == 7 end check.
     */
    private int[] questionImageId = {R.mipmap.q1, R.mipmap.q2, R.mipmap.q3, R.mipmap.q4, R.mipmap.q5, R.mipmap.q6, R.mipmap.q7, R.mipmap.q8};
    private ImageView questionImage;
    private TextView label;
    private int index = 0;
    /**
     * Each slot holds 0 for the left choice and 1 for the right; unanswered slots stay 0.
     */
    private int[] answers = new int[8];
    private boolean onekeyCall;
    private CustomWaitDialog customWaitDialog;
    private CommonRemindDialog mCommonRemindDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confide_test);
        customWaitDialog=new CustomWaitDialog(this);
        mCommonRemindDialog=new CommonRemindDialog();
        mCommonRemindDialog.setContent("先来做个小测试,系统会为你匹配最适合你的咨询师哦~");
        mCommonRemindDialog.setConfirmAndCancel("开始测试","");
        mCommonRemindDialog.setCancelable(false);
        questionImage = (ImageView) findViewById(R.id.questionImage);
        label = (TextView) findViewById(R.id.label);
        // Chooses the endpoint and identity used in sendAnswers, and is passed on to
        // RandomMatchActivity.
        onekeyCall=getIntent().getBooleanExtra("onekeyCall",false);
        // A negative saved index such as -1 is clamped to 0; larger values are not bounded here.
        index = FileUtils.getShareInt("questionIndex") < 0 ? 0 : FileUtils.getShareInt("questionIndex");
        // The saved text is the Arrays.toString form, e.g. "[0, 1, 0, 0, 0, 0, 0, 0]". The
        // brackets are cut off and each comma-separated piece is trimmed and parsed back into its
        // slot; an empty value leaves every answer at 0.
        String s = FileUtils.getShareString("questionAnswers");
        if (!TextUtils.isEmpty(s)) {
            String[] strings = s.trim().substring(1, s.length() - 1).split(",");
            for (int i = 0; i < strings.length; i++) {
                answers[i] = Integer.parseInt(strings[i].trim());
            }
        }
        // Shows the restored question, e.g. a saved index of 2 shows q3 and "3 / 8".
        questionImage.setImageResource(questionImageId[index]);
        label.setText((index + 1) + " / 8");
        mCommonRemindDialog.setCallBack(new CommonRemindDialog.CallBack() {
            @Override
            public void confirm() {
                mCommonRemindDialog.dismiss();
            }
        });
        mCommonRemindDialog.show(getSupportFragmentManager(),null);
    }

    @Override
    public void onClick(View v) {
        // There is no default branch, so other view ids fall through to saving the unchanged
        // state.
        switch (v.getId()) {
            case R.id.backImage:
                finish();
                break;
            case R.id.ll_left:
                // Records the answer for the current question before deciding whether to advance.
                answers[index] = 0;
                // On the last question the answers are submitted instead of advancing. The break
                // leaves index at 7, and that index plus the full answers are then saved below.
                if (index == 7) {
                    sendAnswers();
                    break;
                }
                // The pre-increment moves index before it is used, e.g. from 0 it shows q2 and "2
                // / 8".
                questionImage.setImageResource(questionImageId[++index]);
                label.setText((index + 1) + " / 8");
                break;
            case R.id.ll_right:
                answers[index] = 1;
                if (index == 7) {
                    sendAnswers();
                    break;
                }
                questionImage.setImageResource(questionImageId[++index]);
                label.setText((index + 1) + " / 8");
                break;
        }
        // Runs after every handled click, including back. It writes exactly the keys that onCreate
        // reads to resume.
        FileUtils.setShareInt("questionIndex", index);
        FileUtils.setShareString("questionAnswers", Arrays.toString(answers));
    }

    private void sendAnswers() {
        String url;
        if (onekeyCall) {
            // The answers go in unencoded as Arrays.toString output. The one-key path identifies
            // the user by the device Android id, while the other path sends the stored token.
            url = "https://api.counsel.example/v1/site/temp-focus?focus=" + Arrays.toString(answers) + "&tempid=" + AppUtils.getAndroidId(this);
        }else{
            url = "https://api.counsel.example/v1/counseling/save-focus?focus=" + Arrays.toString(answers) + "&access-token=" + FileUtils.getShareString("token");
        }
        // complete() dismisses this dialog whatever the outcome.
        customWaitDialog.show();
        HttpUtil.httpGet(url, null, new ResHandler<DataCommonMoudle>() {
            @Override
            public void complete() {
                customWaitDialog.dismiss();
            }
            @Override
            public void success(DataCommonMoudle data) {
                // A non-zero code shows the server message. Code 0 with data other than 1 does
                // nothing, and the user stays on the last question.
                if (data.getCode() != 0) {
                    ViewUtils.showMiddleToast(data.getMsg());
                } else {
                    if (data.getData() == 1) {
                        Intent intent = new Intent(ConfideTestActivity.this, RandomMatchActivity.class);
                        // Without Wi-Fi, a 2G network class stops the hand-off with a toast. Any
                        // other mobile class passes G34G as true to the next screen.
                        if (!AppUtils.isWifiOn()) {
                            if (NetWorkUtil.NETWORK_CLASS_2_G == NetWorkUtil.getNetworkClass()) {
                                ViewUtils.showMiddleToast("您的网络环境不稳定，无法连接通话");
                                return;
                            }
                            intent.putExtra("G34G", true);
                        }
                        FileUtils.setShareString("quested", "1");
                        // NO_HISTORY keeps the match screen out of the back stack once the user
                        // leaves it, and finish below closes this test screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.putExtra("onekeyCall",onekeyCall);
                        startActivity(intent);
                        overridePendingTransition(R.anim.alphain, R.anim.alphaout);
                        finish();
                    }
                }
            }
        });

    }
}
