/*
 * Shows the outcome of one complaint. onCreate reads record_id from the intent, and getData
 * fetches the complaint to show its cause and explanation along with either the reply or a waiting
 * message. The content stays hidden behind a progress bar until a response with code 0 arrives.
 */
package com.renvovel.knarfytrebil.player.consultation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.module.ComplaintResultModule;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

public class ComplaintResultActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout rlContent;
    private ProgressBar pbLoad;
    private TextView tvCause;
    private TextView tvContent;
    private TextView tvReply;
    private String recordId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint_result);
        findViewById(R.id.backImage).setOnClickListener(this);
        rlContent = (RelativeLayout) findViewById(R.id.rl_content);
        pbLoad = (ProgressBar) findViewById(R.id.pb_load);
        tvCause = (TextView) findViewById(R.id.tv_complaint_cause);
        tvContent = (TextView) findViewById(R.id.tv_complaint_content);
        tvReply = (TextView) findViewById(R.id.tv_reply);
        Intent intent = getIntent();
        recordId = intent.getStringExtra("record_id");
        getData();
    }

    private void getData() {
        // Record id and saved access token go in the query string; no body is sent.
        HttpUtil.httpGet("https://t-api.counseling.example/client2/v1/counseling/complain-results?record_id=" + recordId + "&access-token=" + FileUtils.getToken(), null, new ResHandler<ComplaintResultModule>() {
            @Override
            public void success(ComplaintResultModule complaintResultModule) {
                // On a non-zero code the server's message is toasted, while the progress bar stays
                // up and the content stays hidden.
                if (complaintResultModule.getCode() == 0) {
                    tvCause.setText(complaintResultModule.getData().getCause());
                    tvContent.setText(complaintResultModule.getData().getContent());
                    // Only a check value of "1" shows the reply; any other value shows a
                    // please-wait text in its place.
                    if (complaintResultModule.getData().getCheck().equals("1")) {
                        tvReply.setText(complaintResultModule.getData().getReply());
                    } else {
                        tvReply.setText("我们回尽快处理，请耐心等待......");
                    }
                    pbLoad.setVisibility(View.GONE);
                    rlContent.setVisibility(View.VISIBLE);
                } else {
                    ViewUtils.showMiddleToast(complaintResultModule.getMsg());
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backImage:
                finish();
                break;
        }
    }
}
