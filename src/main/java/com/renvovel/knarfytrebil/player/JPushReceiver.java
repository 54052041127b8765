/*
 * Reacts to JPush notification broadcasts by reading a "code" from the JSON extras. Most codes
 * fire an app broadcast and clear the notification; code 10002 instead keeps at most one
 * notification and pulls new chat messages. getMessage asks the server for messages newer than the
 * highest sns_id in DBManager, stores them and sends refresh broadcasts. Failed pulls retry
 * through handler with a delay that doubles each time, and the static fields isPull, receive_delay
 * and receive_delay_stop are shared by every receiver instance. When a notification is opened, the
 * code saved in Constant.CODE picks the screen to start.
 */
package com.renvovel.knarfytrebil.player;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.renvovel.knarfytrebil.player.module.ChatInfoMoudle;
import com.renvovel.knarfytrebil.player.module.my.ChatInfo;
import com.renvovel.knarfytrebil.player.my.MyMsgActivity;
import com.renvovel.knarfytrebil.player.third3.httpzoid.NetworkError;
import com.renvovel.knarfytrebil.player.util.Constant;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.websocket.DBManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {
    /**
     * Id of the one notification left visible while none of the chat screens is on top; -1 until
     * the first one is kept.
     */
    private static int mNotifactionId = -1;
    /**
     * Retry delay in seconds; starts at 1 and is doubled before each queued retry, so consecutive
     * failures wait 2, 4, 8 seconds and so on.
     */
    private static int receive_delay = 1;
    /**
     * True while a retry is queued; handleMessage only pulls again when it is set, so setting it
     * back to false turns a queued retry into a no-op.
     */
    private static boolean receive_delay_stop = false;
    /**
     * Cleared before a pull started from onReceive and set again in complete(), so notifications
     * arriving during a request start no second one.
     */
    private static boolean isPull = true;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj instanceof Context && receive_delay_stop) {
                getMessage((Context) msg.obj);
            }
        }
    };

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {
			try {
				// Missing extras, invalid JSON or a missing "code" all throw into the catch below,
				// which drops the notification without pulling.
				JSONObject jsonObject = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                String code = jsonObject.getString("code");
                Constant.CODE = code;
                // 只有10002继续拉取消息，其余清除通知
                if (!"10002".equals(code)) {
                    if ("10003".equals(code)) {
                        FileUtils.setShareString("unread", "1");
                        Intent intent1 = new Intent("com.renvovel.consult.MesagePrompt");
                        context.sendBroadcast(intent1);
                    } // 结束直播
                    else if ("10004".equals(code)) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        Intent intent1 = new Intent("com.renvovel.consult.endlive");
                        intent1.putExtra("live_id", data.getString("live_id"));
                        context.sendBroadcast(intent1);
                    } else if ("10006".equals(code)) {
                        // Code 10006 returns before the clearing below, so its notification stays
                        // in the tray.
                        return;
                    }
                    // Every other code except 10002, unknown ones included, removes the
                    // notification through both JPush and NotificationManager.
                    JPushInterface.clearNotificationById(context,bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID));
                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID));
                    return;
                }

			} catch (Exception e) {
				return;
			}

            int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            // 重置拉取消息的延时重试
            if (receive_delay > 1) {
                receive_delay = 1;
                receive_delay_stop = false;
                handler.removeMessages(0, context);
            }



            // With ids 5 then 7 arriving while none of these screens is on top, the first call
            // clears nothing (id is -1) and keeps 5, the second clears 5 and keeps 7. If one of
            // them is on top, the new notification is removed at once.
            if (!isForeground(context,"com.renvovel.knarfytrebil.player.TelluMainActivity") &&
                    !isForeground(context,"com.renvovel.knarfytrebil.player.consultation.IMActivity") &&
                    !isForeground(context,"com.renvovel.knarfytrebil.player.my.AssistantActivity")) {
                if (mNotifactionId != -1) {
                    JPushInterface.clearNotificationById(context,mNotifactionId);
                }
                mNotifactionId = notifactionId;
            } else {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                JPushInterface.clearNotificationById(context,notifactionId);
                nm.cancel(notifactionId);
            }


            if (isPull) {
                isPull = false;
                getMessage(context);
            }

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
            // Uses the code saved by the most recent ACTION_NOTIFICATION_RECEIVED; 10002 opens the
            // main screen, 10003 the message page, any other value opens nothing.
            if ("10002".equals(Constant.CODE)) {
                //打开mainactivity
                Intent intent1 = new Intent(context, TelluMainActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent1);
            } else if ("10003".equals(Constant.CODE)) {
                //打开我的信息页面
                Intent intent1 = new Intent(context, MyMsgActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent1);
            }
            Constant.CODE = null;
		}
	}

	/**
	 * Compares className with the top activity of the most recent task from getRunningTasks(1);
	 * returns false for a null context, an empty name or an empty task list.
	 */
	private boolean isForeground(Context context, String className) {
        if (context == null || TextUtils.isEmpty(className)) {
            return false;
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && list.size() > 0) {
            ComponentName cpn = list.get(0).topActivity;
            if (className.equals(cpn.getClassName())) {
                return true;
            }
        }

        return false;
    }


    public void getMessage(final Context context) {
        final DBManager dbManager = new DBManager(context);
        long sns_id = dbManager.getMaxSnsId();
        // When a counselor_id is stored, the pull starts after that counselor's highest sns_id
        // instead of the overall one.
        if (!TextUtils.isEmpty(FileUtils.getShareString("counselor_id"))) {
            sns_id = dbManager.getMaxSnsId(FileUtils.getShareString("counselor_id"));
        }
        HttpUtil.httpGet("https://api.service.example/v2/counseling/receive?sns_id=" + sns_id + "&access-token=" + FileUtils.getShareString("token"), null, new ResHandler<ChatInfoMoudle>() {
            @Override
            public void success(ChatInfoMoudle data) {

                if (data.getCode() == 0) {
                    List<ChatInfo> chatInfos = data.getData().getList();
                    final String counselor_id = FileUtils.getShareString("counselor_id");
                    ArrayList<String> snsIdList = new ArrayList<String>();
                    for (ChatInfo chat : chatInfos) {
                        // Each message takes the next value of the shared local_id counter: a
                        // stored 40 gives three messages 40, 41 and 42 and leaves 43. The stored
                        // sns_id is overwritten per message, so the last one in the list remains.
                        chat.setLocal_id(FileUtils.getShareLong("local_id"));
                        chat.setIsread(1);
                        FileUtils.setShareLong("local_id", (chat.getLocal_id() + 1));
                        FileUtils.setShareLong("sns_id", chat.getSns_id());
                        // Messages from the stored counselor are saved unread and collected for
                        // IS_CHAT_REFRESH; all others are saved read, and a null counselor_id
                        // matches none.
                        if (counselor_id != null && chat.getCounselor_id().equals(counselor_id)) {

                            snsIdList.add(""+chat.getSns_id());
                            chat.setIsread(0);
                        }
                            dbManager.insertChatInfo(chat);
                    }

                    // With 3 messages of which 1 is from the stored counselor, both broadcasts go
                    // out; an empty list sends neither.
                    if (snsIdList.size() != 0) {
                        Intent refresh_intent = new Intent(
                                "com.renvovel.consult.IS_CHAT_REFRESH");
                        refresh_intent.putStringArrayListExtra("snsIdList", snsIdList);
                        context.sendBroadcast(refresh_intent);
                    }
                    if (snsIdList.size() != chatInfos.size()) {
                        Intent intent = new Intent("com.renvovel.consult.MESSAGE_REFRESH");
                        context.sendBroadcast(intent);
                    }
                    receive_delay = 1;
                    receive_delay_stop = false;
                } else {
                    // On a non-zero code the server message is shown and a retry is queued with
                    // the doubled delay, e.g. 1 becomes 2 and the retry runs after 2000 ms.
                    ViewUtils.showMiddleToast(data.getMsg());
                    receive_delay_stop = true;
                    receive_delay = receive_delay * 2;
                    Message message = handler.obtainMessage();
                    message.obj = context;
                    handler.sendMessageDelayed(message, receive_delay * 1000);
                }
            }
            @Override
            public void complete() {
                isPull = true;
            }

            @Override
            public void failure(NetworkError error) {
                super.failure(error);
                receive_delay = receive_delay * 2;
                receive_delay_stop = true;
                Message message = handler.obtainMessage();
                message.obj = context;
                handler.sendMessageDelayed(message, receive_delay * 1000);
            }
        });
    }
}
