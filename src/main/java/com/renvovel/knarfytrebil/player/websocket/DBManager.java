package com.renvovel.knarfytrebil.player.websocket;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.renvovel.knarfytrebil.player.module.UnreadInfo;
import com.renvovel.knarfytrebil.player.module.my.ChatInfo;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.LogUtils;
import com.renvovel.knarfytrebil.player.websocket.module.DaoMaster;
import com.renvovel.knarfytrebil.player.websocket.module.DaoSession;
import com.renvovel.knarfytrebil.player.websocket.module.MessageInfo;
import com.renvovel.knarfytrebil.player.websocket.module.MessageInfoDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * 消息数据库操作
 */
public class DBManager {
    private final String TAG = getClass().getSimpleName();
    private static final String dbName = "chat_db";

    private Context context;
    private DaoMaster.DevOpenHelper openHelper;

    public DBManager(Context context) {
        this.context = context;
        openHelper = new DaoMaster.DevOpenHelper(context, dbName, null);
    }

    private static DBManager mInstance;

    /**
     * Only the context from the first call is kept; later calls get the same instance and their
     * context is ignored.
     */
    public static DBManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (DBManager.class) {
                if (mInstance == null) {
                    mInstance = new DBManager(context);
                }
            }
        }
        return mInstance;
    }

    private SQLiteDatabase getReadableDatabase() {
        if (openHelper == null) {
            openHelper = new DaoMaster.DevOpenHelper(context, dbName, null);
        }
        SQLiteDatabase db = openHelper.getReadableDatabase();
        return db;
    }

    private SQLiteDatabase getWritableDatabase() {
        if (openHelper == null) {
            openHelper = new DaoMaster.DevOpenHelper(context, dbName, null);
        }
        SQLiteDatabase db = openHelper.getWritableDatabase();
        return db;
    }

    /**
     * Ids come from the shared long "message_id", not from the table. If it holds 5, this entity
     * gets id 5 and the stored value becomes 6.
     */
    public void insertMessageInfo(MessageInfo entity) {
        // -1 is treated as "counter never set", so numbering starts at 0.
        if (FileUtils.getShareLong("message_id") == -1) {
            FileUtils.setShareLong("message_id", 0L);
        }
        long _id = FileUtils.getShareLong("message_id");
        entity.setId(_id);
        // The counter moves on before the insert, so an insert that fails still uses up its id.
        FileUtils.setShareLong("message_id", ++_id);

        DaoSession master = new DaoMaster(getWritableDatabase()).newSession();
        MessageInfoDao messageInfoDao = master.getMessageInfoDao();

        try {
            // createAt of 0 means unset and is filled with the current time in seconds.
            if (entity.getCreateAt() == 0) {
                entity.setCreateAt(System.currentTimeMillis() / 1000);
            }
            messageInfoDao.insert(entity);
        } catch (SQLiteConstraintException e) {
            LogUtils.d(TAG, "insertMessageInfo SQLiteConstraintException");
        }
    }

    public void deleteMessageInfo(MessageInfo entity) {
        DaoSession master = new DaoMaster(getWritableDatabase()).newSession();
        MessageInfoDao messageInfoDao = master.getMessageInfoDao();
        messageInfoDao.delete(entity);
    }

    public void deleteAll() {
        DaoSession master = new DaoMaster(getWritableDatabase()).newSession();
        MessageInfoDao messageInfoDao = master.getMessageInfoDao();
        messageInfoDao.deleteAll();
    }

    public void updateMessageInfo(MessageInfo entity) {
        DaoSession master = new DaoMaster(getWritableDatabase()).newSession();
        MessageInfoDao messageInfoDao = master.getMessageInfoDao();
        try {
            messageInfoDao.update(entity);
        } catch (SQLiteConstraintException e) {
        }
    }

    /**
     * Returns up to 10 messages with messageId <= the given id, including that id itself. They are
     * fetched newest first, ordered by messageId and then seqId, and reversed so the caller gets
     * them oldest first.
     */
    public List<MessageInfo> queryMessageInfoList(long conversationId, long messageId) {
        DaoSession master = new DaoMaster(getReadableDatabase()).newSession();
        MessageInfoDao messageInfoDao = master.getMessageInfoDao();
        QueryBuilder<MessageInfo> qb = messageInfoDao.queryBuilder();
        qb.limit(10);
        qb.where(MessageInfoDao.Properties.ConversationId.eq(conversationId),
                MessageInfoDao.Properties.MessageId.le(messageId)
        ).orderDesc(MessageInfoDao.Properties.MessageId, MessageInfoDao.Properties.SeqId);
        List<MessageInfo> bean_list = qb.list();
        Collections.reverse(bean_list);
        return bean_list;
    }


    /**
     * Only the first match is returned, with is_show_time set to false on that object. Returns
     * null when nothing matches.
     */
    public MessageInfo queryMessageBySNSId(long conversationId, long seqId) {
        DaoSession master = new DaoMaster(getReadableDatabase()).newSession();
        MessageInfoDao messageInfoDao = master.getMessageInfoDao();
        QueryBuilder<MessageInfo> qb = messageInfoDao.queryBuilder();
        qb.where(MessageInfoDao.Properties.SeqId.eq(seqId)
                , MessageInfoDao.Properties.ConversationId.eq(conversationId)
        );

        List<MessageInfo> bean_list = qb.list();
        if (bean_list.size() == 0) {
            return null;
        }
        bean_list.get(0).setIs_show_time(false);
        return bean_list.get(0);
    }

    /**
     * Returns -1 when the conversation has no stored messages.
     */
    public long getMaxMessageId(long conversationId) {
        DaoSession master = new DaoMaster(getReadableDatabase()).newSession();
        MessageInfoDao messageInfoDao = master.getMessageInfoDao();
        QueryBuilder<MessageInfo> qb = messageInfoDao.queryBuilder();
        qb.limit(1);
        qb.where(MessageInfoDao.Properties.ConversationId.eq(conversationId)
        ).orderDesc(MessageInfoDao.Properties.MessageId);
        List<MessageInfo> bean_list = qb.list();
        if (bean_list.size() == 0) {
            return -1;
        }
        return bean_list.get(0).getMessageId();
    }

    /**
     * Only rows from user_id or from user id 0 count here. Returns -1 when none match.
     */
    public long getMaxSeqId(long conversationId, long user_id) {
        DaoSession master = new DaoMaster(getReadableDatabase()).newSession();
        MessageInfoDao messageInfoDao = master.getMessageInfoDao();
        QueryBuilder<MessageInfo> qb = messageInfoDao.queryBuilder();
        qb.limit(1);
        qb.where(MessageInfoDao.Properties.ConversationId.eq(conversationId), qb.or(MessageInfoDao.Properties.UserId.eq(user_id), MessageInfoDao.Properties.UserId.eq(0))
        ).orderDesc(MessageInfoDao.Properties.SeqId);
        List<MessageInfo> bean_list = qb.list();
        if (bean_list.size() == 0) {
            return -1;
        }
        return bean_list.get(0).getSeqId();
    }

    /**
     * Rows with messageId 0 are skipped. An empty result gives 0, not -1 as the max lookups do.
     */
    public long getMinMessageId(long conversationId) {
        DaoSession master = new DaoMaster(getReadableDatabase()).newSession();
        MessageInfoDao messageInfoDao = master.getMessageInfoDao();
        QueryBuilder<MessageInfo> qb = messageInfoDao.queryBuilder();
        qb.limit(1);
        qb.where(MessageInfoDao.Properties.ConversationId.eq(conversationId), MessageInfoDao.Properties.MessageId.notEq(0)
        ).orderAsc(MessageInfoDao.Properties.MessageId);
        List<MessageInfo> bean_list = qb.list();
        if (bean_list.size() == 0) {
            return 0;
        }
        return bean_list.get(0).getMessageId();
    }

    /**
     * Status 0 counts as unread and 1 as read. Each row is written back through its own
     * updateMessageInfo call. The returned ids are in descending messageId order.
     */
    public List<Long> markRead(long conversationId) {
        List<Long> id_list = new ArrayList<>();
        DaoSession master = new DaoMaster(getReadableDatabase()).newSession();
        MessageInfoDao messageInfoDao = master.getMessageInfoDao();
        QueryBuilder<MessageInfo> qb = messageInfoDao.queryBuilder();
        qb.where(MessageInfoDao.Properties.ConversationId.eq(conversationId), MessageInfoDao.Properties.Status.eq(0)
        ).orderDesc(MessageInfoDao.Properties.MessageId);
        List<MessageInfo> unread_list = qb.list();
        for (int i = 0; i < unread_list.size(); i++) {
            unread_list.get(i).setStatus(1);
            id_list.add(unread_list.get(i).getMessageId());
            updateMessageInfo(unread_list.get(i));
        }
        return id_list;
    }

    /**
     * Groups every status-0 row by conversation. Three unread rows in one conversation with
     * createAt 100, 300 and 200 give num 3 and lastTime 300.
     */
    public HashMap<Long, UnreadInfo> getCountUnreadMsg() {
        HashMap<Long, UnreadInfo> hashMap = new HashMap<>();
        DaoSession master = new DaoMaster(getReadableDatabase()).newSession();
        QueryBuilder<MessageInfo> queryBuilder = master.getMessageInfoDao().queryBuilder();
        queryBuilder.where(MessageInfoDao.Properties.Status.eq(0));

        if (queryBuilder != null) {
            List<MessageInfo> unread_list = queryBuilder.list();
            for (MessageInfo beanMsg : unread_list) {
                if (hashMap.containsKey(beanMsg.getConversationId())) {
                    UnreadInfo temp = hashMap.get(beanMsg.getConversationId());
                    temp.setNum(temp.getNum() + 1);
                    if (beanMsg.getCreateAt() > temp.getLastTime()) {
                        temp.setLastTime(beanMsg.getCreateAt());
                    }
                    hashMap.put(beanMsg.getConversationId(), temp);
                } else {
                    UnreadInfo unreadInfo = new UnreadInfo();
                    unreadInfo.setNum(1);
                    unreadInfo.setLastTime(beanMsg.getCreateAt());
                    hashMap.put(beanMsg.getConversationId(), unreadInfo);
                }
            }
        }

        return hashMap;
    }

    /**
     * Returns true when the message with the given id is still stored with status 0.
     */
    public boolean isRead(long messageId) {
        DaoSession master = new DaoMaster(getReadableDatabase()).newSession();
        QueryBuilder<MessageInfo> queryBuilder = master.getMessageInfoDao().queryBuilder();
        // The match is on messageId alone, across all conversations.
        queryBuilder.where(queryBuilder.and(MessageInfoDao.Properties.Status.eq(0), MessageInfoDao.Properties.MessageId.eq(messageId)));
        List<MessageInfo> unReadList = queryBuilder.list();

        if (unReadList != null && unReadList.size() > 0) {
            return true;
        }
        return false;
    }

    // The older push receiver's chat rows (JPushReceiver), in their own table of this database.
    private SQLiteDatabase getChatDatabase() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS CHAT_INFO (SNS_ID INTEGER, COUNSELOR_ID TEXT, LOCAL_ID INTEGER, ISREAD INTEGER)");
        return db;
    }

    public void insertChatInfo(ChatInfo chat) {
        ContentValues row = new ContentValues();
        row.put("SNS_ID", chat.getSns_id());
        row.put("COUNSELOR_ID", chat.getCounselor_id());
        row.put("LOCAL_ID", chat.getLocal_id());
        row.put("ISREAD", chat.getIsread());
        getChatDatabase().insert("CHAT_INFO", null, row);
    }

    /**
     * The highest stored sns_id, 0 when no chat row is stored.
     */
    public long getMaxSnsId() {
        return DatabaseUtils.longForQuery(getChatDatabase(), "SELECT IFNULL(MAX(SNS_ID), 0) FROM CHAT_INFO", null);
    }

    /**
     * The highest stored sns_id among one counselor's rows, 0 when none.
     */
    public long getMaxSnsId(String counselorId) {
        return DatabaseUtils.longForQuery(getChatDatabase(), "SELECT IFNULL(MAX(SNS_ID), 0) FROM CHAT_INFO WHERE COUNSELOR_ID = ?", new String[]{counselorId});
    }

}
