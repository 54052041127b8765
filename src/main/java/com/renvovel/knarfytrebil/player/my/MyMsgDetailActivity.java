/*
 * Shows one message, loaded by the id passed in the message_id extra, and lets the user delete it.
 * onCreate hides the progress bar and delete button, reads the id and starts getData. getData
 * shows a wait dialog, then on success fills time, text and icon, or shows the no-result view when
 * the response is null. The delete button appears only after a successful load and opens a bottom
 * confirm dialog. Its OK button leads to deleteSelf, which posts the id and, on a "1" reply,
 * broadcasts refresh_msg_list and closes the screen.
 */
package com.renvovel.knarfytrebil.player.my;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.PostModule;
import com.renvovel.knarfytrebil.player.module.msg.MsgDetailModule;
import com.renvovel.knarfytrebil.player.third3.httpzoid.HttpResponse;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MyMsgDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Page name reported to the analytics page start and end calls.
     */
    private final String mPageName = "MyMsgDetailActivity";

    private ImageView ivType;
    private TextView tvTime,tvContent;
    private LinearLayout llContent;
    private ProgressBar progressBar;
    private TextView tvNoResult;
    private Context mContext;
    private ImageView ivDelete;
    /**
     * Id from the launching intent; stays null without an intent or extra, and string
     * concatenation in getData then puts the text null into the URL.
     */
    private String messageId;
    private Dialog dialog;
    /**
     * Blocking wait indicator shown for both network calls and dismissed on each of their success,
     * error and failure paths.
     */
    private CustomWaitDialog customWaitDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mymsg_detail);
        ivType = (ImageView) findViewById(R.id.iv_type);
        tvTime = (TextView) findViewById(R.id.tv_time);
        tvContent = (TextView) findViewById(R.id.tv_content);

        llContent = (LinearLayout) findViewById(R.id.ll_content);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        tvNoResult = (TextView) findViewById(R.id.tv_no_result);

        findViewById(R.id.backImage).setOnClickListener(this);
        ivDelete = (ImageView) findViewById(R.id.iv_delete);
        ivDelete.setVisibility(View.GONE);
        ivDelete.setOnClickListener(this);


        customWaitDialog = new CustomWaitDialog(this);
        Intent intent = getIntent();
        if (intent!=null){
            messageId = intent.getStringExtra("message_id");
        }
        getData();
        // Set here because onResume and onPause, which run after onCreate, pass it to the
        // analytics calls.
        mContext = this;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Asks receivers of refresh_msg_list to reload each time this screen resumes.
        sendBroadcast(new Intent("refresh_msg_list"));
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(mContext);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(mContext);
    }

    private void getData() {
        customWaitDialog.show();
        String url  = "https://api.example/v1/usercenter/message-detail?message_id="+messageId+"&access-token="+ FileUtils.getShareString("token");

        HttpUtil.httpGet(url, null, new ResHandler<MsgDetailModule>() {
            @Override
            public void success(MsgDetailModule data) {
                // Hides the spinner and wait dialog before either branch, so neither branch leaves
                // them showing.
                progressBar.setVisibility(View.GONE);
                customWaitDialog.dismiss();
                // A null model means nothing to show: content hidden, no-result text shown, delete
                // button left hidden.
                if (data == null) {
                    llContent.setVisibility(View.GONE);
                    tvNoResult.setVisibility(View.VISIBLE);
                } else {
                    // The time is in seconds and is scaled to milliseconds before formatting.
                    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(data.getData().getTime()*1000L));
                    tvTime.setText(time);
                    tvContent.setText(data.getData().getContent());
                    // Type "2" gets the transaction icon; any other type, including null, gets the
                    // system icon.
                    if ("2".equals(data.getData().getType())){
                        ivType.setImageDrawable(getResources().getDrawable(R.mipmap.my_message_transaction));
                    }else {
                        ivType.setImageDrawable(getResources().getDrawable(R.mipmap.my_message_sys));
                    }
                    llContent.setVisibility(View.VISIBLE);
                    tvNoResult.setVisibility(View.GONE);
                    // Delete becomes available only once the message has loaded, so deleteSelf
                    // always has a loaded message behind it.
                    ivDelete.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void error(String message, HttpResponse response) {
                // Base handling runs first, then only the wait dialog is dismissed; the layout
                // stays as it was.
                super.error(message, response);
                customWaitDialog.dismiss();
            }

            @Override
            public void failure(NetworkError error) {
                super.failure(error);
                customWaitDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backImage:
                finish();
                break;
            case R.id.iv_delete:
                showDialog();
                break;

            // Confirm dialog buttons, wired to this listener in showDialog; each dismisses and
            // nulls the dialog, and OK then deletes.
            case R.id.btn_cancel:
                if (dialog !=null&&dialog.isShowing()){
                    dialog.dismiss();
                    dialog = null;
                }
                break;
            case R.id.btn_ok:
                if (dialog !=null&&dialog.isShowing()){
                    dialog.dismiss();
                    dialog = null;
                }
                deleteSelf();
                break;
        }
    }

    /**
     * Posts this message's id to the delete endpoint; on success the refresh broadcast goes out
     * before finish, so the screen it returns to reloads its list.
     */
    private void deleteSelf(){
        customWaitDialog.show();
        String url = "https://api.example/v1/usercenter/delete-message?access-token="+FileUtils.getShareString("token");
        Map<String, String> data = new HashMap<>();
        data.put("message_id", messageId);//删除
        HttpUtil.http(url, data, new ResHandler<PostModule>() {
            @Override
            public void success(PostModule data) {
                customWaitDialog.dismiss();
                if (data.getData().equals("1")){
                    ViewUtils.showMiddleToast("删除成功");
                    sendBroadcast(new Intent("refresh_msg_list"));
                    finish();
                }else {
                    ViewUtils.showMiddleToast("删除失败");
                }
            }
            @Override
            public void error(String message, HttpResponse response) {
                super.error(message, response);
                customWaitDialog.dismiss();
            }

            @Override
            public void failure(NetworkError error) {
                super.failure(error);
                customWaitDialog.dismiss();
            }
        });
    }

    /**
     * Same bottom-dialog setup as in MyMsgActivity, using msg_delete_dialog with its OK and cancel
     * buttons; a new dialog is built on each call.
     */
    private void showDialog(){
        View view = getLayoutInflater().inflate(R.layout.msg_delete_dialog,null);
        dialog = new Dialog(this,R.style.CustomDialog);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        wl.y = getWindowManager().getDefaultDisplay().getHeight();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
