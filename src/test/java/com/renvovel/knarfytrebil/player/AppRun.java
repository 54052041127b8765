package com.renvovel.knarfytrebil.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvovel.knarfytrebil.player.util.HttpUtil;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/** Test support: the server stand-in behind the app's server setting, and waiting for answers. */
public final class AppRun {

    public final StandInServer server = new StandInServer();

    public AppRun() throws Exception {
        System.setProperty("player.server", server.start());
    }

    /**
     * Stops the server, then lets the app's requests still under way fail and their callbacks run
     * in this test rather than in the next one's set-up.
     */
    public void close() throws Exception {
        server.shutdown();
        java.lang.reflect.Field client = HttpUtil.class.getDeclaredField("client");
        client.setAccessible(true);
        okhttp3.Dispatcher calls = ((OkHttpClient) client.get(null)).dispatcher();
        await(() -> calls.runningCallsCount() == 0);
        System.clearProperty("player.server");
    }

    /** The server's answer to a GET of path (with its query), as a screen or another device calls it. */
    public static JsonObject call(String path) throws IOException {
        try (Response r = new OkHttpClient().newCall(new Request.Builder()
                .url(System.getProperty("player.server") + path).build()).execute()) {
            assertEquals(200, r.code());
            return JsonParser.parseString(r.body().string()).getAsJsonObject();
        }
    }

    /** The permissions SplashActivity asks for, granted as a user would. */
    public static void grantStartPermissions() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Runs the main looper until the condition holds (answers arrive from OkHttp's threads). The
     * clock moves 20 ms a turn: with frames paused, a pending layout pass holds answers back
     * until it does.
     */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** The next activity the app started, waiting for it. */
    public static Intent nextStarted() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }
}
