/*
 * Checks AttentionFragment inside ClassFragmentTest.Host, reusing that class's static helpers to
 * open the host, wait on asynchronous loads, read rows and trigger pulls. Each test seeds two
 * counsellors on the AppRun server, but only one is ever followed, so any live from the other one
 * appearing means the filter failed. Pages hold ten rows, and pull-up stays offered only while the
 * last page came back full.
 */
package com.renvovel.knarfytrebil.player.live;

import static com.renvovel.knarfytrebil.player.live.ClassFragmentTest.await;
import static com.renvovel.knarfytrebil.player.live.ClassFragmentTest.list;
import static com.renvovel.knarfytrebil.player.live.ClassFragmentTest.mode;
import static com.renvovel.knarfytrebil.player.live.ClassFragmentTest.now;
import static com.renvovel.knarfytrebil.player.live.ClassFragmentTest.open;
import static com.renvovel.knarfytrebil.player.live.ClassFragmentTest.pull;
import static com.renvovel.knarfytrebil.player.live.ClassFragmentTest.row;
import static com.renvovel.knarfytrebil.player.live.ClassFragmentTest.rows;
import static com.renvovel.knarfytrebil.player.live.ClassFragmentTest.started;
import static com.renvovel.knarfytrebil.player.live.ClassFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.renvovel.knarfytrebil.player.AppRun;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.module.LiveInfo;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshBase;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import standin.ClassSeeds;

/** The list of the followed counsellors' lives (live.AttentionFragment), in the same plain host. */
@RunWith(RobolectricTestRunner.class)
public class AttentionFragmentTest {

    private static final String PHONE = "13800000062";
    private AppRun run;
    private ActivityController<ClassFragmentTest.Host> controller;
    /**
     * Server id of the followed counsellor; other is seeded in the same way but is never followed.
     */
    private int followed;
    private int other;

    @Before
    public void setUp() throws Exception {
        ShadowChoreographer.setPaused(true);
        run = new AppRun();
        followed = run.server.seedCounselor("Lin", "calm", 10, true);
        other = run.server.seedCounselor("Wu", "kind", 10, true);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        // FileUtils keeps the token outside this instance, so it is cleared here to stop a
        // logged-in user leaking into the next test.
        FileUtils.setToken("");
        run.close();
    }

    @Test
    public void onlyFollowedCounsellorsLivesArePagedIn() throws Exception {
        FileUtils.setToken(run.server.addUser(PHONE, "pw"));
        ClassSeeds.follow(run.server, PHONE, followed);
        // Eleven lives start 19 days ago down to 9 days ago (now minus 86400 × (20 − i)), so i =
        // 11 is the newest and leads the list.
        for (int i = 1; i <= 11; i++) ClassSeeds.seedLive(run.server, followed, "Lin " + i, "2", now() - 86400 * (20 - i), 600);
        // The unfollowed counsellor's live starts now, later than every followed one, so it would
        // sit at row 0 if it leaked in.
        ClassSeeds.seedLive(run.server, other, "Wu 1", "2", now(), 600);
        controller = open("attention");
        ClassFragmentTest.Host h = controller.get();
        // The first page shows 10 of the 11. Pull-up is enabled because a full page came back.
        assertTrue(await(() -> rows(h) == 10));
        assertEquals("Lin 11", text(row(h, 0), R.id.item_title));
        assertEquals(PullToRefreshBase.Mode.BOTH, mode(h));

        // Pull-up fetches the second page with the one remaining live. That short page turns the
        // mode back to pull-down only.
        pull(h, -1);
        assertTrue(await(() -> rows(h) == 11));
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, mode(h));
    }

    @Test
    public void remindAndPlayGoThroughTheServer() throws Exception {
        FileUtils.setToken(run.server.addUser(PHONE, "pw"));
        ClassSeeds.follow(run.server, PHONE, followed);
        // A live a day ahead with status "1" gets the remind button. Status "0", started ten
        // minutes ago, is on air and gets play. Newest first puts the future live at row 0.
        ClassSeeds.seedLive(run.server, followed, "Tomorrow", "1", now() + 86400, 0);
        ClassSeeds.seedLive(run.server, followed, "On air", "0", now() - 600, 0);
        controller = open("attention");
        ClassFragmentTest.Host h = controller.get();
        assertTrue(await(() -> rows(h) == 2));

        row(h, 0).findViewById(R.id.remind_button).performClick();
        assertTrue(await(() -> "已设置提醒".equals(text(row(h, 0), R.id.remind_button))));
        // The pull-down reload reads the rows fresh from the server, so the label still showing as
        // set proves the server kept the reminder.
        pull(h, 1);
        assertTrue(await(() -> !list(h).isRefreshing()));
        assertEquals("已设置提醒", text(row(h, 0), R.id.remind_button));

        row(h, 1).findViewById(R.id.vedio_play_button).performClick();
        Intent room = started();
        assertEquals(MyPlayActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("On air", ((LiveInfo) room.getSerializableExtra("liveinfo")).getTitle());
    }

    @Test
    public void aGuestFollowsNoOneAndSeesTheEmptyList() throws Exception {
        // With no token the user follows nobody. Even a live on air from the counsellor leaves the
        // list empty, shows the empty view and keeps pull-up off.
        ClassSeeds.seedLive(run.server, followed, "On air", "0", now() - 600, 0);
        controller = open("attention");
        ClassFragmentTest.Host h = controller.get();
        View empty = h.list.getView().findViewById(R.id.ll_no_data);
        assertTrue(await(() -> empty.getVisibility() == View.VISIBLE));
        assertEquals(0, rows(h));
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, mode(h));
    }
}
