package mivivia;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * The meter's 128×64 LCD: everything is drawn into a frame buffer, and refresh() puts it on
 * MiviViaJFrame.lcdPanel at 2× in the backlight's colour. Rows are 8 px; text cells 6×8 px.
 */
final class LcdDisplay {
   /** 5×7 glyphs of 0x20..0x7F, five column bytes each (bit 0 the top row); '$' is ² and 0x7F ÷. */
   static final String FONT = "000000000000005f00000007000700147f147f141219151200231308646236495522500609090600001c2241000041221c00"
      + "14083e081408083e080800503000000808080808006060000020100804023e4141413e00427f400042615149462141454b31"
      + "1814127f1027454545393c4a49493001710905033649494936064949291e0036360000005636000008142241001414141414"
      + "00412214080201510906324979413e7e0909097e7f494949363e414141227f4141221c7f494949417f090909013e4149497a"
      + "7f0808087f00417f41002040413f017f081422417f404040407f020c027f7f0408107f3e4141413e7f090909063e4151215e"
      + "7f09192946464949493101017f01013f4040403f1f2040201f3f4038403f631408146307087008076151494543007f414100"
      + "02040810200041417f0004020102044040404040000102040020545454787f484444383844444420384444487f3854545418"
      + "087e0901020c5252523e7f0804047800447d40002040443d007f1028440000417f40007c041804787c080404783844444438"
      + "7c14141408081414187c7c080404084854545420043f4440203c4040207c1c2040201c3c4030403c44281028440c5050503c"
      + "4464544c44000836410000007f00000041360800080408100808082a0808";
   /** 3×5 glyphs of SMALL_CHARS for drawSmallText, three column bytes each. */
   private static final String SMALL_CHARS = "0123456789.:%XYZ";
   /**
    * Three bytes per character of SMALL_CHARS, in the same order.
    */
   private static final String SMALL_FONT = "1f111f121f101d151711151f07041f17151d1f151d0119071f151f17151f00100000"
      + "0a001904131b041b031c03191513";
   /** Column widths of the large and medium digits. */
   private static final int[] LARGE = {3, 3, 3, 3, 3}, MEDIUM = {2, 1, 2, 1, 2};
   /** Symbols, column bytes: 0 the recording mark, 1 the shift arrow. */
   private static final int[][] SYMBOLS = {{0x1c, 0x3e, 0x7f, 0x7f, 0x7f, 0x3e, 0x1c}, {0x04, 0x06, 0x7f, 0x06, 0x04}};
   static final Color INK = new Color(0x1c, 0x24, 0x18);
   private static final Color LIT = new Color(0xa4, 0xdc, 0x50), UNLIT = new Color(0x90, 0x9c, 0x84);

   /**
    * Indexed [y][x]: 64 rows of 128 pixels.
    */
   private final boolean[][] pixels = new boolean[64][128];
   private boolean backlight;

   void setBacklight(boolean on) { backlight = on; }

