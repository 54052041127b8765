// Small working replacement for AndroidVideoCache's HttpProxyCacheServer (audio/video cache proxy):
// getProxyUrl() hands out a file:// URL once a remote file is fully cached on disk; until then it hands
// out the remote URL (through the app's server setting) and fetches the file into the cache in the
// background, once per URL.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.renvovel.knarfytrebil.player.util.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpProxyCacheServer {

    private final File cacheDir;
    private final OkHttpClient client = new OkHttpClient();
    private final ExecutorService downloads = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "media-cache");
        t.setDaemon(true);
        return t;
    });
    private final Set<String> fetching = new HashSet<>();

    public HttpProxyCacheServer(Context context) {
        // The cache has no size limit here; the real server trims its cache to a total size, 512
        // MB by default.
        cacheDir = new File(context.getCacheDir(), "video-cache");
    }

    /** A local file URL when url is cached, else the (server-mapped) remote URL while it gets cached. */
    public String getProxyUrl(String url) {
        if (TextUtils.isEmpty(url) || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return url;
        }
        File file = new File(cacheDir, name(url));
        if (file.exists()) {
            return Uri.fromFile(file).toString();
        }
        String remote = HttpUtil.resolve(url);
        synchronized (fetching) {
            if (fetching.add(url)) {
                downloads.execute(() -> {
                    fetch(remote, file);
                    synchronized (fetching) {
                        fetching.remove(url);
                    }
                });
            }
        }
        // Until the download ends, the player streams straight from the server; the real library
        // returns a local proxy URL that caches while it serves.
        return remote;
    }

    /** Downloads into a temporary file, renamed only after the whole body arrived. */
    private void fetch(String remote, File file) {
        cacheDir.mkdirs();
        File part = new File(file.getPath() + ".download");
        try (Response response = client.newCall(new Request.Builder().url(remote).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                return;
            }
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
            if (!part.renameTo(file)) {
                part.delete();
            }
        } catch (IOException | IllegalArgumentException e) {
            part.delete();
        }
    }

    /** File name: MD5 of the URL, keeping the extension so players can tell the format. */
    private static String name(String url) {
        String ext = "";
        String path = Uri.parse(url).getLastPathSegment();
        if (path != null && path.lastIndexOf('.') > 0 && path.length() - path.lastIndexOf('.') <= 5) {
            ext = path.substring(path.lastIndexOf('.'));
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb + ext;
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(url.hashCode()) + ext;
        }
    }
}
