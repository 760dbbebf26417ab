/*
 * Wraps a byte array as an input stream that can look ahead without consuming bytes and can read
 * or move its position directly.
 */
package com.selretec.dnsexplorer;

import java.io.ByteArrayInputStream;

public class BetterInputStream extends ByteArrayInputStream {

  BetterInputStream(byte[] buf) {
    super(buf);
  }
  BetterInputStream(byte[] buf, int length) {
    super(buf, 0, length);
  }
  BetterInputStream(BetterInputStream other) {
    super(other.buf, 0, other.size());
    pos = other.pos;
    mark = other.mark;
    count = other.count;
  }

  /**
   * Masking gives 0 to 255, so -1 can only mean the position plus offset is at or past the end.
   */
  int peek(int offset) {
    int q = pos + offset;
    if(q < count) {
      return buf[q] & 0x000000ff;
    } else {
      return -1;
    }
  }

  int peek() {
    return peek(0);
  }

  void setPosition(int position) {
    pos = position;
  }

  int getPosition() {
    return pos;
  }

  int size() {
    return count;
  }
}
