/*
 * Exposes a byte range of a file as an InputStream: the constructor seeks to offset, and reads are
 * capped so no more than length bytes come back in total. Skip, mark and reset are not supported,
 * and close closes the file.
 */
package com.obdetro.reswizard.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class ResourceInputStream extends InputStream {
  private RandomAccessFile file;
  private int length;
  private int bytesRead = 0;

  public ResourceInputStream(String filePath, int offset, int length) throws IOException {
    file = new RandomAccessFile(new File(filePath), "r");
    this.length = length;
    file.seek(offset);
  }

  @Override
  public int read() throws IOException {
    // The counter advances on every call, even past the end, so once the range is used up each
    // call returns -1.
    return bytesRead++ < length ? file.read() : -1;
  }

  @Override
  public int read(byte[] buffer) throws IOException {
    int result = -1;
    if (bytesRead < length) {
      // Example: with length 10, 8 bytes already read and a 4-byte buffer, only 2 bytes are read;
      // bytesRead grows by the count the file actually returned.
      if (buffer.length + bytesRead <= length) {
        result = file.read(buffer, 0, buffer.length);
      } else {
        result = file.read(buffer, 0, length - bytesRead);
      }
      if (result != -1) {
        bytesRead += result;
      }
    }
    return result;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    int result = -1;
    if (bytesRead < this.length) {
      if (bytesRead + length <= this.length) {
        result = file.read(buffer, offset, length);
      } else {
        result = file.read(buffer, offset, this.length - bytesRead);
      }
      if (result != -1) {
        bytesRead += result;
      }
    }

    return result;
  }

  @Override
  public int available() throws IOException {
    // Reports the bytes left in the range, not what the underlying file still holds.
    return length - bytesRead;
  }

  /**
   * 不支持skip
   */
  @Override
  public long skip(long byteCount) throws IOException {
    throw new IOException("ResourceInputStream do not support skip() method!");
  }

  @Override
  public boolean markSupported() {
    return false;
  }

  @Override
  public synchronized void mark(int readLimit) {
    throw new RuntimeException("ResourceInputStream do not support mark() method!");
  }

  @Override
  public synchronized void reset() throws IOException {
    throw new IOException("ResourceInputStream do not support reset() method!");
  }

  @Override
  public void close() throws IOException {
    file.close();
  }
}
