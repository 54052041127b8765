/*
 * Drives MyPlayActivity under Robolectric against the in-process server that AppRun holds, with a
 * token stored through FileUtils before any room is built. Every test opens the room through
 * open(), which parses user, live and detail objects with Gson and packs them into the starting
 * intent. Each test then acts through view clicks, broadcasts, the player's error listener or the
 * chat's onEvent, and reads back view state, toasts, finishing and the next started activity.
 * Gifts seeded on the server show up in the room asynchronously, so tests poll with AppRun.await
 * before they touch the gift list.
 */
package com.renvovel.knarfytrebil.player.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pili.pldroid.player.PLMediaPlayer;
import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.module.LiveDetailInfo;
import com.renvovel.knarfytrebil.player.module.LiveInfo;
import com.renvovel.knarfytrebil.player.module.UserInfo;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import standin.ClassSeeds;

/**
 * The live room. Its chat runs through JMessage, whose stand-in never signs in: the room then
 * keeps playing and showing gifts, and every send is refused with "发送失败".
 */
@RunWith(RobolectricTestRunner.class)
public class MyPlayActivityTest {

    /**
     * Built anew in setUp and closed in tearDown; its server field is where the tests seed users
     * and gifts and where they count the tips given to a live.
     */
    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        // addUser returns the user's token, and that token is stored before any room is built, so
        // every room in this class starts logged in.
        FileUtils.setToken(run.server.addUser("13800000051", "pw"));
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including failed ones, so no test inherits another's AppRun.
        run.close();
    }

    /** The room for live "77", as the live lists open it from the server's answers. */
    private MyPlayActivity open() {
        // Gson's fromJson(String) parses leniently, which is why the single-quoted JSON with
        // unquoted keys below is accepted.
        Gson gson = new Gson();
        Intent intent = new Intent()
                .putExtra("userinfo", gson.fromJson("{username:'u51',password:'p51'}", UserInfo.class))
                .putExtra("liveinfo", gson.fromJson("{live_id:'77',title:'Calm evening',nickname:'Lin',avatar:''}", LiveInfo.class))
                .putExtra("liveDetailInfo", gson.fromJson("{live_id:'77',group_id:'9001',rtmp:'rtmp://live.example/77',"
                        + "share:'https://live.example/s/77',giftTotal:'3'}", LiveDetailInfo.class));
        // setup() drives the activity through create, start and resume and makes it visible, so
        // the returned room has its views inflated and its click listeners attached.
        return Robolectric.buildActivity(MyPlayActivity.class, intent).setup().get();
    }

    @Test
    public void theRoomShowsItsHostAndGiftsButTheUnsignedChatRefusesToSend() throws Exception {
        // Both gifts must be on the server before open(), because the room loads its gift list
        // after it starts; the asserts below expect them back in seeding order, Flower first and
        // Cake second.
        ClassSeeds.seedGift(run.server, "Flower", "gifts/flower");
        ClassSeeds.seedGift(run.server, "Cake", "gifts/cake");
        MyPlayActivity room = open();
        assertEquals("Lin", ((TextView) room.findViewById(R.id.anchor_name)).getText().toString());
        LinearLayout gifts = room.findViewById(R.id.gift_list);
        // The gift list fills asynchronously, so await polls until both rows exist; reading a
        // child before that would fail on a null row.
        assertTrue(AppRun.await(() -> gifts.getChildCount() == 2));
        assertEquals("Flower", ((TextView) gifts.getChildAt(0).findViewById(R.id.gift_text)).getText().toString());
        assertEquals("Cake", ((TextView) gifts.getChildAt(1).findViewById(R.id.gift_text)).getText().toString());
        // Not signed in to the chat: no member count.
        assertEquals("", ((TextView) room.findViewById(R.id.audience_num)).getText().toString());

        // The chat bar opens; a message is refused and the sign-in is tried again.
        View bar = room.findViewById(R.id.ll_bottom);
        // The input button must show the bottom bar before the edit text and the send button are
        // used.
        room.findViewById(R.id.input_button).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        ((EditText) room.findViewById(R.id.send_edit)).setText("Hello");
        room.findViewById(R.id.send_button).performClick();
        // The send is refused because the chat never signed in, and the refusal appears as a
        // toast.
        assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
        // On refusal the message is not added to the chat list.
        assertEquals(0, ((ListView) room.findViewById(R.id.listView)).getAdapter().getCount());
        // The typed text is also kept in the field, not cleared, when the send fails.
        assertEquals("Hello", ((EditText) room.findViewById(R.id.send_edit)).getText().toString());

        // A chosen gift is refused as well, and nothing is given.
        room.findViewById(R.id.send_gift).performClick();
        View panel = room.findViewById(R.id.gift_conrainer);
        // The gift button opens the panel; a gift tap is only checked while the panel is visible.
        assertEquals(View.VISIBLE, panel.getVisibility());
        gifts.getChildAt(1).performClick();
        // Child 3 of a gift row is the view that turns VISIBLE when that gift is chosen; these
        // tests read the selection through that index, so reordering a row's children breaks them.
        assertEquals(View.VISIBLE, ((ViewGroup) gifts.getChildAt(1)).getChildAt(3).getVisibility());
        // Clears the toast left by the chat send, so the next assert can only see a toast raised
        // by the confirm tap.
        ShadowToast.reset();
        room.findViewById(R.id.gift_confirm).performClick();
        assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
        // Zero tips for live 77 on the server shows the refusal happened before any gift was
        // given.
        assertEquals(0, ClassSeeds.tipsGiven(run.server, "77"));
    }

    @Test
    public void giftSelectionTogglesAndAnEmptyConfirmClosesThePanel() throws Exception {
        ClassSeeds.seedGift(run.server, "Flower", "gifts/flower");
        ClassSeeds.seedGift(run.server, "Cake", "gifts/cake");
        MyPlayActivity room = open();
        LinearLayout gifts = room.findViewById(R.id.gift_list);
        assertTrue(AppRun.await(() -> gifts.getChildCount() == 2));
        room.findViewById(R.id.send_gift).performClick();

        // Tapping gift 0 and then gift 1 leaves only gift 1 marked: choosing a gift clears the
        // mark on the one chosen before.
        gifts.getChildAt(0).performClick();
        gifts.getChildAt(1).performClick();
        assertEquals(View.GONE, ((ViewGroup) gifts.getChildAt(0)).getChildAt(3).getVisibility());
        assertEquals(View.VISIBLE, ((ViewGroup) gifts.getChildAt(1)).getChildAt(3).getVisibility());
        // A second tap on the chosen gift clears it; confirming then only closes the panel.
        gifts.getChildAt(1).performClick();
        assertEquals(View.GONE, ((ViewGroup) gifts.getChildAt(1)).getChildAt(3).getVisibility());
        ShadowToast.reset();
        // With no gift chosen, confirm only hides the panel; assertNull holds only because the
        // toasts were reset just before.
        room.findViewById(R.id.gift_confirm).performClick();
        assertEquals(View.GONE, room.findViewById(R.id.gift_conrainer).getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Clearing the screen hides the chat, and brings it back.
        View chat = room.findViewById(R.id.listView);
        // The clear button toggles the chat list: the first tap sets it GONE and the second sets
        // it VISIBLE again.
        room.findViewById(R.id.screen_clear_button).performClick();
        assertEquals(View.GONE, chat.getVisibility());
        room.findViewById(R.id.screen_clear_button).performClick();
        assertEquals(View.VISIBLE, chat.getVisibility());
    }

    @Test
    public void theEndOfThisLiveLeadsToTheEndScreen() throws Exception {
        MyPlayActivity room = open();
        ((TextView) room.findViewById(R.id.audience_num)).setText("120人");
        // An end broadcast for another live, 78, must be ignored, so the room stays open.
        room.sendBroadcast(new Intent("com.renvovel.consult.endlive").putExtra("live_id", "78"));
        // Idling the main looper delivers the broadcast to the room's receiver before the check
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(room.isFinishing());

        // The matching id 77, the live_id passed in open(), finishes the room and starts
        // EndLiveActivity carrying the count as audienceNum.
        room.sendBroadcast(new Intent("com.renvovel.consult.endlive").putExtra("live_id", "77"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(room.isFinishing());
        Intent end = shadowOf(room).getNextStartedActivity();
        assertEquals(EndLiveActivity.class.getName(), end.getComponent().getClassName());

        // The end screen drops the count's last character (the "人").
        EndLiveActivity endScreen = Robolectric.buildActivity(EndLiveActivity.class,
                new Intent().putExtra("audienceNum", end.getCharSequenceExtra("audienceNum").toString())).setup().get();
        // Worked example: the room passes 120人, the end screen drops the final character and shows
        // 120.
        assertEquals("120", ((TextView) endScreen.findViewById(R.id.audienceNum)).getText().toString());
        // The return button only finishes the end screen.
        endScreen.findViewById(R.id.returnHomePage).performClick();
        assertTrue(endScreen.isFinishing());
    }

    @Test
    public void networkErrorsReconnectAndOthersCloseTheRoom() throws Exception {
        MyPlayActivity room = open();
        // The listener sits in the private field mOnErrorListener and is read by reflection, so
        // renaming that field breaks this test; onError is then called directly with a null
        // player.
        Field f = MyPlayActivity.class.getDeclaredField("mOnErrorListener");
        f.setAccessible(true);
        PLMediaPlayer.OnErrorListener errors = (PLMediaPlayer.OnErrorListener) f.get(room);

        for (int code : new int[]{PLMediaPlayer.ERROR_CODE_IO_ERROR, PLMediaPlayer.ERROR_CODE_STREAM_DISCONNECTED,
                PLMediaPlayer.ERROR_CODE_PREPARE_TIMEOUT}) {
            // Each of these three codes is reported handled (true), leaves message 0x01 pending on
            // mHandler and keeps the room open.
            assertTrue(errors.onError(null, code));
            // mHandler is read directly from the test, so the field must stay visible to this
            // package.
            assertTrue(room.mHandler.hasMessages(0x01));
            assertFalse(room.isFinishing());
        }
        // Any other code, here 404, is also reported handled but finishes the room.
        assertTrue(errors.onError(null, PLMediaPlayer.ERROR_CODE_404_NOT_FOUND));
        assertTrue(room.isFinishing());
    }

    @Test
    public void someoneJoiningBeforeTheChatSignsInLeavesTheRoomOpen() throws Exception {
        // The join notice names group 9001, the same group_id that open() put in the live detail.
        MyPlayActivity room = open();
        // The chat has not signed in (the stand-in never does) when the join notice arrives.
        room.onEvent(new MessageEvent(new Message(ContentType.eventNotification,
                new EventNotificationContent(EventNotificationContent.EventNotificationType.group_member_added, Arrays.asList("u52")),
                new GroupInfo(9001), ConversationType.group)));
        // Idling runs any work the event posted to the main thread before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The member count stays empty and the room stays open: a join notice that arrives before
        // the chat has signed in must change neither.
        assertEquals("", ((TextView) room.findViewById(R.id.audience_num)).getText().toString());
        assertFalse(room.isFinishing());
    }
}
