import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimationSequence {

   // PNG chunk markers and trailers
   protected static final byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
   protected static final byte[] ihdrType = {73, 72, 68, 82};
   protected static final byte[] plteType = {80, 76, 84, 69};
   protected static final byte[] trnsType = {116, 82, 78, 83};
   protected static final byte[] idatType = {73, 68, 65, 84};
   protected static final byte[] paletteHeader;
   protected static final byte[] iendTrailer;
   static final byte[] zlibHeader;
   public static int[] crcTable;
   /**
    * Index of this instance's ring in the static cache arrays; -1 (set by the constructor) makes
    * cacheImage do nothing.
    */
   int cacheSlot;
   /**
    * One ring of keys per slot; each key packs palette set and frame as in cacheImage, and -1
    * marks an empty position.
    */
   static short[][] cacheKeys;
   /**
    * Per slot, the ring position that the next cacheImage call overwrites.
    */
   static int[] cacheHeads;
   static int[] cacheSizes;
   /**
    * Per slot and ring position, the instance whose images array holds the cached entry, so
    * eviction can clear it there.
    */
   static AnimationSequence[][] cacheOwners;
   /**
    * Output of measureLines: width of the widest line in the measured span, shared by all
    * instances.
    */
   static int maxLineWidth;
   /**
    * Output of measureLines: one lineHeight plus lineSpacing + lineHeight for every newline in the
    * span.
    */
   static int blockHeight;
   static byte[] sharedBuffer;
   private byte[] buffer;
   /**
    * Each bucket is a flat array of (character code, index) pairs, the first pair from the main
    * table and later pairs from overflow records.
    */
   private short[][] glyphBuckets;
   private short bucketCount;
   /**
    * Extra vertical gap between lines, added to lineHeight when advancing a line.
    */
   int lineSpacing;
   int lineHeight;
   private int ascent;
   private int descent;
   int spaceWidth;
   int letterSpacing;
   private boolean underlineEnabled;
   private boolean boldEnabled;
   private int[] scratchArray;
   /**
    * Reused by every wrap call, so a returned array is overwritten by the next call; 100 entries
    * hold the count and 49 (end, width) pairs.
    */
   static short[] wrapBuffer;
   /**
    * Together with rangeEnd, limits measureLines and drawStringChars to a slice of the text; -1
    * means from the start or to the end.
    */
   static int rangeStart;
   static int rangeEnd;
   /**
    * Palette index to return to after a string or wrapped block, and the target of palette code
    * 255.
    */
   int savedPaletteIndex;
   /**
    * Indexed first by pendingBank, then by pendingCount; queueImage fills one slot of each pending
    * array per queued image in recordMode 2.
    */
   Object[][] pendingImages;
   short[][] pendingX;
   short[][] pendingY;
   short[][] pendingWidths;
   short[][] pendingHeights;
   int[][] pendingFlags;
   static int pendingCount;
   static int pendingBank;
   /**
    * 0 draws images at once, 1 only grows the clip bounds in drawPrimitive, 2 queues images
    * through queueImage instead of drawing them.
    */
   static int recordMode;
   /**
    * Shared by all instances and returned as-is by decodeGlyphPixels, so its contents are valid
    * only until the next decode; 25000 entries cover glyphs up to, for example, 158 by 158 pixels.
    */
   static int[] decodeBuffer;
   /**
    * Number of glyph-table entries read by readGlyphTable; it also sizes pixelOffsets and is the
    * default upper bound in prepareImages.
    */
   int frameCount;
   /**
    * Allocated when format bit 2 or 32 is set, but filled only for type-0 entries when bit 32 is
    * set.
    */
   short[] glyphSourceX;
   short[] glyphSourceY;
   short[] glyphWidths;
   short[] glyphHeights;
   /**
    * Arguments of every arc and triangle glyph packed end to end; primitiveIndex holds (glyph,
    * first argument) pairs into it.
    */
   short[] primitiveArgs;
   short[] primitiveIndex;
   /**
    * Per point entry, how many frames drawGlyph draws; frameStarts gives the first frame-table
    * index for the same entry.
    */
   byte[] glyphFrameCounts;
   short[] frameStarts;
   /**
    * Four values per point entry, bytes unless format bit 1024 selects 16-bit values; values 2 and
    * 3 are read by getBoundsWidth and getBoundsHeight.
    */
   byte[] pointBytes;
   short[] pointShorts;
   byte[] frameSpriteIds;
   short[] frameDx;
   short[] frameDy;
   byte[] framePalettes;
   byte[] frameFlags;
   byte[] cellCounts;
   short[] cellOffsets;
   byte[] cellGlyphs;
   byte[] cellDurations;
   short[] cellOriginX;
   short[] cellOriginY;
   byte[] cellFlags;
   /**
    * Pixel streams of all glyphs concatenated; pixelOffsets gives each glyph's start, read back
    * unsigned.
    */
   byte[] packedPixels;
   short[] pixelOffsets;
   /**
    * Bits read in this class: 16 wide glyph sizes, 32 glyph source positions, 128 32-bit pixel
    * lengths, 1024 wide frame offsets and points, 16384 per-frame palettes, 262144 wide cell
    * origins, 16777216 palette and pixel section present.
    */
   int formatFlags;
   /**
    * Palette sets of paletteSize ARGB colors each; readPalettes allocates 18 slots, so at most 18
    * sets fit.
    */
   int[][] palettes;
   int paletteCount;
   int paletteSize;
   int paletteIndex;
   /**
    * Set when any palette entry is not fully opaque; drawPrimitive passes it to createRGBImage for
    * images it decodes on the fly.
    */
   boolean hasAlpha;
   short decodeMode;
   /**
    * Used only by decode mode 25840: pixelMask keeps the palette index bits of a byte and
    * pixelShift moves the repeat count down.
    */
   int pixelMask;
   int pixelShift;
   /**
    * Only read by getImage, as a fallback when images has no entry for the request.
    */
   Image[][][] imageSets;
   /**
    * Indexed by palette set, then glyph; filled by prepareImages and cacheImage and read first by
    * drawPrimitive.
    */
   Image[][] images;
   /**
    * Maps the low three draw-flag bits to MIDP Sprite transform constants for drawRegion: bit 0
    * alone gives 2 (mirror), bit 1 alone gives 1 (mirror then rotate 180, a vertical flip), both
    * give 3 (rotate 180), and bit 2 adds a 90 degree turn.
    */
   static final int[] transformTable;
   /**
    * 0 pixel image, 1 rectangle outline, 2 filled rectangle, 3 arc outline, 4 filled arc, 5
    * nothing drawn, 6 triangle outline, 7 filled triangle.
    */
   byte[] glyphTypes;
   int[] glyphColors;
   /**
    * Bounds grown by drawPrimitive in recordMode 1; they only grow, so they must be seeded before
    * recording.
    */
   static int clipMinX;
   static int clipMinY;
   static int clipMaxX;
   static int clipMaxY;
   static int[] tempInts;

AnimationSequence() {
      // Ring caching stays off until cacheSlot is set to a slot prepared by initCache.
      this.cacheSlot = -1;
      this.buffer = sharedBuffer;
      this.underlineEnabled = false;
      this.boldEnabled = false;
      // Four-entry scratch array allocated per instance.
      this.scratchArray = new int[4];
}

final void loadFont(byte[] data, int position) {
      // Loads with palette arguments 16777215 and 1 and no image.
      this.loadFontWithOptions(data, position, 16777215, 1, null);
}

/**
 * Reads the glyph-count word, then one entry per glyph: a marker byte picks the type, followed by
 * an optional 32-bit color, optional source position, an optional size pair and optional 2 or 4
 * shape arguments; returns the position after the table.
 */
private int readGlyphTable(int position, byte[] data) {
      // Little-endian 16-bit count; the short cast makes values above 32767 negative, which skips
      // the whole table.
      this.frameCount = (short)((data[position++] & 255) + ((data[position++] & 255) << 8));
      if (this.frameCount > 0) {
         // 34 is bit 2 or bit 32, so the source arrays exist whenever either bit is set.
         if ((this.formatFlags & 34) != 0) {
            this.glyphSourceX = new short[this.frameCount];
            this.glyphSourceY = new short[this.frameCount];
         }

         this.glyphWidths = new short[this.frameCount];
         this.glyphHeights = new short[this.frameCount];
         int primitiveCount = 0;
         int argCount = 0;
         short[][] extras = null;
         this.glyphTypes = new byte[this.frameCount];
         this.glyphColors = new int[this.frameCount];
         // Declared outside the loop: a byte that is none of the markers is not consumed, the
         // entry keeps type 0, and it reuses the previous entry's color, source and size choices,
         // while hasPair and hasQuad start at 0 for every entry.
         int hasColor = 0;
         int hasSourcePos = 0;
         int hasSize = 0;

         for(int k = 0; k < this.frameCount; ++k) {
            int hasPair = 0;
            int hasQuad = 0;
            if ((data[position] & 255) == 0) {
               ++position;
               this.glyphTypes[k] = 0;
               hasColor = 0;
               hasSourcePos = 1;
               hasSize = 1;
            } else if ((data[position] & 255) == 255) {
               ++position;
               this.glyphTypes[k] = 1;
               hasColor = 1;
               hasSourcePos = 0;
               hasSize = 1;
            } else if ((data[position] & 255) == 254) {
               ++position;
               this.glyphTypes[k] = 2;
               hasColor = 1;
               hasSourcePos = 0;
               hasSize = 1;
            } else if ((data[position] & 255) == 253) {
               ++position;
               this.glyphTypes[k] = 5;
               hasColor = 0;
               hasSourcePos = 0;
               hasSize = 1;
            } else if ((data[position] & 255) == 252) {
               ++position;
               this.glyphTypes[k] = 3;
               hasColor = 1;
               hasSourcePos = 0;
               hasSize = 1;
               hasPair = 1;
            } else if ((data[position] & 255) == 251) {
               ++position;
               this.glyphTypes[k] = 4;
               hasColor = 1;
               hasSourcePos = 0;
               hasSize = 1;
               hasPair = 1;
            } else if ((data[position] & 255) == 250) {
               ++position;
               this.glyphTypes[k] = 6;
               hasColor = 1;
               hasSourcePos = 0;
               hasSize = 0;
               hasQuad = 1;
            } else if ((data[position] & 255) == 249) {
               ++position;
               this.glyphTypes[k] = 7;
               hasColor = 1;
               hasSourcePos = 0;
               hasSize = 0;
               hasQuad = 1;
            }

            if (hasColor != 0) {
               // Stored little-endian; Graphics.setColor later uses only the low 24 bits as RGB.
               this.glyphColors[k] = (data[position++] & 255)
                       + ((data[position++] & 255) << 8)
                       + ((data[position++] & 255) << 16)
                       + ((data[position++] & 255) << 24);
            }

            // Source positions are read only for type-0 entries and only when bit 32 is set.
            if (hasSourcePos != 0 && (this.formatFlags & 32) != 0) {
               this.glyphSourceX[k] = (short)((data[position++] & 255) + ((data[position++] & 255) << 8));
               this.glyphSourceY[k] = (short)((data[position++] & 255) + ((data[position++] & 255) << 8));
            }

            if (hasSize != 0) {
               // Sizes are single unsigned bytes unless bit 16 selects 16-bit words.
               if ((this.formatFlags & 16) == 0) {
                  this.glyphWidths[k] = (short)(data[position++] & 255);
                  this.glyphHeights[k] = (short)(data[position++] & 255);
               } else {
                  this.glyphWidths[k] = (short)((data[position++] & 255) + ((data[position++] & 255) << 8));
                  this.glyphHeights[k] = (short)((data[position++] & 255) + ((data[position++] & 255) << 8));
               }
            }

            // Arc arguments (start and arc angle) are kept per glyph in extras until the total is
            // known, then packed below.
            if (hasPair != 0) {
               if (extras == null) {
                  extras = new short[this.frameCount][];
               }

               short[] entry = new short[2];
               entry[0] = (short)((data[position++] & 255) + ((data[position++] & 255) << 8));
               entry[1] = (short)((data[position++] & 255) + ((data[position++] & 255) << 8));
               extras[k] = entry;
               ++primitiveCount;
               argCount += 2;
            }

            // Triangle arguments are two vertex offsets (dx1, dy1, dx2, dy2) relative to the draw
            // position.
            if (hasQuad != 0) {
               if (extras == null) {
                  extras = new short[this.frameCount][];
               }

               short[] entry = new short[4];
               entry[0] = (short)((data[position++] & 255) + ((data[position++] & 255) << 8));
               entry[1] = (short)((data[position++] & 255) + ((data[position++] & 255) << 8));
               entry[2] = (short)((data[position++] & 255) + ((data[position++] & 255) << 8));
               entry[3] = (short)((data[position++] & 255) + ((data[position++] & 255) << 8));
               extras[k] = entry;
               ++primitiveCount;
               argCount += 4;
            }
         }

         // Second pass packs the held arguments in glyph order; for example an arc at glyph 2 and
         // a triangle at glyph 5 give primitiveIndex {2, 0, 5, 2} and six primitiveArgs.
         if (primitiveCount > 0) {
            this.primitiveArgs = new short[argCount];
            this.primitiveIndex = new short[primitiveCount << 1];
            int primIndex = 0;
            short argPos = 0;

            for(short idx = 0; idx < this.frameCount; ++idx) {
               int count;
               if (this.glyphTypes[idx] != 3 && this.glyphTypes[idx] != 4) {
                  if (this.glyphTypes[idx] != 6 && this.glyphTypes[idx] != 7) {
                     count = -1;
                  } else {
                     count = 4;
                  }
               } else {
                  count = 2;
               }

               if (count > 0) {
                  this.primitiveIndex[(primIndex << 1) + 0] = idx;
                  this.primitiveIndex[(primIndex << 1) + 1] = argPos;

                  for(int j = 0; j < count; ++j) {
                     this.primitiveArgs[argPos] = extras[idx][j];
                     ++argPos;
                  }

                  // The per-glyph copy is dropped once packed.
                  extras[idx] = null;
                  ++primIndex;
               }
            }
         }
      }

      // The next table reader starts at this position, so the tables must appear in the order
      // loadFontWithOptions calls them.
      return position;
   }

   /**
    * Each entry is a sprite id byte, dx and dy as signed bytes (or 16-bit words with bit 1024), a
    * palette byte with bit 16384, then a flags byte; for example 4 bytes per entry in the narrow
    * layout without palettes.
    */
   private int readFrameTable(int position, byte[] data) {
      short count;
      if ((count = (short)((data[position++] & 255) + ((data[position++] & 255) << 8))) > 0) {
         this.frameSpriteIds = new byte[count];
         this.frameDx = new short[count];
         this.frameDy = new short[count];
         this.frameFlags = new byte[count];
         if ((this.formatFlags & 16384) != 0) {
            this.framePalettes = new byte[count];
         }

         for(int k = 0; k < count; ++k) {
            this.frameSpriteIds[k] = data[position++];
            if ((this.formatFlags & 1024) == 0) {
               this.frameDx[k] = (short)data[position++];
               this.frameDy[k] = (short)data[position++];
            } else {
               // The short cast keeps the 16-bit value signed, so bytes 255, 255 give -1.
               this.frameDx[k] = (short)((data[position++] & 255) + ((data[position++] & 255) << 8));
               this.frameDy[k] = (short)((data[position++] & 255) + ((data[position++] & 255) << 8));
            }

            if ((this.formatFlags & 16384) != 0) {
               this.framePalettes[k] = data[position++];
            }

            this.frameFlags[k] = data[position++];
         }
      }

      return position;
   }

   private int readPointTable(int position, byte[] data) {
      short count;
      if ((count = (short)((data[position++] & 255) + ((data[position++] & 255) << 8))) > 0) {
         // Each entry holds glyphFrameCounts, the number of frame entries drawGlyph draws, then
         // one skipped byte, then the 16-bit first index into the frame table.
         this.glyphFrameCounts = new byte[count];
         this.frameStarts = new short[count];

         for(int k = 0; k < count; ++k) {
            this.glyphFrameCounts[k] = data[position++];
            ++position;
            this.frameStarts[k] = (short)((data[position++] & 255) + ((data[position++] & 255) << 8));
         }

         // Four values per entry; for example 3 entries give 12 values, taking 12 bytes or 24 with
         // bit 1024.
         int total = count << 2;
         if ((this.formatFlags & 1024) == 0) {
            this.pointBytes = new byte[total];

            for(int j = 0; j < total; ++j) {
               this.pointBytes[j] = data[position++];
            }
         } else {
            this.pointShorts = new short[total];

            for(int j = 0; j < total; ++j) {
               this.pointShorts[j] = (short)((data[position++] & 255) + ((data[position++] & 255) << 8));
            }
         }
      }

      return position;
   }

   private int readCellTable(int position, byte[] data) {
      short count;
      if ((count = (short)((data[position++] & 255) + ((data[position++] & 255) << 8))) > 0) {
         this.cellGlyphs = new byte[count];
         this.cellDurations = new byte[count];
         this.cellOriginX = new short[count];
         this.cellOriginY = new short[count];
         this.cellFlags = new byte[count];

         for(int k = 0; k < count; ++k) {
            // cellGlyphs holds the glyph that drawCellAt draws. Origins are signed bytes unless
            // flag 262144 selects 16 bits.
            this.cellGlyphs[k] = data[position++];
            // Read back unsigned by getCellDuration; cellFlags below holds bits whose low four are
            // XORed into the draw flags.
            this.cellDurations[k] = data[position++];
            if ((this.formatFlags & 262144) == 0) {
               this.cellOriginX[k] = (short)data[position++];
               this.cellOriginY[k] = (short)data[position++];
            } else {
               this.cellOriginX[k] = (short)((data[position++] & 255) + ((data[position++] & 255) << 8));
               this.cellOriginY[k] = (short)((data[position++] & 255) + ((data[position++] & 255) << 8));
            }

            this.cellFlags[k] = data[position++];
         }
      }

      return position;
   }

   /**
    * Grouping table for cells: getCellCount, getCellDuration and getCellGlyph take a group index
    * and an offset inside it.
    */
   private int readCellOffsets(int position, byte[] data) {
      short length;
      if ((length = (short)((data[position++] & 255) + ((data[position++] & 255) << 8))) > 0) {
         // Same layout as the point table: a count byte, a skipped byte, then the 16-bit first index
         // into the cell table.
         this.cellCounts = new byte[length];
         this.cellOffsets = new short[length];

         for(int k = 0; k < length; ++k) {
            this.cellCounts[k] = data[position++];
            ++position;
            this.cellOffsets[k] = (short)((data[position++] & 255) + ((data[position++] & 255) << 8));
         }
      }

      return position;
   }

   /**
    * Skips two header bytes, reads the 32-bit format flags, then the five tables in fixed order,
    * each reader returning where the next begins, and finally the palette section when bit
    * 16777216 is set.
    */
   final void loadFontWithOptions(byte[] data, int position, int reserved1, int reserved2, Image image) {
      // Any exception, such as from truncated data, ends loading silently and leaves whatever
      // arrays were already filled.
      try {
         if (data == null) {
            return;
         }

         System.gc();
         ++position;
         ++position;
         this.formatFlags = (data[position++] & 255)
                 + ((data[position++] & 255) << 8)
                 + ((data[position++] & 255) << 16)
                 + ((data[position++] & 255) << 24);
         // Nested calls run the readers innermost first: glyph, frame, point, cell, then cell
         // grouping.
         int palettePos = this.readCellOffsets(this.readCellTable(this.readPointTable(this.readFrameTable(this.readGlyphTable(position, data), data), data), data), data);
         // With no glyph entries the palette and pixel section is not read.
         if (this.frameCount <= 0) {
            System.gc();
            return;
         }

         if ((this.formatFlags & 16777216) != 0) {
            this.readPalettes(palettePos, data, reserved1, reserved2);
         }

         System.gc();
      } catch (Exception e) {
      }

   }

   final int getCellDuration(int cell, int offset) {
      // The cell group's first index plus the offset selects the cell; the byte is read unsigned,
      // 0 to 255.
      return this.cellDurations[this.cellOffsets[cell] + offset] & 255;
   }

   final int getCellCount(int index) {
      return this.cellCounts[index] & 255;
   }

   final int getGlyphFrameCount(int index) {
      return this.glyphFrameCounts[index] & 255;
   }

   final int getGlyphWidth(int index) {
      // Read unsigned, so a stored short of -1 gives 65535.
      return this.glyphWidths[index] & '\uffff';
   }

   final int getGlyphHeight(int index) {
      return this.glyphHeights[index] & '\uffff';
   }

   /**
    * Takes an absolute cell-table index, which drawCellAt computes before calling.
    */
   final int getCellOriginX(int cell) {
      return this.cellOriginX[cell];
   }

   final int getCellOriginY(int cell) {
      return this.cellOriginY[cell];
   }

   /**
    * Signed offset of frame-table entry frame, as read by readFrameTable.
    */
   final int getFrameDx(int frame) {
      return this.frameDx[frame];
   }

   final int getFrameDy(int frame) {
      return this.frameDy[frame];
   }

   final int getBoundsWidth(int i) {
      // Third of the four point values of entry i; for example i = 2 reads value 10.
      return (this.formatFlags & 1024) == 0
              ? this.pointBytes[(i << 2) + 2] & 255
              : this.pointShorts[(i << 2) + 2] & '\uffff';
   }

   final int getBoundsHeight(int i) {
      return (this.formatFlags & 1024) == 0
              ? this.pointBytes[(i << 2) + 3] & 255
              : this.pointShorts[(i << 2) + 3] & '\uffff';
   }

   final int getFrameSpriteId(int frame, int offset) {
      // Point entry frame selects the first frame-table index, offset walks within it.
      int index = this.frameStarts[frame] + offset;

      return this.frameSpriteIds[index] & 255;
   }

   final int getSpriteDx(int frame, int offset) {
      return this.getFrameDx(this.frameStarts[frame] + offset);
   }

   final int getSpriteDy(int frame, int offset) {
      return this.getFrameDy(this.frameStarts[frame] + offset);
   }

   final int getCellGlyph(int cell, int offset) {
      int index = this.cellOffsets[cell] + offset;

      return this.cellGlyphs[index] & 255;
   }

   final Image getImage(int index, int set) {
      // Prefers the images array; otherwise falls back to the first image of the matching
      // imageSets entry, and returns null when neither has the requested set and index.
      if (this.images != null && set >= 0 && set < this.images.length && this.images[set] != null && index >= 0 && index < this.images[set].length) {
         return this.images[set][index];
      } else {
         return this.imageSets != null && set >= 0 && set < this.imageSets.length && this.imageSets[set] != null && index >= 0 && index < this.imageSets[set].length
                 ? this.imageSets[set][index][0]
                 : null;
      }
   }

   private int getPixelOffset(int index) {
      return this.pixelOffsets[index] & '\uffff';
   }

   final int getGlyphCount() {
      // Number of point entries, 0 before loading; wrap treats codes at or above it as 0.
      return this.glyphFrameCounts == null ? 0 : this.glyphFrameCounts.length;
   }

   final void drawCell(Graphics graphics, int cell, int offset, int x, int y, int flags) {
      this.drawCellAt(graphics, cell, offset, x, y, flags, 0, 0);
   }

   /**
    * Looks up the cell, offsets the drawing position by its origin (mirrored when flag bits 1 or 2
    * are set), and draws the cell's glyph with the cell's flags combined into the caller's.
    */
   final void drawCellAt(Graphics graphics, int cell, int offset, int x, int y, int flags, int anchorX, int anchorY) {
      int idx = this.cellOffsets[cell] + offset;
      int glyph = this.cellGlyphs[idx] & 255;
      int shiftX;
      // Unmirrored, the origin is subtracted from the anchor: origin (5, 3) with anchor 0 gives
      // shift (-5, -3), so the glyph lands at x + 5, y + 3; with flag 1 it lands at x - 5.
      if ((flags & 1) != 0) {
         shiftX = anchorX + this.getCellOriginX(idx);
      } else {
         shiftX = anchorX - this.getCellOriginX(idx);
      }

      int shiftY;
      if ((flags & 2) != 0) {
         shiftY = anchorY + this.getCellOriginY(idx);
      } else {
         shiftY = anchorY - this.getCellOriginY(idx);
      }

      // & binds tighter than ^, so only the low four cell flag bits toggle the caller's flags.
      this.drawGlyph(graphics, glyph, x - shiftX, y - shiftY, flags ^ this.cellFlags[idx] & 15, shiftX, shiftY);
   }

   final void drawCellSimple(Graphics graphics, int glyph, int x, int y, int flags) {
      this.drawGlyph(graphics, glyph, x, y, flags, 0, 0);
   }

   final void drawGlyph(Graphics graphics, int glyph, int x, int y, int flags, int anchorX, int anchorY) {
      // Frames are drawn in stored order, so later frames cover earlier ones.
      int count = this.glyphFrameCounts[glyph] & 255;

      for(int frame = 0; frame < count; ++frame) {
         this.drawFrame(graphics, glyph, frame, x, y, flags, anchorX, anchorY);
      }

   }

   /**
    * Places one frame of a point entry relative to x and y, mirroring its offset around x or y
    * when flag bit 1 or 2 is set, then draws the frame's sprite.
    */
   final void drawFrame(Graphics graphics, int glyph, int frame, int x, int y, int flags, int anchorX, int anchorY) {
      int px;
      int py;
      int entry = this.frameStarts[glyph] + frame;
      int frameFlagValue = this.frameFlags[entry] & 255;
      int spriteId = this.frameSpriteIds[entry] & 255;
      if ((this.formatFlags & 16384) != 0) {
         // The per-frame palette is left in paletteIndex after the call, so it also affects later
         // drawing until restored.
         this.paletteIndex = this.framePalettes[entry] & 255;
      }

      if ((flags & 1) != 0) {
         // Mirroring places the sprite's far edge at the mirrored offset: dx 4, width 10, x 100
         // gives 104 unmirrored (spanning 104 to 114) and 86 mirrored (spanning 86 to 96).
         px = x - (this.getFrameDx(entry) + this.getGlyphWidth(spriteId));
      } else {
         px = x + this.getFrameDx(entry);
      }

      if ((flags & 2) != 0) {
         py = y - (this.getFrameDy(entry) + this.getGlyphHeight(spriteId));
      } else {
         py = y + this.getFrameDy(entry);
      }

      this.drawPrimitive(graphics, spriteId, px, py, flags ^ frameFlagValue & 15);
   }

   /**
    * Section layout: 16-bit color format, palette count byte, palette size byte, the palette
    * entries, a 16-bit decode mode, then per glyph a length and that many pixel bytes.
    */
   private int readPalettes(int pos, byte[] data, int reserved1, int reserved2) {
      if ((this.formatFlags & 16777216) != 0) {
         if (pos >= data.length) {
            return pos;
         }

         short format = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
         this.paletteCount = data[pos++] & 255;
         this.paletteSize = data[pos++] & 255;
         // A size byte of 0 stands for 256 entries.
         if (this.paletteSize == 0) {
            this.paletteSize = 256;
         }

         if (this.palettes == null) {
            this.palettes = new int[18][];
         }

         int p;
         for(p = 0; p < this.paletteCount; ++p) {
            this.palettes[p] = new int[this.paletteSize];
            int j;
            int argb;
            short pixel;
            // Format -30584: 32-bit little-endian ARGB entries; any alpha byte below 255 sets
            // hasAlpha.
            if (format == -30584) {
               for(j = 0; j < this.paletteSize; ++j) {
                  if (((argb = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24)) & -16777216) != -16777216) {
                     this.hasAlpha = true;
                  }

                  this.palettes[p][j] = argb;
               }
            } else if (format == 17476) {
               for(j = 0; j < this.paletteSize; ++j) {
                  if (((pixel = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8))) & '\uf000') != '\uf000') {
                     this.hasAlpha = true;
                  }

                  this.palettes[p][j] = (pixel & '\uf000') << 16
                          | (pixel & '\uf000') << 12
                          | (pixel & 3840) << 12
                          | (pixel & 3840) << 8
                          | (pixel & 240) << 8
                          | (pixel & 240) << 4
                          | (pixel & 15) << 4
                          | pixel & 15;
               }
            } else if (format == 21781) {
               for(j = 0; j < this.paletteSize; ++j) {
                  pixel = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  argb = -16777216;
                  if ((pixel & 32768) != 32768) {
                     argb = 0;
                     this.hasAlpha = true;
                  }

                  this.palettes[p][j] = argb | (pixel & 31744) << 9 | (pixel & 992) << 6 | (pixel & 31) << 3;
               }
            } else if (format == 25861) {
               for(j = 0; j < this.paletteSize; ++j) {
                  pixel = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  argb = -16777216;
                  // magenta marks a transparent entry
                  if ((pixel & 65535) == 63519) {
                     argb = 0;
                     this.hasAlpha = true;
                  }

                  this.palettes[p][j] = argb | (pixel & 63488) << 8 | (pixel & 2016) << 5 | (pixel & 31) << 3;
               }
            }
         }

         this.decodeMode = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
         // Computes the index width from the palette size: size 16 gives mask 15 and shift 4, so
         // byte 0x35 repeats index 5 four times; size 256 gives shift 8, so each byte is one
         // pixel.
         if (this.decodeMode == 25840) {
            this.pixelMask = 1;
            this.pixelShift = 0;
            for(p = this.paletteSize - 1; p != 0; ++this.pixelShift) {
               p >>= 1;
               this.pixelMask <<= 1;
            }

            this.pixelMask -= 1;
         }

         int k;
         // Two passes over the same stream: the first assigns offsets and sums lengths, the second
         // copies the bytes into one array of the exact total.
         if (this.frameCount > 0) {
            this.pixelOffsets = new short[this.frameCount];
            int total = 0;
            int start = pos;

            int len;
            for(k = 0; k < this.frameCount; ++k) {
               if ((this.formatFlags & 128) != 0) {
                  // Lengths are 32-bit with bit 128, otherwise 16-bit.
                  len = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
               } else {
                  len = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
               }

               // Offsets are stored as shorts and read back unsigned by getPixelOffset, so every
               // glyph must start within the first 65535 bytes. Example: lengths 10, 0, 7 give
               // offsets 0, 10, 10 and a total of 17.
               this.pixelOffsets[k] = (short)total;
               total += len;
               pos += len;
            }

            // Rewinds to the first length for the copying pass.
            pos = start;
            this.packedPixels = new byte[total];

            for(k = 0; k < this.frameCount; ++k) {
               if ((this.formatFlags & 128) != 0) {
                  len = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
               } else {
                  len = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
               }

               System.arraycopy(data, pos, this.packedPixels, this.getPixelOffset(k), len);
               pos += len;
            }
         }
      }

      return pos;
   }

   /**
    * Builds images for palette set `set` over glyphs first to last (last -1 meaning all); with
    * source 0 or above it shares the Image objects of set source instead of decoding.
    */
   final void prepareImages(int set, int first, int last, int source) {
      if (this.images == null) {
         // One row per palette set, each row allocated on first use.
         this.images = new Image[this.paletteCount][];
      }

      if (this.frameCount == 0) {
         return;
      }

      if (last == -1) {
         last = this.frameCount - 1;
      }

      // Without the palette section there is nothing to decode and the call only runs garbage
      // collection.
      if ((this.formatFlags & 16777216) != 0) {
         if (this.images[set] == null) {
            this.images[set] = new Image[this.frameCount];
         }

         int k;
         if (source >= 0) {
            for(k = first; k <= last; ++k) {
               this.images[set][k] = this.images[source][k];
            }
         } else {
            // decodeGlyphPixels uses paletteIndex, so it is switched to the target set and
            // restored afterwards.
            int savedIndex = this.paletteIndex;
            this.paletteIndex = set;
            System.gc();

            for(k = first; k <= last; ++k) {
               // Only type-0 glyphs carry pixels; shape glyphs are left without an image.
               if (this.glyphTypes[k] == 0) {
                  int glyphWidth = this.getGlyphWidth(k);
                  int glyphHeight = this.getGlyphHeight(k);
                  int[] pixels;
                  if (glyphWidth > 0 && glyphHeight > 0 && (pixels = this.decodeGlyphPixels(k)) != null) {
                     boolean hasTransparency = false;
                     int count = glyphWidth * glyphHeight;

                     // Alpha processing is requested only when at least one pixel is not fully
                     // opaque.
                     for(int px = 0; px < count; ++px) {
                        if ((pixels[px] & -16777216) != -16777216) {
                           hasTransparency = true;
                           break;
                        }
                     }

                     this.images[set][k] = Image.createRGBImage(pixels, glyphWidth, glyphHeight, hasTransparency);
                  }
               }
            }

            System.gc();
            this.paletteIndex = savedIndex;
         }
      }

      System.gc();
   }

   final void releaseImage(int set, int index) {
      if (this.images != null && set < this.images.length) {
         // Index -1 drops the whole palette set; otherwise one glyph's image.
         if (index == -1) {
            this.images[set] = null;
         } else if (this.images[set] != null) {
            this.images[set][index] = null;
         }
      }

   }

   /**
    * Afterwards decodeGlyphPixels returns null, so only glyphs that already have an image in
    * images can still be drawn.
    */
   final void releasePixelData() {
      this.packedPixels = null;
      this.pixelOffsets = null;
      System.gc();
   }

   final void flush() {
   }

   /**
    * Linear scan of the (glyph, offset) pairs; returns -1 for a glyph without shape arguments.
    */
   private int findPrimitiveOffset(int glyph) {
      if (this.primitiveIndex != null) {
         for(int k = 0; k < this.primitiveIndex.length; k += 2) {
            if (this.primitiveIndex[k] == glyph) {
               return this.primitiveIndex[k + 1];
            }
         }
      }

      return -1;
   }

   /**
    * Image glyphs, and any glyph when graphics is null, take the image path; other types are drawn
    * as shapes in the glyph's color. graphics may be null only in recordMode 1 or 2.
    */
   void drawPrimitive(Graphics graphics, int glyph, int x, int y, int flags) {
      if (this.glyphTypes[glyph] == 0 || graphics == null) {
         int glyphWidth = this.getGlyphWidth(glyph);
         int glyphHeight = this.getGlyphHeight(glyph);
         // Recording mode only extends the bounds by the glyph's rectangle and draws nothing.
         if (recordMode == 1) {
            if (x < clipMinX) {
               clipMinX = x;
            }

            if (y < clipMinY) {
               clipMinY = y;
            }

            if (x + glyphWidth > clipMaxX) {
               clipMaxX = x + glyphWidth;
            }

            if (y + glyphHeight > clipMaxY) {
               clipMaxY = y + glyphHeight;
            }

         } else if (glyphWidth > 0 && glyphHeight > 0) {
            if (graphics != null) {
               int clipX = graphics.getClipX();
               int clipY = graphics.getClipY();
               int clipWidth = graphics.getClipWidth();
               int clipHeight = graphics.getClipHeight();
               // Glyphs entirely outside the current clip are skipped before any decoding.
               if (x + glyphWidth < clipX || y + glyphHeight < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight) {
                  return;
               }
            }

            Image image = null;
            // A prepared image for the current palette is used when present; otherwise the glyph
            // is decoded now with hasAlpha chosen for the whole palette set.
            if ((this.formatFlags & 16777216) != 0) {
               if (this.images != null && this.images[this.paletteIndex] != null) {
                  image = this.images[this.paletteIndex][glyph];
               }

               if (image == null) {
                  int[] pixels;
                  if ((pixels = this.decodeGlyphPixels(glyph)) == null) {
                     return;
                  }

                  image = Image.createRGBImage(pixels, glyphWidth, glyphHeight, this.hasAlpha);
               }

               int width = image.getWidth();
               int height = image.getHeight();
               // Keeps the image in images when this instance has a cache slot, possibly evicting
               // another cached image.
               this.cacheImage(glyph, image);
               // queueImage returns true only in recordMode 0; otherwise the image has been queued
               // or skipped and is not drawn here.
               if (this.queueImage(image, x, y, width, height, transformTable[flags & 7], 0, 0)) {
                  // No transform draws the image directly; any other transform draws the full
                  // image region through drawRegion.
                  if (transformTable[flags & 7] == 0) {
                     graphics.drawImage(image, x, y, 0);
                  } else {
                     graphics.drawRegion(image, 0, 0, width, height, transformTable[flags & 7], x, y, 0);
                  }
               }

            }
         }
      } else {
         graphics.setColor(this.glyphColors[glyph]);
         int offset;
         short startAngle;
         short arcAngle;
         short dx1;
         short dy1;
         short dx2;
         short dy2;
         switch(this.glyphTypes[glyph]) {
         case 1:
            graphics.drawRect(x, y, this.getGlyphWidth(glyph), this.getGlyphHeight(glyph));
            break;
         case 2:
            graphics.fillRect(x, y, this.getGlyphWidth(glyph), this.getGlyphHeight(glyph));
            break;
         case 3:
         case 4:
            // Arc arguments are start angle and arc angle in degrees as MIDP Graphics expects; a
            // glyph without stored arguments draws nothing.
            if ((offset = this.findPrimitiveOffset(glyph)) != -1) {
               startAngle = this.primitiveArgs[offset + 0];
               arcAngle = this.primitiveArgs[offset + 1];
               if (this.glyphTypes[glyph] == 3) {
                  graphics.drawArc(x, y, this.getGlyphWidth(glyph), this.getGlyphHeight(glyph), startAngle, arcAngle);
               } else {
                  graphics.fillArc(x, y, this.getGlyphWidth(glyph), this.getGlyphHeight(glyph), startAngle, arcAngle);
               }
            }
            break;
         case 6:
         case 7:
            if ((offset = this.findPrimitiveOffset(glyph)) != -1) {
               dx1 = this.primitiveArgs[offset + 0];
               dy1 = this.primitiveArgs[offset + 1];
               dx2 = this.primitiveArgs[offset + 2];
               dy2 = this.primitiveArgs[offset + 3];
               if (this.glyphTypes[glyph] == 6) {
                  // The outline is three lines between the draw position and the two offset
                  // vertices.
                  graphics.drawLine(x, y, x + dx1, y + dy1);
                  graphics.drawLine(x + dx1, y + dy1, x + dx2, y + dy2);
                  graphics.drawLine(x, y, x + dx2, y + dy2);
               } else {
                  graphics.fillTriangle(x, y, x + dx1, y + dy1, x + dx2, y + dy2);
               }
            }
            break;
         default:
            break;
         }

      }
   }

   private static void initTables() {
   }

   /**
    * Creates count empty rings; initCache must then size each slot before an instance uses it.
    */
   public static void allocateCache(int count) {
      cacheKeys = new short[count][];
      cacheOwners = new AnimationSequence[count][];
      cacheHeads = new int[count];
      cacheSizes = new int[count];
   }

   /**
    * Resets the slot's ring to size empty keys; cacheHeads is not reset, so it must still be below
    * size.
    */
   public static void initCache(int slot, int size) {
      cacheSizes[slot] = size;
      cacheKeys[slot] = new short[size];
      cacheOwners[slot] = new AnimationSequence[size];

      for(int k = 0; k < cacheKeys[slot].length; ++k) {
         cacheKeys[slot][k] = -1;
      }

   }

   // Ring cache: each key packs the palette set in the high bits and the frame in the low 10 bits
   private void cacheImage(int index, Object image) {
      // Already-stored images are not added to the ring a second time.
      if (this.cacheSlot >= 0) {
         if (this.images[this.paletteIndex][index] != null) {
            return;
         }

         int head = cacheHeads[this.cacheSlot];
         short key;
         // Decodes the key about to be overwritten; for example key 2085 is palette set 2, frame
         // 37, and that owner's image is cleared.
         int set = (key = cacheKeys[this.cacheSlot][head]) >> 10;
         int frame = key & 1023;
         AnimationSequence owner;
         if (key >= 0 && (owner = cacheOwners[this.cacheSlot][head]) != null) {
            owner.images[set][frame] = null;
         }

         // Frames are masked to 10 bits and the palette set shifted above them: palette 2, frame
         // 37 gives 2085.
         short newKey = (short)((index & 1023) + (this.paletteIndex << 10));
         cacheKeys[this.cacheSlot][head] = newKey;
         cacheOwners[this.cacheSlot][head] = this;
         // The head advances with wraparound: size 4 and head 3 give 0.
         cacheHeads[this.cacheSlot] = (cacheHeads[this.cacheSlot] + 1) % cacheSizes[this.cacheSlot];
         this.images[this.paletteIndex][index] = (Image)image;
      }
   }

   /**
    * Returns the shared decodeBuffer filled for this glyph with the current palette, or null once
    * pixel data is released or was never loaded.
    */
   private int[] decodeGlyphPixels(int glyph) {
      if (this.pixelOffsets == null) {
         return null;
      } else if (this.packedPixels == null) {
         return null;
      } else {
         this.decodePixels(this.packedPixels, this.getPixelOffset(glyph), this.getGlyphWidth(glyph), this.getGlyphHeight(glyph));
         return decodeBuffer;
      }
   }

   /**
    * Fills decodeBuffer with width times height colors from the current palette; the packed modes
    * write whole bytes, so the last byte may fill a few entries past that count.
    */
   private void decodePixels(byte[] data, int pos, int width, int height) {
      int outIndex = 0;
      int total = width * height;
      if (decodeBuffer == null) {
         decodeBuffer = new int[25000];
      }

      // With no palettes the buffer keeps its previous contents.
      if (this.palettes == null) {
         return;
      }

      int[] palette = this.palettes[this.paletteIndex];
      if (this.decodeMode == 25840) {
         // each byte holds a palette index in its low bits and a repeat count above them
         while(outIndex < total) {
            int value = data[pos++] & 255;
            int color = palette[value & this.pixelMask];
            int run = value >> this.pixelShift;
            while(run-- >= 0) {
               decodeBuffer[outIndex++] = color;
            }
         }
      } else if (this.decodeMode == 10225) {
         // values above 127 repeat the next index, smaller values are literal indices
         while(outIndex < total) {
            int value = data[pos++] & 255;
            if (value > 127) {
               int color = palette[data[pos++] & 255];

               for(value -= 128; value > 0; --value) {
                  decodeBuffer[outIndex++] = color;
               }
            } else {
               decodeBuffer[outIndex++] = palette[value];
            }
         }
      } else if (this.decodeMode == 22258) {
         // values above 127 start a run of literal indices, smaller values repeat the next index
         while(outIndex < total) {
            int value = data[pos++] & 255;
            if (value > 127) {
               for(value -= 128; value > 0; --value) {
                  decodeBuffer[outIndex++] = palette[data[pos++] & 255];
               }
            } else {
               int color = palette[data[pos++] & 255];

               for(; value > 0; --value) {
                  decodeBuffer[outIndex++] = color;
               }
            }
         }
      } else if (this.decodeMode == 5632) {
         // two 4-bit indices per byte
         while(outIndex < total) {
            byte packed = data[pos++];
            decodeBuffer[outIndex++] = palette[packed >> 4 & 15];
            decodeBuffer[outIndex++] = palette[packed & 15];
         }
      } else if (this.decodeMode == 1024) {
         // four 2-bit indices per byte
         while(outIndex < total) {
            byte packed = data[pos++];
            decodeBuffer[outIndex++] = palette[packed >> 6 & 3];
            decodeBuffer[outIndex++] = palette[packed >> 4 & 3];
            decodeBuffer[outIndex++] = palette[packed >> 2 & 3];
            decodeBuffer[outIndex++] = palette[packed & 3];
         }
      } else if (this.decodeMode == 512) {
         // eight 1-bit indices per byte
         while(outIndex < total) {
            byte packed = data[pos++];
            decodeBuffer[outIndex++] = palette[packed >> 7 & 1];
            decodeBuffer[outIndex++] = palette[packed >> 6 & 1];
            decodeBuffer[outIndex++] = palette[packed >> 5 & 1];
            decodeBuffer[outIndex++] = palette[packed >> 4 & 1];
            decodeBuffer[outIndex++] = palette[packed >> 3 & 1];
            decodeBuffer[outIndex++] = palette[packed >> 2 & 1];
            decodeBuffer[outIndex++] = palette[packed >> 1 & 1];
            decodeBuffer[outIndex++] = palette[packed & 1];
         }
      }
   }

   static int getMaxLineWidth() {
      return maxLineWidth;
   }

   /**
    * Layout: data[0] is the bucket count, then one (code, index) pair per bucket, then overflow
    * records of bucket, pair count and pairs, appended behind that bucket's first pair. Ends by
    * recomputing the text metrics.
    */
   final void setGlyphBuckets(short[] data) {
      this.bucketCount = data[0];
      this.glyphBuckets = new short[this.bucketCount][];
      int pos = 1;

      int cursor;
      int j;
      for(cursor = 0; cursor < this.bucketCount; ++cursor) {
         this.glyphBuckets[cursor] = new short[2];
         this.glyphBuckets[cursor][0] = data[pos++];
         this.glyphBuckets[cursor][1] = data[pos++];
      }

      cursor = pos;

      while(cursor < data.length) {
         short code = data[cursor++];
         short count = data[cursor++];
         // The merged bucket keeps the main pair at positions 0 and 1 and the overflow pairs after
         // it.
         short[] merged = new short[count * 2 + 2];
         merged[0] = this.glyphBuckets[code][0];
         merged[1] = this.glyphBuckets[code][1];

         for(j = 0; j < count; ++j) {
            merged[j * 2 + 2] = data[cursor++];
            merged[j * 2 + 3] = data[cursor++];
         }

         this.glyphBuckets[code] = merged;
      }

      this.computeMetrics();
   }

   final int getGlyphIndex(int code) {
      // The bucket is the code modulo the bucket count; for example 'A' (65) with 64 buckets goes
      // to bucket 1. Requires setGlyphBuckets with a count above 0.
      int bucket = code % this.bucketCount;
      // The main pair is checked first, then the overflow pairs in order.
      if (this.glyphBuckets[bucket][0] == code) {
         return this.glyphBuckets[bucket][1];
      } else {
         int pos = 2;

         int length;
         for(length = this.glyphBuckets[bucket].length; pos < length && this.glyphBuckets[bucket][pos] != code; pos += 2) {
         }

         // A code not found in its bucket maps to index 1.
         return pos >= length ? 1 : this.glyphBuckets[bucket][pos + 1];
      }
   }

   /**
    * Metrics come from the frames of point entry 0: frame 0's dy negated is the ascent, frame 1's
    * dy the descent; dy values -10, 3 and 5 give ascent 10, descent 3, line height 13 and line
    * spacing 2.
    */
   final void computeMetrics() {
      this.ascent = -this.getSpriteDy(0, 0);
      this.descent = this.getSpriteDy(0, 1);
      this.computeLineSpacing();
      this.lineHeight = this.ascent + this.descent;
      this.computeSpaceWidth();
   }

   final void computeLineSpacing() {
      this.lineSpacing = this.getSpriteDy(0, 2) - this.getSpriteDy(0, 1);
   }

   final void computeSpaceWidth() {
      // Advances come from the dx of a point entry's first frame, here the entry mapped to the
      // space character.
      this.spaceWidth = this.getSpriteDx(this.getGlyphIndex(32), 0);
   }

   // Returns the line count followed by (end index, width) pairs
   final short[] wrap(String text, int maxWidth) {
      if (wrapBuffer == null) {
         wrapBuffer = new short[100];
      }

      int length = text.length();
      short lineWidth = 0;
      // Entry 0 is reserved for the line count, so pairs start at 1.
      short outIndex = 1;
      short lastSpace = 0;
      int spaceSeen = 0;
      short runWidth = 0;
      boolean bold = this.boldEnabled;

      for(int index = 0; index < length; ++index) {
         char ch;
         if ((ch = text.charAt(index)) == ' ') {
            lineWidth += this.spaceWidth;
            lastSpace = (short)index;
            spaceSeen = 1;
            runWidth = 0;
            // Overflow on a space ends the line there: trailing spaces are taken off the width and
            // the next line starts at the first non-space after them.
            if (lineWidth > maxWidth) {
               spaceSeen = 0;

               int back;
               for(back = lastSpace; back >= 0 && text.charAt(back) == ' '; --back) {
                  lineWidth -= this.spaceWidth;
               }

               while(lastSpace < length && text.charAt(lastSpace) == ' ') {
                  ++lastSpace;
               }

               index = --lastSpace;
               wrapBuffer[outIndex++] = (short)(lastSpace + 1);
               wrapBuffer[outIndex++] = lineWidth;
               lineWidth = 0;
            }
         } else if (ch == '\n') {
            // The recorded end is the newline's own index; drawWrapped skips that newline when
            // starting the next line.
            wrapBuffer[outIndex++] = (short)index;
            wrapBuffer[outIndex++] = lineWidth;
            lineWidth = 0;
            runWidth = 0;
         } else {
            int code;
            int advance;
            if (ch < ' ') {
               // Code 1 takes its next character as a palette argument, which has no width.
               if (ch == 1) {
                  ++index;
                  continue;
               }

               // Other control characters are ignored; code 2 uses the next character directly as
               // the index.
               if (ch != 2) {
                  continue;
               }

               ++index;
               code = text.charAt(index);
            } else {
               code = this.getGlyphIndex((short)(ch & '\uffff'));
            }

            if (code >= this.getGlyphCount()) {
               code = 0;
            }

            advance = this.getSpriteDx(code, 0) + this.letterSpacing;
            if (bold) {
               ++advance;
            }

            runWidth += advance;
            // Overflow inside a word breaks after the last space; the width of the partial word
            // (runWidth) is removed from the recorded width, and the loop resumes at lastSpace + 1
            // to measure that word again on the new line.
            if ((lineWidth += advance) > maxWidth && spaceSeen != 0) {
               spaceSeen = 0;

               int backIdx;
               for(backIdx = lastSpace; backIdx >= 0 && text.charAt(backIdx) == ' '; --backIdx) {
                  lineWidth -= this.spaceWidth;
               }

               wrapBuffer[outIndex++] = (short)(lastSpace + 1);
               wrapBuffer[outIndex++] = (short)(lineWidth - runWidth);
               lineWidth = 0;
               index = lastSpace;
            }
         }
      }

      // A final line of zero width is not recorded, so text ending in a newline adds no empty
      // line.
      if (lineWidth != 0) {
         wrapBuffer[outIndex++] = (short)length;
         wrapBuffer[outIndex++] = lineWidth;
      }

      // outIndex is 1 + 2n after n lines, so halving it gives n.
      wrapBuffer[0] = (short)(outIndex / 2);
      return wrapBuffer;
   }

   /**
    * Draws lines firstLine onward from a wrap result by setting rangeStart and rangeEnd to each
    * line's slice and drawing it unaligned at a computed position; palette codes carry across
    * lines and the saved palette is restored at the end.
    */
   final void drawWrapped(Graphics graphics, String text, short[] lineData, int x, int y, int firstLine, int lineLimit, int flags) {
      short lineCount = lineData[0];
      int height = this.lineHeight;
      if (lineLimit == -1) {
         lineLimit = lineCount;
      }

      if (firstLine + lineLimit > lineCount) {
         lineLimit = lineCount - firstLine;
      }

      int step = this.lineSpacing + height;
      // Flag 32 anchors the block's last line at y and flag 2 centres the block, both using the
      // line step of lineSpacing + lineHeight.
      if ((flags & 32) != 0) {
         y -= step * (lineLimit - 1);
      } else if ((flags & 2) != 0) {
         y -= step * (lineLimit - 1) >> 1;
      }

      this.savedPaletteIndex = this.paletteIndex;
      int line = 0;

      for(int lineIndex = firstLine; lineIndex < lineCount && line <= lineLimit - 1; ++lineIndex) {
         // A line starts where the previous one ended, and its width sits right after its end in
         // lineData.
         rangeStart = lineIndex > 0 ? lineData[(lineIndex - 1) * 2 + 1] : 0;
         rangeEnd = lineData[lineIndex * 2 + 1];
         if (rangeStart < text.length() && text.charAt(rangeStart) == '\n') {
            ++rangeStart;
         }

         int lx = x;
         int ly = y + line * step;
         // 43 is flags 1, 2, 8 and 32; flag 8 right-aligns each line on x and flag 1 centres it
         // using the recorded width.
         if ((flags & 43) != 0) {
            if ((flags & 8) != 0) {
               lx = x - lineData[(lineIndex + 1) * 2];
            } else if ((flags & 1) != 0) {
               lx = x - (lineData[(lineIndex + 1) * 2] >> 1);
            }

            if ((flags & 32) != 0) {
               ly -= this.lineHeight;
            } else if ((flags & 2) != 0) {
               ly -= this.lineHeight >> 1;
            }
         }

         this.drawStringAligned(graphics, text, lx, ly, 0, false);
         ++line;
      }

      // The range is cleared so later measure and draw calls use whole strings again.
      rangeStart = -1;
      rangeEnd = -1;
      this.paletteIndex = this.savedPaletteIndex;
   }

   /**
    * The range stays in force for every later measure and draw call until it is set back to -1.
    */
   static void setRange(int start, int end) {
      rangeStart = start;
      rangeEnd = end;
   }

   final void measureText(String text) {
      this.measureLines(text, null);
   }

   /**
    * Reads either text or chars, whichever is not null, and writes the results to the static
    * maxLineWidth and blockHeight.
    */
   final void measureLines(String text, char[] chars) {
      if (text != null || chars != null) {
         maxLineWidth = 0;
         blockHeight = this.lineHeight;
         int lineW = 0;
         int useString = text != null ? 1 : 0;
         int start = rangeStart >= 0 ? rangeStart : 0;
         int end;
         if (useString != 0) {
            end = rangeEnd >= 0 ? rangeEnd : text.length();
         } else {
            end = rangeEnd >= 0 ? rangeEnd : chars.length;
         }

         boolean bold = this.boldEnabled;

         for(int pos = start; pos < end; ++pos) {
            char ch;
            int code;
            if ((ch = useString != 0 ? text.charAt(pos) : chars[pos]) > ' ') {
               code = this.getGlyphIndex(ch);
            } else {
               if (ch == ' ') {
                  // Spaces add only spaceWidth, without letterSpacing.
                  lineW += this.spaceWidth;
                  continue;
               }

               if (ch == '\n') {
                  if (lineW > maxLineWidth) {
                     maxLineWidth = lineW;
                  }

                  lineW = 0;
                  blockHeight += this.lineSpacing + this.lineHeight;
                  continue;
               }

               // Code 1 skips its palette argument; code 2 measures the next character as a raw
               // index.
               if (ch == 1) {
                  ++pos;
                  continue;
               }

               if (ch != 2) {
                  continue;
               }

               ++pos;
               code = useString != 0 ? text.charAt(pos) : chars[pos];
            }

            // Bold adds one pixel per glyph, matching the second copy drawStringChars draws one
            // pixel to the right.
            lineW += this.getSpriteDx(code, 0) + this.letterSpacing;
            if (bold) {
               ++lineW;
            }
         }

         if (lineW > maxLineWidth) {
            maxLineWidth = lineW;
         }

         // One letterSpacing is removed after the widest line's last glyph: advances 5 and 5 with
         // spacing 1 give 12 - 1 = 11.
         if (maxLineWidth > 0) {
            maxLineWidth -= this.letterSpacing;
         }

      }
   }

   final void drawString(Graphics graphics, String text, int x, int y, int flags) {
      // Restores the palette afterwards, so palette codes inside the string do not leak.
      this.drawStringAligned(graphics, text, x, y, flags, true);
   }

   final void drawStringAligned(Graphics graphics, String text, int x, int y, int flags, boolean restorePalette) {
      this.drawStringChars(graphics, text, null, x, y, flags, restorePalette);
   }

   /**
    * y is the top of the text block; the pen runs on the baseline y + ascent, and the text is
    * measured first so flags 8, 1, 32 and 2 can align it.
    */
   final void drawStringChars(Graphics graphics, String text, char[] chars, int x, int y, int flags, boolean restorePalette) {
      if (text != null || chars != null) {
         int baseY = y + this.ascent;
         int useString = text != null ? 1 : 0;
         this.measureLines(text, chars);
         if ((flags & 43) != 0) {
            if ((flags & 8) != 0) {
               x -= maxLineWidth;
            } else if ((flags & 1) != 0) {
               x -= maxLineWidth >> 1;
            }

            if ((flags & 32) != 0) {
               baseY -= blockHeight;
            } else if ((flags & 2) != 0) {
               baseY -= blockHeight >> 1;
            }
         }

         int penX = x;
         int penY = baseY;
         if (restorePalette) {
            this.savedPaletteIndex = this.paletteIndex;
         }

         int start = rangeStart >= 0 ? rangeStart : 0;
         int end;
         if (useString != 0) {
            end = rangeEnd >= 0 ? rangeEnd : text.length();
         } else {
            end = rangeEnd >= 0 ? rangeEnd : chars.length;
         }

         for(int pos = start; pos < end; ++pos) {
            char ch;
            int code;
            if ((ch = useString != 0 ? text.charAt(pos) : chars[pos]) > ' ') {
               code = this.getGlyphIndex(ch);
            } else {
               if (ch == ' ') {
                  if (this.underlineEnabled) {
                     int underlineGlyph = this.getGlyphIndex(95);
                     // Underline under a space draws the underscore glyph centred within the space
                     // width.
                     this.drawCellSimple(graphics, underlineGlyph, penX + (this.spaceWidth - this.getSpriteDx(underlineGlyph, 0) >> 1), penY, 0);
                  }

                  penX += this.spaceWidth;
                  continue;
               }

               if (ch == '\n') {
                  penX = x;
                  penY += this.lineSpacing + this.lineHeight;
                  continue;
               }

               if (ch == 1) {
                  char paletteCode;
                  ++pos;
                  // A palette argument below paletteCount selects that set; 255 returns to the
                  // palette saved at the start.
                  if ((paletteCode = useString != 0 ? text.charAt(pos) : chars[pos]) < this.paletteCount) {
                     this.paletteIndex = paletteCode;
                  }

                  if (paletteCode == 255) {
                     this.paletteIndex = this.savedPaletteIndex;
                  }
                  continue;
               }

               if (ch != 2) {
                  continue;
               }

               ++pos;
               code = useString != 0 ? text.charAt(pos) : chars[pos];
            }

            int glyph = code;
            this.drawCellSimple(graphics, glyph, penX, penY, 0);
            if (this.underlineEnabled) {
               int underlineGlyph = this.getGlyphIndex(95);
               this.drawCellSimple(graphics, underlineGlyph, penX + (this.getSpriteDx(glyph, 0) - this.getSpriteDx(underlineGlyph, 0) >> 1), penY, 0);
            }

            // Bold draws the glyph a second time one pixel right, and that pixel becomes part of
            // the advance.
            if (this.boldEnabled) {
               ++penX;
               this.drawCellSimple(graphics, glyph, penX, penY, 0);
            }

            penX += this.getSpriteDx(glyph, 0) + this.letterSpacing;
         }

         if (restorePalette) {
            this.paletteIndex = this.savedPaletteIndex;
         }

      }
   }

   final void setPalette(int index) {
      // Indices at or above paletteCount leave the palette unchanged.
      if (index < this.paletteCount) {
         this.paletteIndex = index;
      }

   }

   /**
    * Returns true when the caller should draw the image itself (recordMode 0); in recordMode 2 it
    * stores the image, position, size and transform in the current pending bank and returns false.
    */
   private boolean queueImage(Object image, int x, int y, int width, int height, int transform, int anchorX, int anchorY) {
      if (image == null) {
         return false;
      } else if (recordMode == 0) {
         return true;
      } else {
         if (recordMode == 2) {
            this.pendingImages[pendingBank][pendingCount] = image;
            this.pendingX[pendingBank][pendingCount] = (short)x;
            this.pendingY[pendingBank][pendingCount] = (short)y;
            this.pendingWidths[pendingBank][pendingCount] = (short)width;
            this.pendingHeights[pendingBank][pendingCount] = (short)height;
            this.pendingFlags[pendingBank][pendingCount] = transform;
            ++pendingCount;
         }

         return false;
      }
   }

   static {
      paletteHeader = new byte[]{8, 3, 0, 0, 0};
      iendTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
      zlibHeader = new byte[]{120, -100, 1};
      crcTable = new int[256];
      initTables();
      // -1 means no text range is active.
      rangeStart = -1;
      rangeEnd = -1;
      pendingCount = -1;
      pendingBank = -1;
      // Images are drawn directly until recordMode is changed.
      recordMode = 0;
      transformTable = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
      tempInts = new int[4];
   }
}
