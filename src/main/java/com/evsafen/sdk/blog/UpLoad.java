package com.evsafen.sdk.blog;

import com.evsafen.sdk.annotation.Keep;

/**
 * 用于日志记录器的上传动作
 */
@Keep
public interface UpLoad {
  /**
   * 上传实现
   *
   * @param logPath 需要上传的文件的路径
   * @return {@code true} 表示上传成功，{@code false} 表示上传失败
   */
  boolean upload(String logPath);
}
