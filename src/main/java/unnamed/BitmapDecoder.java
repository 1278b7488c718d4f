/*
 * Holds the four byte arrays passed to load and undoes a bit permutation on them in place. load
 * reads sizes and flags from fixed header offsets, then lets checkEncrypted read a flag and key
 * byte from info; if both match, decode runs permuteBits over at most the first 5120 bytes of info
 * (past its 8-byte prefix) and of rawData. The enabled flag and keyIndex set by checkEncrypted are
 * shared state that every later decode call reads, so checkEncrypted has to run before decode.
 * getIndexEntry reads 8-byte records from indexData, and release drops all four arrays.
 */
package unnamed;

public final class BitmapDecoder {
   private byte[] header = null;
   private byte[] indexData = null;
   private byte[] info = null;
   private byte[] rawData = null;
   private int version = 2;
   private boolean hasIndex = false;
   private boolean hasExtra = false;
   private int fileSize;
   private int majorVersion;
   private int minorVersion;
   private int pageCount;
   public int width;
   public int height;
   public int tileWidth;
   public int tileHeight;
   private boolean enabled = false;
   private int keyIndex = 0;
   private int[] keyTable = new int[]{48};
   private int[][] bitOrder = new int[][]{{1, 4, 0, 2, 6, 7, 3, 5}};

   public final void load(byte[] header, byte[] indexData, byte[] info, byte[] rawData) {
      this.header = header;
      this.indexData = indexData;
      this.info = info;
      this.rawData = rawData;
      // Header fields sit at fixed offsets 12, 21, 22 and 23; the & 255 mask turns a stored byte
      // such as -1 into 255 for the version.
      this.fileSize = ByteReader.readIntLEAt(this.header, 12);
      this.version = this.header[21] & 255;
      this.hasIndex = ByteReader.readBoolean(this.header, 22);
      this.hasExtra = ByteReader.readBoolean(this.header, 23);
      // With no info block or a fileSize of 0 or less, the version, page and size fields keep
      // their prior values and enabled is not reset, so the rawData decode below uses whatever an
      // earlier checkEncrypted left.
      if(this.info != null && this.fileSize > 0) {
         this.checkEncrypted(this.info);
         // Mode 1 leaves the first 8 bytes untouched, so the flag and key at 6 and 7 and the
         // version bytes at 4 and 5 are read as stored, while the count at 12 is read after
         // descrambling.
         this.decode(this.info, 0, 0, 1);
         this.majorVersion = this.info[4] & 255;
         this.minorVersion = this.info[5] & 255;
         this.pageCount = ByteReader.readInt16(this.info, 12);
         this.tileWidth = ReaderView.width;
         this.tileHeight = ReaderView.height;
         this.width = ReaderView.width;
         this.height = ReaderView.height;
         // From major version 4 info may carry a sub-record whose offset and size sit at 44 and
         // 46; its four 16-bit fields at offsets 8 to 14 of that record replace the ReaderView
         // defaults.
         if(this.majorVersion >= 4) {
            int infoOffset = ByteReader.readUInt16(this.info, 44);
            int infoSize = ByteReader.readUInt16(this.info, 46);
            // A zero offset or size keeps the ReaderView values.
            if(infoOffset != 0 && infoSize != 0) {
               this.tileWidth = ByteReader.readInt16(this.info, infoOffset + 8);
               this.tileHeight = ByteReader.readInt16(this.info, infoOffset + 10);
               this.width = ByteReader.readInt16(this.info, infoOffset + 12);
               this.height = ByteReader.readInt16(this.info, infoOffset + 14);
            }
         }

         System.gc();
      }

      // rawData is descrambled in place whether or not info was present; mode 2 starts at byte 0.
      this.decode(this.rawData, 0, 0, 2);
   }

   public final byte[] getData() {
      return this.rawData;
   }

   public final int getPageCount() {
      return this.pageCount;
   }

   public final int getVersion() {
      return this.version;
   }

   public final boolean hasIndex() {
      return this.hasIndex;
   }

   public final boolean hasExtra() {
      return this.hasExtra;
   }

   public final int getMajorVersion() {
      return this.majorVersion;
   }

   public final int getMinorVersion() {
      return this.minorVersion;
   }

