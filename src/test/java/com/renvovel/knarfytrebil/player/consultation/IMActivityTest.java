package com.renvovel.knarfytrebil.player.consultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Text chat with a counsellor over the socket: history, sending, receiving and read marks. */
@RunWith(RobolectricTestRunner.class)
public class IMActivityTest {

    private static final String PHONE = "13800000001";
    private AppRun run;
    private String token;
    private ServiceController<MessageService> messages;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        token = run.server.addUser(PHONE, "pw123456");
        FileUtils.setToken(token);
        Application app = RuntimeEnvironment.getApplication();
        messages = Robolectric.buildService(MessageService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MessageService.class),
                new ComponentName(app, MessageService.class), messages.get().onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        messages.destroy();
        run.close();
    }

    /** The user's newest conversation, as the message list reads it. */
    private JsonObject conversation() throws Exception {
        String url = System.getProperty("player.server") + "/misc/conversation/list?access-token=" + token;
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return JsonParser.parseString(r.body().string()).getAsJsonObject().getAsJsonObject("data")
                    .getAsJsonArray("list").get(0).getAsJsonObject();
        }
    }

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
        assertTrue(Waits.await(() -> {
            if (db.getMaxMessageId(conversationId) > 0) return true;
            run.server.seedMessage(lin, PHONE, "Hello");
            return false;
        }));
        ConversationInfo c = new Gson().fromJson(conversation(), ConversationInfo.class);
        ConsultationInfo other = c.getMembers().get(1);
        IMActivityInfo chat = new IMActivityInfo();
        chat.setAvatar(other.getAvatar());
        chat.setName(other.getName());
        chat.setIsOnline(other.getIsOnline());
        chat.setConversationId(c.getConversationId());
        chat.setSeqId(c.getSeqId());
        chat.setUserId(c.getSelfUserId());
        IMActivity screen = Robolectric.buildActivity(IMActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IMActivity.class).putExtra("iMActivityInfo", chat)).setup().get();
        ListView list = screen.findViewById(R.id.list);

        // The message that came in earlier, kept on the device.
        assertTrue(Waits.await(() -> shows(list, "Hello", -1)));

        // Blank text is refused; real text goes out and is acknowledged (status 0).
        EditText input = screen.findViewById(R.id.edit_message);
        input.setText("   ");
        screen.findViewById(R.id.btn_send).performClick();
        assertEquals("不能发送空格", ShadowToast.getTextOfLatestToast());
        input.setText("How are you?");
        screen.findViewById(R.id.btn_send).performClick();
        assertTrue(Waits.await(() -> shows(list, "How are you?", 0)));
        assertEquals("How are you?", conversation().getAsJsonObject("lastMessage").get("content").getAsString());

        // A new message from the counsellor shows at once and is marked read on the server.
        run.server.seedMessage(lin, PHONE, "Take a breath");
        assertTrue(Waits.await(() -> shows(list, "Take a breath", -1)));
        assertTrue(Waits.await(() -> {
            try {
                return conversation().get("unReadCount").getAsInt() == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
    }
}
