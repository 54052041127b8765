/*
 * Turns JPush callbacks into app behaviour. An arriving notification's extras JSON is dispatched
 * on its code into app broadcasts. Opening a notification starts the main screen only when
 * PlayApplication counts no open activity. Tag results go first to the TagAliasOperatorHelper
 * singleton, then to the superclass. The remaining callbacks are empty or only log.
 */
package com.renvovel.knarfytrebil.player.jpush;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.TelluMainActivity;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.LogUtils;
import com.renvovel.knarfytrebil.player.websocket.DBManager;

import org.json.JSONObject;

public class PushMessageReceiver extends JPushMessageReceiver {

    private final String TAG = getClass().getSimpleName();

    @Override
    public void onRegister(Context context, String s) {

    }

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        // Custom messages are only logged; nothing else acts on them.
        LogUtils.d(TAG, customMessage.toString());
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        // 没有打开的界面时启动主界面
        PlayApplication myApplication = (PlayApplication) context.getApplicationContext();
        // The count is kept by PlayApplication; zero or less is taken as no open activity, so
        // opening a notification while one is counted does nothing here.
        int count = myApplication.getmActivityCount();
        if (count <= 0) {
            Intent intent = new Intent(context, TelluMainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // This call replaces the flags set just above. The result is NEW_TASK, needed to start
            // an activity from a non-Activity context, plus CLEAR_TOP, which drops activities
            // above an existing main screen in its task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    @Override
    public void onMultiActionClicked(Context context, Intent intent) {

    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        LogUtils.d(TAG, notificationMessage.toString());
        // Null or empty extras carry no code to act on, so nothing beyond the log happens.
        if (!TextUtils.isEmpty(notificationMessage.notificationExtras)) {
            // 10002: 聊天消息(返回messageId) 10003：消息中心的未读标志 10004: 结束直播
            try {
                JSONObject jsonObject = new JSONObject(notificationMessage.notificationExtras);
                // A missing key or malformed JSON throws and lands in the empty catch, which ends
                // handling with no broadcast and no clearing.
                String code = jsonObject.getString("code");
                if ("10002".equals(code)) {
                    JSONObject chatMessageObject = jsonObject.getJSONObject("data");
                    if (chatMessageObject != null) {
                        // The broadcast goes out only for a message the local database does not
                        // already mark as read.
                        long messageId = chatMessageObject.getLong("messageId");
                        DBManager mDBManager = new DBManager(context);
                        boolean isRead = mDBManager.isRead(messageId);
                        if (!isRead) {
                            context.sendBroadcast(new Intent("com.renvovel.consult.NEW_CHAT_MESSAGE"));
                        }
                    }
                    // Clears every notification of this app, whether or not the broadcast was
                    // sent.
                    JPushInterface.clearAllNotifications(context);
                } else if ("10003".equals(code)) {
                    // The unread flag is stored before the broadcast, so it is already set when
                    // the broadcast goes out.
                    FileUtils.setUnRead("1");
                    context.sendBroadcast(new Intent("com.renvovel.consult.MesagePrompt"));
                } else if ("10004".equals(code)) {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    Intent intent = new Intent("com.renvovel.consult.endlive");
                    // A missing data object or live_id throws before the broadcast, so neither the
                    // broadcast nor the clearing happens.
                    intent.putExtra("live_id", dataObject.getString("live_id"));
                    context.sendBroadcast(intent);
                    JPushInterface.clearAllNotifications(context);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onNotifyMessageDismiss(Context context, NotificationMessage notificationMessage) {

    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        // The helper looks up its cached request by sequence before the superclass handling runs.
        TagAliasOperatorHelper.getInstance().onTagOperatorResult(context,jPushMessage);
        super.onTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        TagAliasOperatorHelper.getInstance().onCheckTagOperatorResult(context,jPushMessage);
        super.onCheckTagOperatorResult(context, jPushMessage);
    }

    @Override
    public void onCommandResult(Context context, CmdMessage cmdMessage) {

    }

    @Override
    public void onConnected(Context context, boolean b) {
    }
}