   /**
    * Each record is 8 bytes, so index 3 starts at offset 24, with a flag byte there, a 24-bit
    * length at 26 and a 24-bit position at 29. The result is {position, length}, {0, 0} when the
    * flag is false or the length is not positive, and null without indexData.
    */
   public final int[] getIndexEntry(int index) {
      if(this.indexData == null) {
         return null;
      } else {
         int[] entry = new int[2];
         int offset = index << 3;
         if(ByteReader.readBoolean(this.indexData, offset)) {
            int length = ByteReader.readInt24(this.indexData, offset + 2);
            int position = ByteReader.readInt24(this.indexData, offset + 5);
            if(length > 0) {
               entry[0] = position;
               entry[1] = length;
            }
         }

         return entry;
      }
   }

   /**
    * Decoding turns on only for a flag byte of 255 at offset 6 with a nonzero byte at 7 that
    * matches a keyTable entry; that entry's index picks the bitOrder row. An array shorter than 8
    * bytes throws, and the catch leaves enabled false.
    */
   private boolean checkEncrypted(byte[] data) {
      this.enabled = false;

      try {
         int flag = data[6] & 255;
         int keyValue;
         if(flag == 255 && (keyValue = data[7] & 255) != 0) {
            int index;
            for(index = 0; index < this.keyTable.length && this.keyTable[index] != keyValue; ++index) {
               ;
            }

            if(index < this.keyTable.length) {
               this.enabled = true;
               this.keyIndex = index;
            }
         }
      } catch (Exception ignored) {
         ;
      }

      return this.enabled;
   }

   /**
    * Nothing changes unless checkEncrypted last set enabled. offset and reserved are not read; the
    * mode picks the range: 1 from byte 8, 2 and 4 from byte 0, 3 block by block.
    */
   public final void decode(byte[] data, int offset, int reserved, int mode) {
      if(this.enabled) {
         int length = data.length;
         switch(mode) {
         case 1:
            this.decodeBlock(data, 8, 0, length);
            break;
         case 2:
            this.decodeBlock(data, 0, 0, length);
            break;
         case 3:
            // Modes 3 and 4 run only above version 4.2: major 5, or major 4 with minor 3, passes;
            // 4.2 and any major below 4 return.
            if(this.majorVersion <= 4 && (this.majorVersion != 4 || this.minorVersion <= 2)) {
               return;
            }

            try {
               int blockLength;
               // Each block begins with a length read by readIntLEAt and skipped by position += 4;
               // the loop ends at a zero length or the array end. Example: a length of 10 at 0
               // permutes bytes 4 to 13 and the next length is read at 14. An out-of-range access
               // ends the whole pass through the catch.
               for(int position = 0; position < length && (blockLength = ByteReader.readIntLEAt(data, position)) != 0; position += blockLength) {
                  position += 4;
                  // only the first 5120 bytes of each block are scrambled
                  int index = 0;
                  while(index < blockLength) {
                     data[position + index] = (byte)this.permuteBits(data[position + index] & 255);
                     if(++index == 5120) {
                        break;
                     }
                  }
               }
               break;
            } catch (Exception ignored) {
               return;
            }
         case 4:
            if(this.majorVersion <= 4 && (this.majorVersion != 4 || this.minorVersion <= 2)) {
               return;
            }

            this.decodeBlock(data, 0, 0, length);
         }

      }
   }

   /**
    * end is exclusive and is data.length in every call from decode; start 8 permutes bytes 8 to
    * 5119 at most. reserved is not read and exceptions are swallowed.
    */
   private void decodeBlock(byte[] data, int start, int reserved, int end) {
      try {
         // stops once position 5120 is reached
         for(int index = start; index < end; ) {
            data[index] = (byte)this.permuteBits(data[index] & 255);
            if(++index == 5120) {
               break;
            }
         }
      } catch (Exception ignored) {
         ;
      }

   }

   /**
    * Output bit i takes input bit bitOrder[keyIndex][i]. With row {1,4,0,2,6,7,3,5}, input 1 (bit
    * 0 only) lands at output bit 2, giving 4.
    */
   private int permuteBits(int value) {
      int result = 0;

      for(int bit = 0; bit < 8; ++bit) {
         if((value & 1 << this.bitOrder[this.keyIndex][bit]) != 0) {
            result |= 1 << bit;
         }
      }

      return result;
   }

   /**
    * After release getData returns null and a new load must supply arrays; the parsed ints and
    * flags keep their values.
    */
   public final void release() {
      this.info = null;
      this.rawData = null;
      this.indexData = null;
      this.header = null;
   }
}
