/*
 * Wraps an OkHttp response body so that each read from its source reports the running byte count
 * to a ProgressListener. The first source() call builds one buffered, counting wrapper around the
 * delegate's source, and later calls return that same wrapper. Because the wrapper is reused, the
 * count carries across all reads of the body.
 */
package com.obdetro.reswizard.core;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {

  private final ResponseBody delegateBody;
  private final ProgressListener progressListener;
  private BufferedSource bufferedSource;
  private long totalLength;

  public interface ProgressListener {
    void onProgress(long bytesRead, long totalBytes);
  }

  public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
    this.delegateBody = responseBody;
    this.progressListener = progressListener;
    this.totalLength = responseBody.contentLength();
  }

  /**
   * The total given here is only passed to the listener; contentLength() still returns the
   * delegate's value.
   */
  public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener, long totalLength) {
    this.delegateBody = responseBody;
    this.progressListener = progressListener;
    this.totalLength = totalLength;
  }

  @Override
  public MediaType contentType() {
    return delegateBody.contentType();
  }

  @Override
  public long contentLength() {
    return delegateBody.contentLength();
  }

  @Override
  public BufferedSource source() {
    if (bufferedSource == null) {
      bufferedSource = Okio.buffer(wrapSource(delegateBody.source()));
    }
    return bufferedSource;
  }

  private Source wrapSource(Source source) {
    return new ForwardingSource(source) {
      long bytesRead = 0;

      @Override
      public long read(Buffer sink, long byteCount) throws IOException {
        long count = super.read(sink, byteCount);
        // End of stream returns -1, which adds nothing to the count, but the listener is still
        // called once more with the final total.
        bytesRead += count == -1 ? 0 : count;
        progressListener.onProgress(bytesRead, totalLength);
        return count;
      }
    };
  }

}
