/*
 * Tracks JPush tag operations by sequence number. handleAction caches the TagAliasBean under the
 * sequence and starts the matching JPushInterface call. The result callbacks forwarded from
 * PushMessageReceiver look the bean up by the sequence the SDK returns and drop it on success. For
 * two error codes they schedule a retry through a Handler, which reissues the action under a new
 * sequence. Shared state is the singleton's cache, its stored application context and the static
 * sequence counter.
 */
package com.renvovel.knarfytrebil.player.jpush;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;

/**
 * 极光推送
 */
public class TagAliasOperatorHelper {
    private static final String TAG = "TagAliasOperatorHelper";

    private Context context;

    private static TagAliasOperatorHelper mInstance;

    /**
     * Lazily creates the one shared instance; the second null check inside the lock keeps two
     * racing callers from each building one.
     */
    public static TagAliasOperatorHelper getInstance() {
        if (mInstance == null) {
            synchronized (TagAliasOperatorHelper.class) {
                if (mInstance == null) {
                    mInstance = new TagAliasOperatorHelper();
                }
            }
        }
        return mInstance;
    }

    private TagAliasOperatorHelper() {

    }

    /**
     * Keeps the application context, so the long-lived singleton holds no activity; a null
     * argument leaves any earlier context in place.
     */
    public void init(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext();
        }
    }

    /**
     * Action codes read from TagAliasBean.action in handleAction to pick the JPushInterface call;
     * an unmatched code caches the bean but starts nothing.
     */
    public static final int ACTION_SET = 2;
    public static final int ACTION_ADD = 1;
    public static final int ACTION_DELETE = 3;
    public static final int ACTION_GET = 5;
    public static final int ACTION_CHECK = 6;
    public static final int ACTION_CLEAN = 4;

    /**
     * Static counter; the retry handler pre-increments it, so each retry is issued under the next
     * number.
     */
    public static int sequence = 1;
    public static final int DELAY_SEND_ACTION = 1;

    /**
     * Pending requests keyed by sequence; an entry lives from handleAction until a result with
     * error code 0 arrives for that sequence.
     */
    private SparseArray<Object> setActionCache = new SparseArray<Object>();

    public Object get(int sequence) {
        return setActionCache.get(sequence);
    }

    /**
     * Returns the cached bean, or null when none is stored, and deletes the entry.
     */
    public Object remove(int sequence) {
        Object removed = setActionCache.get(sequence);
        setActionCache.remove(sequence);
        return removed;
    }

    public void put(int sequence, Object tagAliasBean) {
        setActionCache.put(sequence, tagAliasBean);
    }

    public void handleAction(Context context, int sequence, TagAliasBean tagAliasBean) {
        init(context);
        if (tagAliasBean == null) {
            return;
        }

        // Cached before the SDK call so the result callback can find the bean by the same
        // sequence.
        put(sequence, tagAliasBean);

        switch (tagAliasBean.action) {
            case ACTION_GET:
                JPushInterface.getAllTags(context, sequence);
                break;
            case ACTION_SET:
                JPushInterface.setTags(context, sequence, tagAliasBean.tags);
                break;
            case ACTION_ADD:
                JPushInterface.addTags(context, sequence, tagAliasBean.tags);
                break;
            case ACTION_DELETE:
                JPushInterface.deleteTags(context, sequence, tagAliasBean.tags);
                break;
            case ACTION_CHECK:
                //一次只能check一个tag
                String tag = (String) tagAliasBean.tags.toArray()[0];
                JPushInterface.checkTagBindState(context, sequence, tag);
                break;
            case ACTION_CLEAN:
                JPushInterface.cleanTags(context, sequence);
                break;
            default:
                break;
        }
    }

    // 超时类错误时60秒后重试
    private boolean RetryActionIfNeeded(int errorCode, TagAliasBean tagAliasBean) {
        if (errorCode != 6002 && errorCode != 6014) {
            return false;
        }
        if (tagAliasBean == null){
            return false;
        }
            Message message = new Message();
            message.what = DELAY_SEND_ACTION;
            message.obj = tagAliasBean;
            // The bean travels in the Message and gets a new sequence in the handler, while the
            // entry under the failed sequence stays in the cache.
            delaySendHandler.sendMessageDelayed(message, 1000 * 60);
        return true;
    }

    /**
     * Created when the singleton is constructed, so the Handler is bound to that thread's Looper
     * and the retries run there.
     */
    private Handler delaySendHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DELAY_SEND_ACTION:
                    if (msg.obj != null && msg.obj instanceof TagAliasBean) {
                        sequence++;
                        TagAliasBean tagAliasBean = (TagAliasBean) msg.obj;
                        // handleAction stores the bean again under the same key, so this put is
                        // simply overwritten.
                        setActionCache.put(sequence, tagAliasBean);
                        // Skipped when no non-null context was ever passed in, since handleAction
                        // needs one.
                        if (context != null) {
                            handleAction(context, sequence, tagAliasBean);
                        }
                    }
                    break;
                default:
            }
        }
    };

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        int sequence = jPushMessage.getSequence();
        init(context);
        // The SDK reports the sequence given to the call; a result for a sequence not in the cache
        // is ignored.
        TagAliasBean tagAliasBean = (TagAliasBean) setActionCache.get(sequence);
        if (tagAliasBean == null) {
            return;
        }

        if (jPushMessage.getErrorCode() == 0) {
            setActionCache.remove(sequence);
        } else {
            // Any other nonzero error code schedules nothing and leaves the entry cached.
            RetryActionIfNeeded(jPushMessage.getErrorCode(), tagAliasBean);
        }
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        int sequence = jPushMessage.getSequence();
        init(context);
        TagAliasBean tagAliasBean = (TagAliasBean) setActionCache.get(sequence);
        if (tagAliasBean == null) {
            return;
        }

        if (jPushMessage.getErrorCode() == 0) {
            setActionCache.remove(sequence);
        } else {
            RetryActionIfNeeded(jPushMessage.getErrorCode(), tagAliasBean);
        }
    }

    private String getActionStr(int action) {
        switch (action) {
            case ACTION_SET:
                return "set";
            case ACTION_ADD:
                return "add";
            case ACTION_DELETE:
                return "delete";
            case ACTION_GET:
                return "get";
            case ACTION_CLEAN:
                return "clean";
            case ACTION_CHECK:
                return "check";
            default:
                return "unkonw operation";
        }
    }
}
