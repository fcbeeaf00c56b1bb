package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class BitmapFont
{
  private Image sheet = null;
  private int[] glyphs = null;

  public int height = 0;
  public int spacing = 0;
  public int spaceWidth = 0;

  /**
   * Construct an instance of BitmapFont.
   */
  public BitmapFont(Image img)
  {
    // Retain image containing font graphics
    sheet = img;
  }

  /**
   * Load a Font resource from the given stream.
   */
  public final void load(DataInputStream dis) throws IOException
  {
    // Unused header field
    dis.readUnsignedByte();

    // Glyph metrics
    height = dis.readUnsignedByte();
    spacing = dis.readUnsignedByte();
    spaceWidth = dis.readUnsignedByte();

    // Create glyph structures
    glyphs = new int[223];
    // One packed int per character code from 33 to 255 (33 + 223 - 1 = 255).
    for (int i = 0; i < 223; i++)
      glyphs[i] = dis.readInt();
  }

  /**
   * Extract the X coordinate of a glyph.
   */
  private static int sheetX(int glyph)
  {
    // Packing: bits 0-7 hold the sheet x, 8-15 the sheet y, 16-21 the width, 22-26 the height and
    // 27-31 the y offset.
    return glyph & 0xFF;
  }

  /**
   * Extract the Y coordinate of a glyph.
   */
  private static int sheetY(int glyph)
  {
    return (glyph & 0xFF00) >> 8;
  }

  /**
   * Extract the width of a glyph.
   */
  private static int glyphWidth(int glyph)
  {
    return (glyph & 0x3F0000) >> 16;
  }

  /**
   * Extract the height of a glyph.
   */
  private static int glyphHeight(int glyph)
  {
    return (glyph & 0x7C00000) >> 22;
  }

  /**
   * Extract the Y drawing offset of a glyph.
   */
  private static int yOffset(int glyph)
  {
    // The unsigned shift keeps the top-bit field in the range 0-31 instead of going negative.
    return (glyph & 0xF8000000) >>> 27;
  }

  /**
   * Return the width of the given string as a bitmap font.
   */
  public final int stringWidth(String str)
  {
    return substringWidth(str, 0, str.length());
  }

  /**
   * Return the width of the given substring as a bitmap font.
   */
  private int substringWidth(String str, int start, int len)
  {
    // Measure the given string
    int maxLen;
    int accum = 0;

    // Clamp substring length to string limits
    if ((maxLen = start + len) > str.length())
      maxLen = str.length();

    for (int i = start; i < maxLen; i++)
    {
      char c;
      int glyph;

      // Retrieve current character
      c = str.charAt(i);

      // Printable character?
      if (c >= 33)
      {
        // Look up glyph in font
        if ((glyph = glyphs[c - 33]) != 0xFFFFFFFF)
          accum += glyphWidth(glyph) + spacing;
      }
      else
        accum += spaceWidth;
    }

    return accum;
  }

  /**
   * Draw the given string using the font.
   */
  public final void drawText(Graphics g, String str, int x, int y)
  {
    // These advance rules must match substringWidth, or layout widths will differ from what is
    // drawn.
    for (int i = 0; i != str.length(); i++)
    {
      char c;
      int glyph;

      // Retrieve current character
      c = str.charAt(i);

      // Printable character?
      if (c >= 33)
      {
        // Look up glyph in font
        if ((glyph = glyphs[c - 33]) != 0xFFFFFFFF)
        {
          // Draw glyph to buffer
          g.drawRegion(sheet, x, y + yOffset(glyph), 
              glyphWidth(glyph), glyphHeight(glyph),
              sheetX(glyph), sheetY(glyph));

          // Advance to next Glyph
          x += glyphWidth(glyph) + spacing;
        }
      }
      else
        x += spaceWidth;
    }
  }
}
