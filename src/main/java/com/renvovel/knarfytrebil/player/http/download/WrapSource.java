/*
 * Okio source wrapper that counts bytes as they pass through, adding each read to the current
 * length in a shared ProgressInfo. When doProgress is set, it also notifies a DownloadListener
 * after every read.
 */
package com.renvovel.knarfytrebil.player.http.download;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Source;

public class WrapSource extends ForwardingSource {
  //当前读取字节长度
  //总字节长度
  private ProgressInfo mInfo;
  //监听
  private DownloadListener mListener;
  /**
   * When false, byte counts are still added up but the listener is never called.
   */
  private boolean mDoProgress = false;

  public WrapSource(Source delegate, ProgressInfo info, DownloadListener listener, boolean doProgress) {
    super(delegate);
    mInfo = info;

    mListener = listener;
    mDoProgress = doProgress;

  }

  @Override
  public long read(Buffer sink, long byteCount) throws IOException {

    long bytesRead = super.read(sink, byteCount);

    // read() returns the number of bytes read, or -1 if this source is exhausted.

    //已经读取到的长度，新增的读取长度
    long totalBytesRead = 0L;

    // At end of stream it returns -1 without updating the count or calling the listener, so no
    // extra callback marks completion.
    if (bytesRead != -1) {
      totalBytesRead += bytesRead;

    } else {
      return -1;
    }


    // ProgressInfo keeps a running total across reads: reads of 8192 and then 4096 bytes take it
    // from 0 to 8192 to 12288.
    mInfo.setCurrentLength(mInfo.getCurrentLength() + totalBytesRead);
    if (mDoProgress) {
      mListener.onDownLoadProgress(mInfo);
    }

    return bytesRead;
  }
}
