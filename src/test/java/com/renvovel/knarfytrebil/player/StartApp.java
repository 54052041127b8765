/*
 * Seeds the test server with a class tag, two counselors, a class and a lesson, and saves the
 * settings a returning parent would have. It then builds SplashActivity and follows up to five
 * activity starts, building each started screen from its own intent. After letting the last screen
 * settle for 40 looper turns, it collects the visible texts from the view tree and draws the root
 * view into a bitmap, which it writes out as a PNG. The AppRun is created first, so the server
 * address is set before any screen reads it, and it is closed at the end.
 */
package com.renvovel.knarfytrebil.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.login.SplashActivity;
import com.renvovel.knarfytrebil.player.util.FileUtils;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (README): runs the launcher screen under Robolectric against the server stand-in, as a
 * returning user who has agreed to the privacy notice, granted the permissions and seen the
 * first-run hints, follows the
 * screens the app itself opens, then prints the screen it reaches with its visible texts and saves
 * it as target/start.png. It asserts nothing, and the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRun run = new AppRun();
        // The ids the seed calls return link the rows: the class uses the tag and the first
        // counselor, and the lesson uses the elective seeded inline.
        int tag = run.server.seedClassTag("情绪管理");
        int teacher = run.server.seedCounselor("林老师", "擅长亲子沟通与情绪疏导", 3, true, "亲子关系", "考试焦虑");
        run.server.seedCounselor("陈老师", "青少年心理成长", 2, true, "学习压力");
        run.server.seedClass(tag, teacher, "如何陪伴孩子度过考试季", "直播课堂", 1, "K7Q2");
        run.server.seedLesson("认识情绪", "1", "学院", "情绪是信号，不是敌人。", run.server.seedElective("心理学入门"), false);
        FileUtils.setShareBoolean("PRIVACY_NOTICE", true);
        FileUtils.setRoleChoose("1");
        FileUtils.setShareInt("isFirstInstall", 1);
        String token = run.server.addUser("13800000000", "e14fcd72fc01736928c70c08a0328de5");
        FileUtils.setToken(token);
        // A parent (role 1), as the role screen and login leave the user on the server.
        AppRun.call("/client2/v1/usercenter/set-user?type=role_choose&content=1&access-token=" + token);
        // Granted before the launcher is built, so no permission prompt stops the chain of
        // screens.
        AppRun.grantStartPermissions();
        // Some screens animate for ever: frames run only as the clock is moved on below.
        ShadowChoreographer.setPaused(true);

        // setup runs create, start and resume, so the screen sends its first requests and any
        // start it makes now.
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At most five hops, so a loop of screens cannot run for ever. The chain stops early once
        // await finds no new start.
        for (int hop = 0; hop < 5; hop++) {
            Intent next = AppRun.nextStarted();
            if (next == null) break;
            // finish marks the old screen as done; run.close takes down whatever of it is still
            // recorded as open.
            screen.finish();
            // The started intent is passed in, so the new screen sees the extras the app put on
            // it.
            screen = Robolectric.buildActivity(classOf(next), next).setup().get();
        }
        // 40 turns of 50 ms move the clock 2 s, with real sleeps so that network answers can
        // arrive before the screen is captured.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }

        // The decor view is the root of the activity's window, so the capture covers that whole
        // window and not only the activity's own layout.
        View root = screen.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("START reached " + screen.getClass().getName());
        System.out.println("START texts:" + texts);
        // The size comes from the last layout pass; createBitmap throws if either dimension is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("START screen saved to target/start.png");
        run.close();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
        // Expects an explicit component on the intent and loads the class by its name.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void collectTexts(View v, StringBuilder out) {
        // An invisible or gone view is skipped together with its whole subtree, so hidden texts
        // never reach the output.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, and each text kept goes on its own indented line.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("\n  ").append(((TextView) v).getText());
        }
        // Depth-first, visiting children in index order.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), out);
        }
    }
}
