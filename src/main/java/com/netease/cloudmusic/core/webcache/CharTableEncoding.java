/*
 * Encodes and decodes zip entry names with a single-byte code page. Bytes 0–127 map to the same
 * char, and each byte from 0x80 up maps to the char at the matching position of a supplied table.
 * The constructor pairs each byte with its char and sorts the pairs by char, so findEntry can
 * binary-search them. canEncodeChar and encodeChar rely on that search for non-ASCII chars, while
 * decode only indexes the table through decodeByte.
 */
package com.netease.cloudmusic.core.webcache;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipEncoding;

public class CharTableEncoding implements ZipEncoding {
   /**
    * Copy taken at construction, so later changes to the caller's array don't alter decoding;
    * index i holds the char for byte 0x80 + i.
    */
   public final char[] charTable;
   public final List<CharTableEncoding.CharByteEntry> sortedEntries;

   public CharTableEncoding(char[] charTable) {
      this.charTable = charTable.clone();
      ArrayList<CharTableEncoding.CharByteEntry> entries = new ArrayList(this.charTable.length);
      // Starts one below 0x80 because it is incremented before use: entry 0 gets 128, which cast
      // to byte is -128.
      int byteCode = 127;
      char[] table = this.charTable;
      int length = table.length;

      for(int i = 0; i < length; ++i) {
         char c = table[i];
         // table entries take the byte values from 0x80 upwards
         ++byteCode;
         byteCode = byteCode & 255;
         entries.add(new CharTableEncoding.CharByteEntry((byte)byteCode, c));
      }

      // findEntry's binary search depends on this sort by char (see compareTo); the list is then
      // wrapped read-only.
      Collections.sort(entries);
      this.sortedEntries = Collections.unmodifiableList(entries);
   }

   public char decodeByte(byte b) {
      // Negative bytes are 0x80–0xFF; adding 128 turns -128 into index 0 and -1 into index 127,
      // undoing the constructor's numbering.
      return b >= 0 ? (char)b : this.charTable[128 + b];
   }

   /**
    * Binary search by char, returning the entry or null. With chars [a, c, e] and target d: mid 1
    * (c) moves from to 2, mid 2 (e) moves to to 2, and the final probe sees e, so null.
    */
   public final CharTableEncoding.CharByteEntry findEntry(char c) {
      int from = 0;
      int to = this.sortedEntries.size();

      while(from < to) {
         int mid = (to - from) / 2 + from;
         CharTableEncoding.CharByteEntry entry = this.sortedEntries.get(mid);
         if(entry.character == c) {
            return entry;
         }

         if(entry.character < c) {
            from = mid + 1;
         } else {
            to = mid;
         }
      }

      if(from < this.sortedEntries.size()) {
         CharTableEncoding.CharByteEntry entry = this.sortedEntries.get(from);
         return entry.character == c?entry:null;
      } else {
         return null;
      }
   }

   public boolean canEncode(String name) {
      for(int i = 0; i < name.length(); ++i) {
         if(!this.canEncodeChar(name.charAt(i))) {
            return false;
         }
      }

      return true;
   }

   public String decode(byte[] data) throws IOException {
      char[] buffer = new char[data.length];

      for(int i = 0; i < data.length; ++i) {
         buffer[i] = this.decodeByte(data[i]);
      }

      return new String(buffer);
   }

   public ByteBuffer encode(String name) {
      // One byte per char plus six spare and half the length as headroom: a 10-char name starts
      // with 10 + 6 + 5 = 21 bytes.
      int maxEncodedSize = name.length() + 6;
      ByteBuffer out = ByteBuffer.allocate(maxEncodedSize + (name.length() + 1) / 2);

      for(int i = 0; i < name.length(); ++i) {
         char c = name.charAt(i);
         // Keeps at least six bytes free before each char, replacing the buffer with growBuffer's
         // result, requested at position plus six.
         if(out.remaining() < 6) {
            out = EncodingBufferHelper.growBuffer(out, out.position() + 6);
         }

         if(!this.encodeChar(out, c)) {
            EncodingBufferHelper.appendUnencodable(out, c);
         }
      }

      ((Buffer) out).limit(out.position());
      ((Buffer) out).rewind();
      return out;
   }

   public boolean canEncodeChar(char c) {
      return c >= 0 && c < 128?true:this.findEntry(c) != null;
   }

   /**
    * Returns false without writing anything when the char has no mapping, leaving the fallback to
    * the caller.
    */
   public boolean encodeChar(ByteBuffer buffer, char c) {
      if(c >= 0 && c < 128) {
         buffer.put((byte)c);
         return true;
      } else {
         CharTableEncoding.CharByteEntry entry = this.findEntry(c);
         if(entry == null) {
            return false;
         } else {
            buffer.put(entry.byteCode);
            return true;
         }
      }
   }

   public static final class CharByteEntry implements Comparable<CharTableEncoding.CharByteEntry> {
      public final byte byteCode;
      public final char character;

      public CharByteEntry(byte b, char c) {
         this.byteCode = b;
         this.character = c;
      }

      public int compareTo(CharTableEncoding.CharByteEntry other) {
         // Both chars lie in 0–65535, so the difference fits in an int and cannot overflow.
         return this.character - other.character;
      }

      public boolean equals(Object o) {
         if(o instanceof CharTableEncoding.CharByteEntry) {
            CharTableEncoding.CharByteEntry other = (CharTableEncoding.CharByteEntry)o;
            return this.character == other.character && this.byteCode == other.byteCode;
         } else {
            return false;
         }
      }

      public int hashCode() {
         // Uses only the char, consistent with equals because equal entries share a char.
         return this.character;
      }

      public String toString() {
         // Masks prevent sign extension: char U+00E9 with byte -128 prints as 0xe9->0x80.
         StringBuilder result = (new StringBuilder("0x")).append(Integer.toHexString('\uffff' & this.character));
         result.append("->");
         result.append("0x").append(Integer.toHexString(255 & this.byteCode));
         return result.toString();
      }
   }
}
