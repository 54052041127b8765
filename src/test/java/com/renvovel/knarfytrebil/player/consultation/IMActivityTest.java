/*
 * Drives the chat screen against the test server that AppRun holds, with a real MessageService
 * created by Robolectric and handed to every bindService call for it. Each test seeds a counsellor
 * and messages on the server, waits until the service has stored them through DBManager, then
 * opens IMActivity with an IMActivityInfo built the way the message list builds it. The helpers
 * shows and sentImages scan the MessageInfo rows of the list adapter. Waits.await polls them,
 * because sending, receiving and uploading finish on other threads.
 */
package com.renvovel.knarfytrebil.player.consultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.module.newapi.ConsultationInfo;
import com.renvovel.knarfytrebil.player.module.newapi.ConversationInfo;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.websocket.DBManager;
import com.renvovel.knarfytrebil.player.websocket.IMActivityInfo;
import com.renvovel.knarfytrebil.player.websocket.MessageService;
import com.renvovel.knarfytrebil.player.websocket.module.MessageInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

/** Text chat with a counsellor over the socket: history, sending, receiving and read marks. */
@RunWith(RobolectricTestRunner.class)
public class IMActivityTest {

    /**
     * The account phone is used for sign-up and as the addressee of every seeded message, so the
     * server files them under this user.
     */
    private static final String PHONE = "13800000001";
    private AppRun run;
    private String token;
    /**
     * Created in setUp and destroyed in tearDown; its onBind binder is what the chat screen gets
     * back when it binds.
     */
    private ServiceController<MessageService> messages;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // The sign-up token is stored through FileUtils, so both the screens and conversation()
        // call the server as this user.
        token = run.server.addUser(PHONE, "pw123456");
        FileUtils.setToken(token);
        Application app = RuntimeEnvironment.getApplication();
        messages = Robolectric.buildService(MessageService.class).create();
        // Without this registration Robolectric's bindService would not connect the activity to
        // the created service, and nothing would be sent or received.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MessageService.class),
                new ComponentName(app, MessageService.class), messages.get().onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        // The service is destroyed before the server it talks to is closed.
        messages.destroy();
        run.close();
    }

    /** The user's newest conversation, as the message list reads it. */
    private JsonObject conversation() throws Exception {
        // Index 0 is taken as the newest entry; each test here talks to a single counsellor.
        return AppRun.call("/misc/conversation/list?access-token=" + token).getAsJsonObject("data")
                .getAsJsonArray("list").get(0).getAsJsonObject();
    }

    /** Opens the chat of the user's newest conversation, as the message list does. */
    private IMActivity openChat() throws Exception {
        ConversationInfo c = new Gson().fromJson(conversation(), ConversationInfo.class);
        // Member 1 is taken as the counsellor and getSelfUserId as this user; the screen shows the
        // other side's avatar, name and online state.
        ConsultationInfo other = c.getMembers().get(1);
        IMActivityInfo chat = new IMActivityInfo();
        chat.setAvatar(other.getAvatar());
        chat.setName(other.getName());
        chat.setIsOnline(other.getIsOnline());
        chat.setConversationId(c.getConversationId());
        chat.setSeqId(c.getSeqId());
        chat.setUserId(c.getSelfUserId());
        // setup runs create, start and resume, so the chat has already bound to the service and
        // begun loading when it is returned.
        IMActivity screen = Robolectric.buildActivity(IMActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IMActivity.class).putExtra("iMActivityInfo", chat)).setup().get();
        return screen;
    }

    /**
     * A negative sendStatus matches any status, and 0 is the acknowledged state the sending checks
     * wait for. For example, shows(list, "Hello", -1) is true as soon as any row's content is
     * Hello, whatever its status.
     */
    private static boolean shows(ListView list, String content, int sendStatus) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            MessageInfo m = (MessageInfo) a.getItem(i);
            if (content.equals(m.getContent()) && (sendStatus < 0 || m.getSendStatus() == sendStatus)) return true;
        }
        return false;
    }

    @Test
    public void pullsHistorySendsAndReceivesAndMarksRead() throws Exception {
        int lin = run.server.seedCounselor("Lin", "Listens well", 3, true);
        // A message arrives while the app runs (its socket open): the service keeps it on the device.
        long conversationId = run.server.seedMessage(lin, PHONE, "Hello");
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        // Each poll that finds nothing stored for the conversation seeds another Hello, until
        // DBManager reports a message id above 0. Extra copies do no harm, because the checks
        // below only look for one.
        assertTrue(Waits.await(() -> {
            if (db.getMaxMessageId(conversationId) > 0) return true;
            run.server.seedMessage(lin, PHONE, "Hello");
            return false;
        }));
        IMActivity screen = openChat();
        ListView list = screen.findViewById(R.id.list);

        // The message that came in earlier, kept on the device.
        assertTrue(Waits.await(() -> shows(list, "Hello", -1)));

        // Blank text is refused; real text goes out and is acknowledged (status 0).
        EditText input = screen.findViewById(R.id.edit_message);
        // Three spaces alone count as blank, and the send is refused with the toast checked below.
        input.setText("   ");
        screen.findViewById(R.id.btn_send).performClick();
        assertEquals("不能发送空格", ShadowToast.getTextOfLatestToast());
        input.setText("How are you?");
        screen.findViewById(R.id.btn_send).performClick();
        // Status 0 needs the server's acknowledgement, so it is polled; the server's conversation
        // list must then carry the text as its lastMessage.
        assertTrue(Waits.await(() -> shows(list, "How are you?", 0)));
        assertEquals("How are you?", conversation().getAsJsonObject("lastMessage").get("content").getAsString());

        // A new message from the counsellor shows at once and is marked read on the server.
        run.server.seedMessage(lin, PHONE, "Take a breath");
        // Pushed while the chat is open, so it must reach the list through the service without the
        // screen being reopened.
        assertTrue(Waits.await(() -> shows(list, "Take a breath", -1)));
        // The unread count is polled separately from the row, because the screen's read mark can
        // reach the server after the message shows.
        assertTrue(Waits.await(() -> {
            try {
                return conversation().get("unReadCount").getAsInt() == 0;
            } catch (Exception e) {
                // The await predicate cannot throw checked exceptions, so a failure of
                // conversation() is rethrown as a failed assertion.
                throw new AssertionError(e);
            }
        }));
    }

    /**
     * Counts rows of message type 2 whose send status is 0, meaning acknowledged images. The count
     * must match exactly, so sentImages(list, 2) stays false while the second image is still
     * pending.
     */
    private static boolean sentImages(ListView list, int count) {
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MessageInfo m = (MessageInfo) list.getAdapter().getItem(i);
            if (m.getMessageType() == 2 && m.getSendStatus() == 0) n++;
        }
        return n == count;
    }

    @Test
    public void drawingsAndAlbumPhotosGoOutAsImagesThatOpenLarge() throws Exception {
        int lin = run.server.seedCounselor("Lin", "Listens well", 3, true);
        run.server.seedMessage(lin, PHONE, "Hello");
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the chat opens, so the image flow is not stopped by a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IMActivity screen = openChat();
        ListView list = screen.findViewById(R.id.list);
        GridView tools = screen.findViewById(R.id.gv_select);

        // The drawing board from the tools: an empty board is refused, a drawing comes back.
        tools.getAdapter().getView(3, null, tools).findViewById(R.id.iv_fuction).performClick();
        // The click starts the board for a result, and the returned request is reused below to
        // deliver the board's result to the chat.
        ShadowActivity.IntentForResult draw = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DrawingBoardActivity.class.getName(), draw.intent.getComponent().getClassName());
        DrawingBoardActivity board = Robolectric.buildActivity(DrawingBoardActivity.class, draw.intent).setup().get();
        board.findViewById(R.id.tv_finish).performClick();
        assertEquals(board.getString(R.string.drawing_board_empty), ShadowToast.getTextOfLatestToast());
        // The drawing view is the first child of board_container. Down, move and up events draw
        // one stroke from (10,10) to (60,80), so the board is no longer empty.
        View canvas = ((ViewGroup) board.findViewById(R.id.board_container)).getChildAt(0);
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 80, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 80, 0));
        board.findViewById(R.id.tv_finish).performClick();
        assertTrue(board.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(board).getResultCode());
        // Robolectric does not pass results between activities by itself, so the board's result
        // intent is handed to the chat under the original request.
        shadowOf(screen).receiveResult(draw.intent, Activity.RESULT_OK, shadowOf(board).getResultIntent());
        // Compressed, uploaded and sent: acknowledged as an image message.
        assertTrue(Waits.await(() -> sentImages(list, 1)));

        // A photo from the album goes the same way.
        tools.getAdapter().getView(0, null, tools).findViewById(R.id.iv_fuction).performClick();
        ShadowActivity.IntentForResult album = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PhotoAlbumActivity.class.getName(), album.intent.getComponent().getClassName());
        // A real 40 by 30 JPEG is written to the cache directory, so the screen has a decodable
        // file to compress and upload.
        File photo = new File(app.getCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The album answers with a selectedImage list of file paths; here it holds one path.
        shadowOf(screen).receiveResult(album.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("selectedImage", new ArrayList<>(Collections.singletonList(photo.getPath()))));
        assertTrue(Waits.await(() -> sentImages(list, 2)));

        // Tapping an image opens it large.
        int last = list.getAdapter().getCount() - 1;
        // The last row is the album photo that was just acknowledged, and its content must arrive
        // unchanged as the image extra of the enlarge screen.
        list.getAdapter().getView(last, null, list).findViewById(R.id.iv_image).performClick();
        Intent large = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(EnlargeImageActivity.class.getName(), large.getComponent().getClassName());
        assertEquals(((MessageInfo) list.getAdapter().getItem(last)).getContent(), large.getStringExtra("image"));
    }

    /**
     * A message from the counsellor, sent once the socket is signed in (its unread pull answered),
     * and kept on the device.
     */
    private long receivedHello(int lin, DBManager db) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The MESSAGE_REFRESH broadcast is taken as the sign that the service's socket is signed
        // in, so the Hello seeded after it is not missed.
        assertTrue(Waits.await(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.renvovel.consult.MESSAGE_REFRESH".equals(i.getAction()))));
        long conversationId = run.server.seedMessage(lin, PHONE, "Hello");
        assertTrue(Waits.await(() -> db.getMaxMessageId(conversationId) > 0));
        return conversationId;
    }

    @Test
    public void pullingDownWithNothingStoredShowsTheServersHistory() throws Exception {
        int lin = run.server.seedCounselor("Lin", "Listens well", 3, true);
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        receivedHello(lin, db);
        // Nothing kept on this device any more (a fresh install).
        db.deleteAll();
        IMActivity screen = openChat();
        ListView list = screen.findViewById(R.id.list);

        // Pulled down, as the user does: the earlier message comes from the server.
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(screen.findViewById(R.id.swipe_refresh))).onRefresh();
        assertTrue(Waits.await(() -> shows(list, "Hello", -1)));
    }

    @Test
    public void aCounsellorsMessageOfAnotherKindShowsAsAnEmptyRow() throws Exception {
        int lin = run.server.seedCounselor("Lin", "Listens well", 3, true);
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        long conversationId = receivedHello(lin, db);
        // A later message of a kind this app has no view for (not text, image or heart prompt), kept as
        // the service keeps what arrives.
        MessageInfo other = new MessageInfo();
        other.setConversationId(conversationId);
        // The sender is the counsellor's user id (member 1 of the conversation), so the row counts
        // as the counsellor's message.
        other.setUserId(new Gson().fromJson(conversation(), ConversationInfo.class).getMembers().get(1).getUserId());
        // One above the stored maximum, so the new row never reuses Hello's id.
        other.setMessageId(db.getMaxMessageId(conversationId) + 1);
        // The adapter has no view for type 3; the content only serves as a marker to find the row.
        other.setMessageType(3);
        other.setContent("voice.amr");
        db.insertMessageInfo(other);

        IMActivity screen = openChat();
        ListView list = screen.findViewById(R.id.list);
        assertTrue(Waits.await(() -> shows(list, "voice.amr", -1)));
        // The row is found by type rather than by position, because Hello is in the list too; the
        // await above proves a type 3 row exists, so the loop ends.
        int row = 0;
        while (((MessageInfo) list.getAdapter().getItem(row)).getMessageType() != 3) row++;
        // For a type it cannot show, the adapter hides ll_root, so the row takes no visible space.
        assertEquals(View.GONE, list.getAdapter().getView(row, null, list).findViewById(R.id.ll_root).getVisibility());
    }
}
