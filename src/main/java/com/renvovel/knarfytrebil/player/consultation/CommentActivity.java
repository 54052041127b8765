/*
 * Lets the user rate a counseling order on four star bars and add optional text, or shows an
 * earlier rating read-only when started with the lookComment extra. onCreate reads the order
 * number, avatar, name and mode from the launching intent. It then either locks the form and calls
 * getCommentInfo to fill it from the server, or shows the intent's name and avatar and caps the
 * text length. In write mode onClick validates the ratings and text before submit posts them; on
 * success it broadcasts a refresh action, sets result 200 and closes. onBackPressed asks for
 * confirmation whenever anything has been entered.
 */
package com.renvovel.knarfytrebil.player.consultation;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.dialog.CommonDialog;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.HttpCommonModule;
import com.renvovel.knarfytrebil.player.module.LookCommentModule;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;
import com.renvovel.knarfytrebil.player.view.QHRatingBar;

import java.util.HashMap;
import java.util.Map;

public class CommentActivity extends BaseActivity implements View.OnClickListener {

    private QHRatingBar articulation;  //语言清晰
    private QHRatingBar professional_attitude;//耐心与态度
    private QHRatingBar professional_level; //专业程度
    private QHRatingBar effective;     //沟通有效
    private EditText etComment; //评论内容
    private Button btnSend; //发送按钮
    private ImageView ivAvatar;  //头像
    private TextView tvName;  //文字
    /**
     * Overwritten in onCreate by the intent's order_sn extra; getStringExtra gives null when that
     * extra is absent, so "1" survives only if there is no intent at all.
     */
    private String order_sn = "1";
    private String avatar;
    private String name;
    /**
     * True means read-only display of an existing comment; it picks the branch in onCreate and
     * decides whether onBackPressed confirms before leaving.
     */
    private boolean lookComment;  //是否为查看评论
    private CommonDialog commonDialog;
    private CustomWaitDialog customWaitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        commonDialog = new CommonDialog();
        customWaitDialog = new CustomWaitDialog(this);
        findViewById(R.id.backImage).setOnClickListener(this);
        btnSend = (Button) findViewById(R.id.to_send);
        btnSend.setOnClickListener(this);
        etComment = (EditText) findViewById(R.id.et_comment);
        ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
        tvName = (TextView) findViewById(R.id.tv_name);
        articulation = (QHRatingBar) findViewById(R.id.articulation);
        professional_attitude = (QHRatingBar) findViewById(R.id.professional_attitude);
        professional_level = (QHRatingBar) findViewById(R.id.professional_level);
        effective = (QHRatingBar) findViewById(R.id.effective);
        Intent intent = getIntent();
        if (null != intent) {
            order_sn = intent.getStringExtra("order_sn");
            avatar = intent.getStringExtra("avatar");
            name = intent.getStringExtra("name");
            lookComment = intent.getBooleanExtra("lookComment", false);
        }
        // Read-only mode: text, ratings and sending are disabled and the hints hidden, and the
        // name and avatar come from the server's reply rather than the intent.
        if (lookComment) {
            etComment.setBackground(null);
            etComment.setHint(null);
            etComment.setEnabled(false);
            btnSend.setVisibility(View.GONE);
            findViewById(R.id.tv).setVisibility(View.GONE);
            findViewById(R.id.prompt).setVisibility(View.INVISIBLE);
            articulation.setEnabled(false);
            professional_attitude.setEnabled(false);
            professional_level.setEnabled(false);
            effective.setEnabled(false);
            getCommentInfo();
        } else {
            tvName.setText("咨询师: " + name);
            ImageLoaderUtil.getInstance().loadCircleImage(avatar, ivAvatar, R.mipmap.common_default_avatar);
            etComment.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Changing the Editable inside afterTextChanged calls this watcher again, so
                    // the trailing character is removed once per pass until the length is 500. For
                    // example, a paste giving 503 characters is cut back in three passes, each
                    // showing the toast.
                    if (editable.length() > 500) {
                        editable.delete(editable.length() - 1, editable.length());
                        ViewUtils.showMiddleToast("请不要超过500个字");
                    }
                }
            });
        }

    }

    private void getCommentInfo() {
        // Fetches the stored comment for order_sn, with the saved access token and the order
        // number as query parameters; complete has nothing to undo because no wait dialog is shown
        // here.
        HttpUtil.httpGet("https://t-api.counseling.example/client2/v2/counseling/get-comment?access-token=" + FileUtils.getToken() + "&order_sn=" + order_sn, null, new ResHandler<LookCommentModule>() {
            @Override
            public void complete() {
            }

            @Override
            public void success(LookCommentModule lookCommentModule) {
                // Code 0 means success; any other code shows the server's message and leaves the
                // form unfilled.
                if (lookCommentModule.getCode() == 0) {
                    // Each rating arrives as a string: an empty one becomes 0 stars, anything else
                    // goes through Integer.parseInt, so "4" shows four stars.
                    articulation.setStars_rating(TextUtils.isEmpty(lookCommentModule.getData().getArticulation()) ? 0 : Integer.parseInt(lookCommentModule.getData().getArticulation()));
                    professional_attitude.setStars_rating(TextUtils.isEmpty(lookCommentModule.getData().getProfessional_attitude()) ? 0 : Integer.parseInt(lookCommentModule.getData().getProfessional_attitude()));
                    professional_level.setStars_rating(TextUtils.isEmpty(lookCommentModule.getData().getProfessional_level()) ? 0 : Integer.parseInt(lookCommentModule.getData().getProfessional_level()));
                    effective.setStars_rating(TextUtils.isEmpty(lookCommentModule.getData().getEffective()) ? 0 : Integer.parseInt(lookCommentModule.getData().getEffective()));
                    etComment.setText(lookCommentModule.getData().getContent());
                    tvName.setText("咨询师: " + lookCommentModule.getData().getNickname());
                    ImageLoaderUtil.getInstance().loadCircleImage(lookCommentModule.getData().getAvatar(), ivAvatar, R.mipmap.common_default_avatar);
                } else {
                    ViewUtils.showMiddleToast(lookCommentModule.getMsg());
                }
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backImage:
                onBackPressed();
                break;
            case R.id.to_send:
                // The checks run in order and stop at the first failure, so only one toast
                // appears; all four ratings need at least one star.
                if (articulation.getStars_rating() <= 0) {
                    ViewUtils.showMiddleToast("语言清晰未填写,请完善");
                } else if (professional_attitude.getStars_rating() <= 0) {
                    ViewUtils.showMiddleToast("耐心态度未填写,请完善");
                } else if (professional_level.getStars_rating() <= 0) {
                    ViewUtils.showMiddleToast("专业程度未填写,请完善");
                } else if (effective.getStars_rating() <= 0) {
                    ViewUtils.showMiddleToast("沟通有效未填写,请完善");
                } else if (!TextUtils.isEmpty(etComment.getText().toString().trim()) && etComment.getText().toString().trim().length() < 2) {
                    ViewUtils.showMiddleToast("请不要少于2个字");
                } else {
                    // Disabled before the request so repeated taps cannot post twice; complete in
                    // submit turns it back on.
                    btnSend.setEnabled(false);
                    submit();
                }
                break;
        }
    }

    /**
     * Posts the order number, the four ratings as strings and the untrimmed text, with the access
     * token in the URL, while the wait dialog is shown.
     */
    private void submit() {
        customWaitDialog.show();
        String url = "https://t-api.counseling.example/client2/v2/counseling/evaluate?access-token=" + FileUtils.getToken();
        Map map = new HashMap();
        map.put("order_sn", order_sn);
        map.put("articulation", String.valueOf(articulation.getStars_rating()));
        map.put("professional_attitude", String.valueOf(professional_attitude.getStars_rating()));
        map.put("professional_level", String.valueOf(professional_level.getStars_rating()));
        map.put("effective", String.valueOf(effective.getStars_rating()));
        map.put("content", etComment.getText().toString());
        HttpUtil.http(url, map, new ResHandler<HttpCommonModule>() {
            @Override
            public void complete() {
                customWaitDialog.dismiss();
                btnSend.setEnabled(true);
            }

            @Override
            public void success(HttpCommonModule httpCommonModule) {
                super.success(httpCommonModule);
                // A null body counts as a failed comment; code 0 is success, and other codes show
                // the server's message.
                if (null == httpCommonModule) {
                    ViewUtils.showMiddleToast("评论失败");
                } else {
                    if (httpCommonModule.getCode() == 0) {
                        ViewUtils.showMiddleToast("评论成功");
                        // Listeners for this action reload the consultation records, and result
                        // 200 tells the caller that a comment was posted.
                        sendBroadcast(new Intent("com.renvovel.action.refresh_consultation_record"));
                        setResult(200);
                        finish();
                    } else {
                        ViewUtils.showMiddleToast(httpCommonModule.getMsg());
                    }
                }
            }
        });


    }

    /**
     * Both the system back key and the backImage icon arrive here.
     */
    @Override
    public void onBackPressed() {
        if (lookComment) {  //查看评论
            super.onBackPressed();
        } else {  //评论
            // Leaves at once only when nothing was entered, meaning every rating is 0 and the text
            // is empty. A single star or a single character brings up the discard confirmation
            // instead.
            if (articulation.getStars_rating() <= 0 && professional_attitude.getStars_rating() <= 0 && professional_level.getStars_rating() <= 0 && effective.getStars_rating() <= 0 && TextUtils.isEmpty(etComment.getText())) {
                super.onBackPressed();
            } else {
                showDialog("一旦离开，已填写的内容无法保存，是否继续？");
            }
        }


    }

    /**
     * Shows the shared CommonDialog with the given message; its confirm callback finishes the
     * activity and drops the input.
     */
    private void showDialog(String content) {
        commonDialog.setContent(content);
        commonDialog.setCallBack(new CommonDialog.CallBack() {
            @Override
            public void confirm() {
                finish();
            }
        });
        commonDialog.show(getSupportFragmentManager(), null);
    }
}
