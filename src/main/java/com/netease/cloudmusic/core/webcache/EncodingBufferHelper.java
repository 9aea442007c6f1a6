/*
 * Static helpers for writing encoded names into a ByteBuffer.
 */
package com.netease.cloudmusic.core.webcache;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Buffer helpers for the single-byte zip name encoding.
 */
public final class EncodingBufferHelper {
   private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

   private EncodingBufferHelper() {
   }

   /**
    * Copies the bytes written so far into a buffer of max(newCapacity, 2 * capacity) and returns it
    * positioned after them.
    */
   public static ByteBuffer growBuffer(ByteBuffer b, int newCapacity) {
      ((Buffer) b).limit(b.position());
      ((Buffer) b).rewind();
      // Example: capacity 16 grows to 32 when 20 is asked for, and to 40 when 40 is asked for.
      ByteBuffer grown = ByteBuffer.allocate(Math.max(newCapacity, b.capacity() * 2));
      // put copies the bytes from 0 to the old position, so the new buffer's position sits right
      // after them.
      grown.put(b);
      return grown;
   }

   /** Writes a character without a byte of its own as the six bytes %Uxxxx (upper-case hex). */
   public static void appendUnencodable(ByteBuffer bb, char c) {
      bb.put((byte) '%');
      bb.put((byte) 'U');
      // Shifts of 12, 8, 4 and 0 take the four hex digits, high first; U+00E9 becomes %U00E9.
      for(int shift = 12; shift >= 0; shift -= 4) {
         bb.put((byte) HEX_DIGITS[(c >> shift) & 0x0F]);
      }
   }
}
