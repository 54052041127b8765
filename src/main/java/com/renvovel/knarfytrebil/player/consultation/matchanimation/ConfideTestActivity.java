/*
 * Runs an eight-question picture quiz that goes before a counselor match. The current question
 * index and the 0/1 answers are saved to shared storage after each click, and onCreate restores
 * them, so an unfinished quiz resumes where it stopped. Answering the last question sends all
 * answers to the server with an HTTP GET. If the server accepts them and the network is better
 * than 2G, the activity opens RandomMatchActivity and finishes.
 */
package com.renvovel.knarfytrebil.player.consultation.matchanimation;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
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

public class ConfideTestActivity extends BaseActivity  implements  View.OnClickListener{

    private ImageView questionImage;
    private TextView label;
    /**
     * One image per question, in quiz order; `index` selects the image shown, so it must stay
     * within 0..7.
     */
    private  int []questionImageId={R.mipmap.q1,R.mipmap.q2,R.mipmap.q3,R.mipmap.q4,R.mipmap.q5,R.mipmap.q6,R.mipmap.q7, R.mipmap.q8};
    private CustomWaitDialog customWaitDialog;
    private CommonRemindDialog mCommonRemindDialog;
    /**
     * Position of the question on screen, from 0 to 7; it also indexes `answers`.
     */
    private int index=0;
    /**
     * Read from the launching intent; it picks the endpoint in sendAnswers and is passed on to
     * RandomMatchActivity.
     */
    private boolean onekeyCall;
    /**
     * One answer per question: 0 for the left choice, 1 for the right. A question not yet answered
     * stays 0.
     */
    private  int answers[]=new int[8];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confide_test);

        customWaitDialog = new CustomWaitDialog(this);
        mCommonRemindDialog=new CommonRemindDialog();
        mCommonRemindDialog.setContent("先来做个小测试,系统会为你匹配最适合你的咨询师哦~");
        mCommonRemindDialog.setConfirmAndCancel("开始测试","");
        mCommonRemindDialog.setCancelable(false);

        questionImage= (ImageView) findViewById(R.id.questionImage);
        label= (TextView) findViewById(R.id.label);
        onekeyCall=getIntent().getBooleanExtra("onekeyCall",false);
        // A negative stored value is replaced by 0, so the first launch starts at question 1.
        index= FileUtils.getShareInt("questionIndex")<0?0:FileUtils.getShareInt("questionIndex");
        String questions=FileUtils.getShareString("questionAnswers");
        if(!TextUtils.isEmpty(questions)){
            // The saved text has the Arrays.toString form, for example "[0, 1, 0, 0, 1, 0, 0, 0]".
            // The substring drops the brackets, and each part is trimmed before it is parsed.
            String[] answerstring=questions.trim().substring(1,questions.length()-1).split(",");
            for (int i=0;i<answerstring.length;i++){

                answers[i]= Integer.parseInt(answerstring[i].trim());
            }
        }
        questionImage.setImageResource(questionImageId[index]);
        // Shown as one-based progress, for example index 2 gives "3 / 8".
        label.setText((index+1)+" / 8");

        mCommonRemindDialog.setCallBack(new CommonRemindDialog.CallBack() {
            @Override
            public void confirm() {
                mCommonRemindDialog.dismiss();
            }
        });

        // The intro dialog cannot be cancelled, so the user has to press its start button before
        // the quiz is used.
        mCommonRemindDialog.show(getSupportFragmentManager(),null);

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.backImage) {
            finish();
        } else if (id == R.id.ll_left) {
            answers[index] =0;
            // On the last question the answer is recorded and submitted, and the index is not
            // advanced past 7.
            if(index==7){
                sendAnswers();
            }
            else {
                questionImage.setImageResource(questionImageId[++index]);
                label.setText((index + 1) + " / 8");
            }
        } else if (id == R.id.ll_right) {
            answers[index] =1;
            if(index==7){
                sendAnswers();
            }
            else {
                questionImage.setImageResource(questionImageId[++index]);
                label.setText((index+1)+" / 8");
            }
        }
        // Runs for every click, including back, so progress is saved before the activity closes.
        FileUtils.setShareInt("questionIndex",index);
        FileUtils.setShareString("questionAnswers", Arrays.toString(answers));
    }

    private void sendAnswers() {
        String url;
        if(onekeyCall){
            // `focus` carries the Arrays.toString text of the answers. The one-key path identifies
            // the device by its Android id, and the normal path sends the user's access token.
            url="https://api.example/client2/v1/site/temp-focus?focus="+Arrays.toString(answers)+"&tempid="+AppUtils.getAndroidId(this);
        }else {
            url="https://api.example/client2/v1/counseling/save-focus?focus="+Arrays.toString(answers)+"&access-token="+ FileUtils.getToken();
        }
        // Stays visible until complete() dismisses it.
        customWaitDialog.show();
        HttpUtil.httpGet(url, null, new ResHandler<DataCommonMoudle>() {
            @Override
            public void complete() {
                customWaitDialog.dismiss();
            }

            @Override
            public void success(DataCommonMoudle mData) {
                if(mData.getCode()==0){
                Intent mIntent = new Intent(ConfideTestActivity.this, RandomMatchActivity.class);
                // On Wi-Fi nothing extra is added. Otherwise a 2G connection stops the flow with a
                // toast, and the user stays on this screen. Any other mobile network marks the
                // intent with "G34G".
                if (AppUtils.isWifiOn())
                    ;
                else {
                    if (NetWorkUtil.NETWORK_CLASS_2_G == NetWorkUtil.getNetworkClass()) {
                        ViewUtils.showMiddleToast("您的网络环境不稳定，无法连接通话");
                        return;
                    } else {
                        mIntent.putExtra("G34G", true);
                    }
                }

                // Marks the quiz as done in shared storage.
                FileUtils.setShareString("quested","1");
                // The match screen is started without history, so it is not kept on the back stack
                // once it is left.
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                mIntent.putExtra("onekeyCall",onekeyCall);
                ConfideTestActivity.this.startActivity(mIntent);
                overridePendingTransition(R.anim.alphain, R.anim.alphaout);
                finish();

            }else {
                    ViewUtils.showMiddleToast(mData.getMsg());
                }
            }
        });

    }
}
