/*
 * Callbacks through which a download reports byte progress, or reports that the total content
 * length could not be obtained.
 */
package com.renvovel.knarfytrebil.player.http.download;

public interface DownloadListener {
  /**
   * 当下载进度有变化的时候回调此方法
   */
  void onDownLoadProgress(ProgressInfo progressInfo);

  /**
   * 当下载时出现异常，获取不到contentLength时调用
   */
  void onDownLoadGetContentLengthFail(ProgressInfo progressInfo);
}