   /** Puts the frame buffer on the LCD panel, then empties the buffer for the next screen. */
   void refresh() {
      // Each LCD pixel becomes a 2×2 block, so 128×64 becomes 256×128.
      BufferedImage screen = new BufferedImage(256, 128, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = screen.createGraphics();
      g.setColor(backlight ? LIT : UNLIT);
      g.fillRect(0, 0, 256, 128);
      g.setColor(INK);
      for (int y = 0; y < 64; ++y)
         for (int x = 0; x < 128; ++x)
            if (pixels[y][x]) g.fillRect(2 * x, 2 * y, 2, 2);
      g.dispose();
      ImageIcon icon = new ImageIcon(screen);
      // The image is built on the calling thread; only setIcon runs on the event thread.
      SwingUtilities.invokeLater(() -> MiviViaJFrame.lcdPanel.setIcon(icon));
      // Because the buffer is emptied here, every screen must be drawn whole before each refresh.
      clear();
   }

   void clear() {
      for (boolean[] line : pixels) Arrays.fill(line, false);
   }

   /** Text in 6×8 cells from pixel x of the row; each cell is written whole. */
   void drawText(String text, int row, int x) {
      for (int i = 0; i < text.length(); ++i) {
         // The cell is cleared first so earlier pixels don't show through. The glyph is 5 px wide
         // and the sixth column stays blank as the gap.
         fill(x + 6 * i, 8 * row, 6, 8, false);
         drawGlyph(text.charAt(i), x + 6 * i, 8 * row);
      }
   }

   /** Text in the small font, in the top five pixels of the row. */
   void drawSmallText(String text, int row, int x) {
      for (int i = 0; i < text.length(); ++i) {
         // A character not in SMALL_CHARS draws nothing but still takes its 4 px cell (3 columns
         // plus 1 gap).
         int index = SMALL_CHARS.indexOf(text.charAt(i));
         for (int col = 0; index >= 0 && col < 3; ++col)
            drawColumn(hexByte(SMALL_FONT, 3 * index + col), x + 4 * i + col, 8 * row, 1);
      }
   }

   /** A bar under the row's small text from x 77, percent / 2 px long. */
   void drawBar(int percent, int row) { fill(77, 8 * row + 6, percent / 2, 2, true); }

   /** The ISO value in large digits on rows 2..4 from x. */
   void drawLargeValue(String text, int x) { drawScaled(text, x, 17, LARGE, 3, 3); }

   /** The ISO value in medium digits on rows 1..3 from x. */
   void drawMediumValue(String text, int x) { drawScaled(text, x, 13, MEDIUM, 2, 2); }

   /** Row 4: a frame with a bar proportional to ratio, clamped to 0..1. */
   void drawAlarmBar(float ratio) {
      // A 128×6 frame at y 33, its 126×4 inside cleared and then filled; a ratio of 0.5 fills 63
      // px.
      fill(0, 33, 128, 6, true);
      fill(1, 34, 126, 4, false);
      fill(1, 34, (int) (126 * Math.max(0f, Math.min(1f, ratio))), 4, true);
   }

   void drawSymbol(int x, int row, int n) {
      // n is an index into SYMBOLS: 0 or 1.
      for (int col = 0; col < SYMBOLS[n].length; ++col) drawColumn(SYMBOLS[n][col], x + col, 8 * row, 1);
   }

   /** The filter mark in row 0, only for a probe with a filter; filled when the filter is on. */
   void drawFilter(boolean on, boolean filterProbe) {
      if (!filterProbe) return;
      drawText("F", 0, 67);
      // Inverts the 7×8 block at x 66..72, which covers the 'F' cell at 67..72 and one column to
      // its left.
      if (on)
         for (int y = 0; y < 8; ++y)
            for (int x = 66; x < 73; ++x) pixels[y][x] = !pixels[y][x];
   }

   void drawShift(boolean on) {
      if (on) drawSymbol(82, 0, 1);
   }

   /** A battery in row 0 with level (0..4) segments. */
   void drawBattery(int level) {
      // Outline 18×6 at x 107 with the tip at x 125..126. Segments are 3 px wide every 4 px from x
      // 109. A level above 4 draws 4 segments and a negative level draws none.
      fill(107, 1, 18, 6, true);
      fill(108, 2, 16, 4, false);
      fill(125, 3, 2, 2, true);
      for (int i = 0; i < level && i < 4; ++i) fill(109 + 4 * i, 3, 3, 2, true);
   }

   /** Glyphs with each column widths[col] px wide and each row height px tall. */
   private void drawScaled(String text, int x, int y, int[] widths, int height, int gap) {
      // Each glyph takes the sum of its column widths plus gap. Large digits are 15 + 3 = 18 px
      // and a large '.' is 6 + 3 = 9 px; medium digits are 8 + 2 = 10 px.
      for (int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         // a narrow decimal point: the glyph's two dot columns only
         for (int col = c == '.' ? 1 : 0; col < (c == '.' ? 3 : 5); ++col)
            for (int w = 0; w < widths[col]; ++w, ++x) drawColumn(glyphColumn(c, col), x, y, height);
         // x has already moved one pixel for each drawn column.
         x += gap;
      }
   }

   private void drawGlyph(char c, int x, int y) {
      for (int col = 0; col < 5; ++col) drawColumn(glyphColumn(c, col), x + col, y, 1);
   }

   private static int glyphColumn(char c, int col) {
      // Characters outside 0x20..0x7F draw as the first glyph, the space.
      return hexByte(FONT, 5 * (c >= 0x20 && c <= 0x7F ? c - 0x20 : 0) + col);
   }

   /** Byte n of a font written as hex. */
   private static int hexByte(String font, int n) {
      // Byte n is the two hex digits at 2n and 2n + 1.
      return Integer.parseInt(font.substring(2 * n, 2 * n + 2), 16);
   }

   private void drawColumn(int bits, int x, int y, int scale) {
      // Bit 0 is the top pixel. Each bit is stretched to scale rows, so bit b starts at y + b *
      // scale.
      for (int bit = 0; bit < 8; ++bit)
         if ((bits >> bit & 1) != 0) fill(x, y + bit * scale, 1, scale, true);
   }

   private void fill(int x, int y, int width, int height, boolean on) {
      // Clipped to the 128×64 buffer: parts off the screen are dropped instead of throwing.
      for (int j = Math.max(0, y); j < Math.min(64, y + height); ++j)
         for (int i = Math.max(0, x); i < Math.min(128, x + width); ++i) pixels[j][i] = on;
   }
}
