/*
 * Base for streams that keep a running total of the bytes read.
 */
package com.netease.cloudmusic.core.webcache;

import java.io.InputStream;

/**
 * An InputStream that counts the bytes its reads hand out; subclasses pass each read's result to
 * count.
 */
public abstract class CountingCompressorInputStream extends InputStream {
   private long bytesRead = 0L;

   /** -1 (end of stream) is not counted. */
   protected void count(int read) {
      // Example: reads that give 5, 3 and -1 leave a total of 8.
      if(read != -1) {
         this.bytesRead += read;
      }
   }

   public long getBytesRead() {
      return this.bytesRead;
   }
}
