/*
 * Wraps each response body so that reads from it report download progress to a DownloadListener.
 * The body length is read once and shared by the ProgressInfo, the WrapSource and the replacement
 * body. Only when that length is positive does the WrapSource get doProgress set to true.
 */
package com.renvovel.knarfytrebil.player.http.download;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;
import okio.Okio;

/**
 * Network interceptor that reports download progress. The body is wrapped in a WrapSource that
 * calls onDownLoadProgress on each read; when the length is unknown,
 * onDownLoadGetContentLengthFail is called once and no progress is reported.
 */
public class DownloadInterceptor implements Interceptor {
    private final DownloadListener listener;

    public DownloadInterceptor(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The request goes out unchanged; only the response is altered.
        Response response = chain.proceed(chain.request());
        final ResponseBody body = response.body();
        // With no body or no listener, there is nothing to track, and the original response is
        // returned untouched.
        if (body == null || listener == null) {
            return response;
        }
        final ProgressInfo info = new ProgressInfo();
        final long length = body.contentLength();
        info.setContentLength(length);
        // Zero and -1 both count as unknown. For example, a chunked reply with no Content-Length
        // reports -1, so the listener gets one fail call and progress stays off.
        boolean doProgress = length > 0;
        if (!doProgress) {
            listener.onDownLoadGetContentLengthFail(info);
        }
        // The buffered source is built once, so every source() call returns the same stream and
        // all reads pass through the WrapSource with the same ProgressInfo.
        final BufferedSource source = Okio.buffer(new WrapSource(body.source(), info, listener, doProgress));
        ResponseBody wrapped = new ResponseBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                // Returns the length captured above rather than asking the original body again.
                return length;
            }

            @Override
            public BufferedSource source() {
                return source;
            }
        };
        // Keeps the original status and headers and swaps in only the wrapped body.
        return response.newBuilder().body(wrapped).build();
    }
}
