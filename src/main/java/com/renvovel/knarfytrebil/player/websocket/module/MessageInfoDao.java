/*
 * Maps MessageInfo objects to rows of the MESSAGE_INFO table through greenDAO, keyed by the long
 * _id column. createTable and dropTable build or remove the table and its unique index. The two
 * bindValues overloads write an entity into a statement in column order, and the two readEntity
 * methods build or refill an entity from a cursor in that same order. The Properties ordinals, the
 * CREATE TABLE column order, the bind indexes and the cursor offsets must stay aligned. After an
 * insert, updateKeyAfterInsert copies the new row id back into the entity.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class MessageInfoDao extends AbstractDao<MessageInfo, Long> {

    /**
     * createTable and dropTable spell this name out literally, so a rename has to change those SQL
     * strings as well as this constant.
     */
    public static final String TABLENAME = "MESSAGE_INFO";

    
    /**
     * Column metadata for greenDAO queries. Each ordinal matches the column's position in CREATE
     * TABLE and its cursor offset in readEntity, and only Id, mapped to _id, is marked as the
     * primary key.
     */
    public static class Properties {
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property ConversationId = new Property(1, long.class, "conversationId", false, "CONVERSATION_ID");
        public final static Property UserId = new Property(2, long.class, "userId", false, "USER_ID");
        public final static Property MessageId = new Property(3, long.class, "messageId", false, "MESSAGE_ID");
        public final static Property MessageType = new Property(4, int.class, "messageType", false, "MESSAGE_TYPE");
        public final static Property Content = new Property(5, String.class, "content", false, "CONTENT");
        public final static Property Status = new Property(6, int.class, "status", false, "STATUS");
        public final static Property SendStatus = new Property(7, int.class, "sendStatus", false, "SEND_STATUS");
        public final static Property CreateAt = new Property(8, long.class, "createAt", false, "CREATE_AT");
        public final static Property SeqId = new Property(9, long.class, "seqId", false, "SEQ_ID");
        public final static Property Is_show_time = new Property(10, boolean.class, "is_show_time", false, "IS_SHOW_TIME");
        public final static Property Width = new Property(11, int.class, "width", false, "WIDTH");
        public final static Property Height = new Property(12, int.class, "height", false, "HEIGHT");
        public final static Property RemoteUrl = new Property(13, String.class, "remoteUrl", false, "REMOTE_URL");
    }


    public MessageInfoDao(DaoConfig config) {
        super(config);
    }
    
    public MessageInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // When ifNotExists is true, both the table statement and the index statement get IF NOT
        // EXISTS, so running createTable on an existing schema does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The unique index covers SEQ_ID, CONVERSATION_ID and MESSAGE_ID together. Inserting a
        // second row with the same three values fails even if its _id differs, while rows that
        // share only one or two of them are allowed.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: id
                "\"CONVERSATION_ID\" INTEGER NOT NULL ," + // 1: conversationId
                "\"USER_ID\" INTEGER NOT NULL ," + // 2: userId
                "\"MESSAGE_ID\" INTEGER NOT NULL ," + // 3: messageId
                "\"MESSAGE_TYPE\" INTEGER NOT NULL ," + // 4: messageType
                "\"CONTENT\" TEXT," + // 5: content
                "\"STATUS\" INTEGER NOT NULL ," + // 6: status
                "\"SEND_STATUS\" INTEGER NOT NULL ," + // 7: sendStatus
                "\"CREATE_AT\" INTEGER NOT NULL ," + // 8: createAt
                "\"SEQ_ID\" INTEGER NOT NULL ," + // 9: seqId
                "\"IS_SHOW_TIME\" INTEGER NOT NULL ," + // 10: is_show_time
                "\"WIDTH\" INTEGER NOT NULL ," + // 11: width
                "\"HEIGHT\" INTEGER NOT NULL ," + // 12: height
                "\"REMOTE_URL\" TEXT);"); // 13: remoteUrl
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_MESSAGE_INFO_SEQ_ID_DESC_CONVERSATION_ID_DESC_MESSAGE_ID_DESC" +
                " ON \"MESSAGE_INFO\"" +
                " (\"SEQ_ID\" DESC,\"CONVERSATION_ID\" DESC,\"MESSAGE_ID\" DESC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // If ifExists is false, dropping a missing table makes execSQL fail; if it is true, the
        // call does nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MessageInfo entity) {
        // Clearing first matters because content and remoteUrl are skipped when null. Without it,
        // a reused statement would keep the previous entity's strings at indexes 6 and 14 instead
        // of NULL.
        stmt.clearBindings();
        // Each bind index is the Properties ordinal plus one; for example, conversationId has
        // ordinal 1 and goes to index 2. The id is bound as well, so the row takes the entity's id
        // value.
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getConversationId());
        stmt.bindLong(3, entity.getUserId());
        stmt.bindLong(4, entity.getMessageId());
        stmt.bindLong(5, entity.getMessageType());
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(6, content);
        }
        stmt.bindLong(7, entity.getStatus());
        stmt.bindLong(8, entity.getSendStatus());
        stmt.bindLong(9, entity.getCreateAt());
        stmt.bindLong(10, entity.getSeqId());
        // The boolean is stored as 1 or 0 in an INTEGER column, and readEntity turns any nonzero
        // value back into true.
        stmt.bindLong(11, entity.getIs_show_time() ? 1L: 0L);
        stmt.bindLong(12, entity.getWidth());
        stmt.bindLong(13, entity.getHeight());
 
        String remoteUrl = entity.getRemoteUrl();
        if (remoteUrl != null) {
            stmt.bindString(14, remoteUrl);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MessageInfo entity) {
        // Performs the same binding as the DatabaseStatement overload, for the plain Android
        // statement type; any change to column order must be made in both.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getConversationId());
        stmt.bindLong(3, entity.getUserId());
        stmt.bindLong(4, entity.getMessageId());
        stmt.bindLong(5, entity.getMessageType());
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(6, content);
        }
        stmt.bindLong(7, entity.getStatus());
        stmt.bindLong(8, entity.getSendStatus());
        stmt.bindLong(9, entity.getCreateAt());
        stmt.bindLong(10, entity.getSeqId());
        stmt.bindLong(11, entity.getIs_show_time() ? 1L: 0L);
        stmt.bindLong(12, entity.getWidth());
        stmt.bindLong(13, entity.getHeight());
 
        String remoteUrl = entity.getRemoteUrl();
        if (remoteUrl != null) {
            stmt.bindString(14, remoteUrl);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the _id column, the first of this entity's columns starting at offset.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MessageInfo readEntity(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin, so table column n is read
        // at offset + n. content and remoteUrl are checked with isNull so that NULL becomes null,
        // and the flag is read as a short and compared with 0.
        MessageInfo entity = new MessageInfo(
            cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // conversationId
            cursor.getLong(offset + 2), // userId
            cursor.getLong(offset + 3), // messageId
            cursor.getInt(offset + 4), // messageType
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // content
            cursor.getInt(offset + 6), // status
            cursor.getInt(offset + 7), // sendStatus
            cursor.getLong(offset + 8), // createAt
            cursor.getLong(offset + 9), // seqId
            cursor.getShort(offset + 10) != 0, // is_show_time
            cursor.getInt(offset + 11), // width
            cursor.getInt(offset + 12), // height
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13) // remoteUrl
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MessageInfo entity, int offset) {
        // Refills an existing entity in place using the same offsets as the constructing overload,
        // so both readEntity methods must change together.
        entity.setId(cursor.getLong(offset + 0));
        entity.setConversationId(cursor.getLong(offset + 1));
        entity.setUserId(cursor.getLong(offset + 2));
        entity.setMessageId(cursor.getLong(offset + 3));
        entity.setMessageType(cursor.getInt(offset + 4));
        entity.setContent(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setStatus(cursor.getInt(offset + 6));
        entity.setSendStatus(cursor.getInt(offset + 7));
        entity.setCreateAt(cursor.getLong(offset + 8));
        entity.setSeqId(cursor.getLong(offset + 9));
        entity.setIs_show_time(cursor.getShort(offset + 10) != 0);
        entity.setWidth(cursor.getInt(offset + 11));
        entity.setHeight(cursor.getInt(offset + 12));
        entity.setRemoteUrl(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(MessageInfo entity, long rowId) {
        // Copies the row id returned by the insert into the entity and returns it as the key, so
        // the object matches its stored row afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MessageInfo entity) {
        // A null entity yields a null key rather than a NullPointerException; otherwise the
        // primitive id is boxed.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(MessageInfo entity) {
        // Every call throws UnsupportedOperationException, so callers cannot use this method to
        // test whether an entity has a key.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells the greenDAO base class that these entities can be updated in
        // place.
        return true;
    }
    
}
