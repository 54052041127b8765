/*
 * Exercises DBManager's message table: inserts that skip duplicates and number rows across
 * instances, paging a conversation back ten rows at a time in ascending order, the max and min
 * helpers with their empty-conversation values, and per-conversation unread counts that markRead
 * clears. Rows are built with msg, and results are compared by message id through ids.
 */
package com.renvovel.knarfytrebil.player.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvovel.knarfytrebil.player.module.UnreadInfo;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.websocket.module.MessageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chat message store: conversations read back in order, unread counts, read marks. */
@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    /**
     * A new manager for each test method, on the Robolectric application.
     */
    private final DBManager db = new DBManager(RuntimeEnvironment.getApplication());

    /**
     * Sets every column the queries filter on; content "m" plus the id lets a test check that a
     * row's body came back.
     */
    private static MessageInfo msg(long conversationId, long userId, long messageId, long seqId, int status, long createAt) {
        MessageInfo m = new MessageInfo();
        m.setConversationId(conversationId);
        m.setUserId(userId);
        m.setMessageId(messageId);
        m.setSeqId(seqId);
        m.setStatus(status);
        m.setCreateAt(createAt);
        m.setMessageType(1);
        m.setContent("m" + messageId);
        return m;
    }

    private static List<Long> ids(List<MessageInfo> list) {
        List<Long> out = new ArrayList<>();
        for (MessageInfo m : list) {
            out.add(m.getMessageId());
        }
        return out;
    }

    @Test
    public void conversationsReadBackTenAtATimeOldestFirst() {
        // Stored out of order, with another conversation between.
        for (long id : new long[]{5, 12, 1, 9, 3, 11, 7, 2, 10, 4, 8, 6}) {
            // Even ids belong to user 20 and odd ids to user 30; conversation 8 reuses the same
            // seqIds with messages 101 to 112, so every query must filter by conversation.
            db.insertMessageInfo(msg(7, id % 2 == 0 ? 20 : 30, id, id, 1, 100 + id));
            db.insertMessageInfo(msg(8, 30, 100 + id, id, 1, 100 + id));
        }
        // IMActivity opens on the newest page, then pages back below its first message.
        List<MessageInfo> page = db.queryMessageInfoList(7, db.getMaxMessageId(7));
        assertEquals(Arrays.asList(3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L, 12L), ids(page));
        assertEquals("m3", page.get(0).getContent());
        // The first id minus one, 2, leaves only 1 and 2, a short final page.
        assertEquals(Arrays.asList(1L, 2L), ids(db.queryMessageInfoList(7, page.get(0).getMessageId() - 1)));

        assertEquals(12L, db.getMaxMessageId(7));
        // An empty conversation gives -1 for the max and 0 for the min.
        assertEquals(-1L, db.getMaxMessageId(99));
        assertEquals(1L, db.getMinMessageId(7));
        assertEquals(0L, db.getMinMessageId(99));
        // The next own sequence id counts only the user's rows (and system rows, user 0).
        assertEquals(12L, db.getMaxSeqId(7, 20));
        assertEquals(11L, db.getMaxSeqId(7, 30));
        assertEquals(-1L, db.getMaxSeqId(7, 40));
        // A user-0 row counts for every user, so user 40 now gets 15; its message id 0 leaves the
        // minimum at 1.
        db.insertMessageInfo(msg(7, 0, 0, 15, 1, 100));
        assertEquals(15L, db.getMaxSeqId(7, 40));
        assertEquals(1L, db.getMinMessageId(7));
    }

    @Test
    public void unreadCountsPerConversationAndMarkReadClearsOnlyThatOne() {
        db.insertMessageInfo(msg(7, 30, 1, 1, 0, 100));
        db.insertMessageInfo(msg(7, 30, 2, 2, 0, 300));
        db.insertMessageInfo(msg(7, 30, 3, 3, 0, 200));
        db.insertMessageInfo(msg(7, 20, 4, 4, 1, 400));
        db.insertMessageInfo(msg(8, 30, 5, 1, 0, 50));

        // Only status-0 rows count, so message 4 is left out. lastTime is the greatest createAt,
        // 300, not the last one inserted, 200.
        HashMap<Long, UnreadInfo> unread = db.getCountUnreadMsg();
        assertEquals(2, unread.size());
        assertEquals(3, unread.get(7L).getNum());
        assertEquals(300L, unread.get(7L).getLastTime());
        assertEquals(1, unread.get(8L).getNum());
        // isRead is true for a row still at status 0 and false for one stored with status 1 or
        // cleared by markRead.
        assertTrue(db.isRead(2));
        assertFalse(db.isRead(4));

        // The ids to report as read, newest first; a second call has nothing left.
        assertEquals(Arrays.asList(3L, 2L, 1L), db.markRead(7));
        assertEquals(Arrays.asList(), db.markRead(7));
        unread = db.getCountUnreadMsg();
        assertNull(unread.get(7L));
        assertEquals(1, unread.get(8L).getNum());
        assertFalse(db.isRead(2));
        assertTrue(db.isRead(5));
    }

    @Test
    public void rowIdsCountOnAndTheSameMessageIsStoredOnce() {
        MessageInfo first = msg(7, 30, 1, 1, 0, 0);
        db.insertMessageInfo(first);
        // Row ids start at 0 and are written back into the inserted object.
        assertEquals(0L, first.getId());
        assertTrue("createAt 0 takes the current time", first.getCreateAt() > 1_500_000_000L);
        // A second manager (as IMActivity and the service each hold one) goes on numbering.
        DBManager other = new DBManager(RuntimeEnvironment.getApplication());
        MessageInfo second = msg(7, 30, 2, 2, 0, 100);
        other.insertMessageInfo(second);
        // The counter lives in shared preferences under message_id, so the second manager goes on
        // at 1 and the stored next value is 2.
        assertEquals(1L, second.getId());
        assertEquals(2L, FileUtils.getShareLong("message_id"));

        // The same message pushed again (same conversation, seqId, messageId) is not doubled.
        db.insertMessageInfo(msg(7, 30, 2, 2, 0, 100));
        // Only messages 1 and 2 come back, so the repeated insert added no row.
        assertEquals(Arrays.asList(1L, 2L), ids(db.queryMessageInfoList(7, 10)));

        // The send ack finds the local row by conversation and seqId and rewrites it.
        MessageInfo row = db.queryMessageBySNSId(7, 2);
        // The row is found by conversation and seqId, then rewritten in place by
        // updateMessageInfo, so the max id becomes 40.
        row.setMessageId(40);
        row.setSendStatus(0);
        db.updateMessageInfo(row);
        assertEquals(40L, db.getMaxMessageId(7));
        // An unknown seqId gives null.
        assertNull(db.queryMessageBySNSId(7, 9));

        // With the table emptied, the max falls back to -1.
        db.deleteAll();
        assertEquals(-1L, db.getMaxMessageId(7));
    }
}
