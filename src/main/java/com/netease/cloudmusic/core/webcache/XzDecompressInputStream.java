/*
 * Decompresses XZ data from a wrapped stream and reports the bytes it returns to the counting base
 * class. The decoder is chosen once in the constructor, and read, skip, available and close are
 * all forwarded to it.
 */
package com.netease.cloudmusic.core.webcache;

import java.io.IOException;
import java.io.InputStream;

import org.tukaani.xz.SingleXZInputStream;
import org.tukaani.xz.XZ;
import org.tukaani.xz.XZInputStream;

public class XzDecompressInputStream extends CountingCompressorInputStream {
   public final InputStream source;

   public XzDecompressInputStream(InputStream stream) throws IOException {
      this(stream, false);
   }

   public XzDecompressInputStream(InputStream stream, boolean useXZLib) throws IOException {
      // XZInputStream also decodes concatenated XZ streams; SingleXZInputStream, the default,
      // stops after one.
      if(useXZLib) {
         this.source = new XZInputStream(stream);
      } else {
         this.source = new SingleXZInputStream(stream);
      }

   }

   /**
    * True only when len covers the XZ header magic and buf's first bytes equal it.
    */
   public static boolean matchesXzMagic(byte[] buf, int len) {
      if(len < XZ.HEADER_MAGIC.length) {
         return false;
      } else {
         for(int i = 0; i < XZ.HEADER_MAGIC.length; ++i) {
            if(buf[i] != XZ.HEADER_MAGIC[i]) {
               return false;
            }
         }

         return true;
      }
   }

   public int available() throws IOException {
      return this.source.available();
   }

   public void close() throws IOException {
      this.source.close();
   }

   public int read() throws IOException {
      int ret = this.source.read();
      // Passes 1 for a byte read and -1 at end of stream, matching what the bulk read passes on
      // its own -1 return.
      this.count(ret != -1?1:-1);
      return ret;
   }

   public long skip(long n) throws IOException {
      // Skipped bytes are not passed to count.
      return this.source.skip(n);
   }

   public int read(byte[] buffer, int offset, int length) throws IOException {
      int ret = this.source.read(buffer, offset, length);
      this.count(ret);
      return ret;
   }
}
