package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A table widget that supports horizontal and vertical scrolling.
 */
public final class ScrollTable extends Widget
{
  /** Widget options flags. */
  public int flags;

  /** Color table. */
  public int[] colors = new int[10];

  /** Image resources. */
  public Image vArrowUp;
  public Image vArrowDown;
  public Image hArrowLeft;
  public Image hArrowRight;

  /** Table properties. */
  public int columnCount;
  public int rowCount;
  public int colGap;
  public int rowGap;
  public int contentWidth;
  public int contentHeight;

  /** Visible area. */
  public int firstColumn;
  public int firstRow;
  public int lastColumn;
  public int lastRow;

  /** Column widths. */
  public int[] columnWidths;

  /** Table dimensions: x, y, w, h. */
  public Rect viewport = new Rect();
  public Rect hScrollBar = new Rect();
  public Rect vScrollBar = new Rect();
  public int hThumbLength;
  public int hThumbOffset;
  public int vThumbLength;
  public int vThumbOffset;

  /** Currently selected row. */
  public int selectedRow;

  /** If true, a header row exists. */
  public boolean hasHeader;

  /** Per-row fonts. */
  private BitmapFont[] rowRenderers;

  /** Per-row color styles. */
  private int[] rowStyles;

  /** Cell text, indexed by row and column. */
  private String[][] cells;

  /** Cell text alignment, indexed by row and column. */
  private int[][] cellAlign;

  /** Cell flags, indexed by row and column. */
  private byte[][] cellFlags;

  /** Scratch rectangle. */
  private Rect scratch = new Rect();

  /**
   * Construct a scroll table.
   */
  public ScrollTable(FixedMath math)
  {
    super(math);
  }

  /**
   * Set dimensions of this table.
   */
  public final void setDimensions(int cols, int rows, int gapX, int gapY, boolean header) throws IOException
  {
    // Copy row and column counts
    columnCount = cols;
    rowCount = rows;
    selectedRow = 0;

    // Copy gap thicknesses
    colGap = gapX;
    rowGap = gapY;

    // Determine whether a header row exists
    hasHeader = header;

    // Create per-row data
    int trueRows;
    // The header row, when present, is stored after the data rows at index rowCount, so per-row
    // arrays get one extra slot.
    trueRows = rowCount + (hasHeader ? 1 : 0);
    rowRenderers = new BitmapFont[trueRows];
    rowStyles = new int[trueRows];

    // Create per-cell data
    cells = new String[trueRows][];
    cellAlign = new int[trueRows][];

    // Create column width array
    columnWidths = new int[columnCount];

    // Create per-cell flags
    cellFlags = new byte[rowCount][columnCount];

    // Setup each row
    for (int row = 0; row < trueRows; row++)
      initRow(row, colors[2], columnCount);
  }

  /**
   * Free the non-image resources associated with this table.
   */
  public final void release()
  {
    // Free all allocated non-image memory
    rowRenderers = null;
    rowStyles = null;
    cells = null;
    cellAlign = null;
    columnWidths = null;
    cellFlags = null;
  }

  /**
   * Reports whether this widget is supported; always true.
   */
  public static boolean isSupported()
  {
    return true;
  }

  /**
   * Recompute the bounds of this table.
   */
  public final void layout(boolean setWidth, boolean setHeight, boolean resetOrigin)
  {
    // Reset content size
    contentWidth = 0;
    contentHeight = 0;

    // Reset column widths
    for (int col = 0; col < columnCount; col++)
      columnWidths[col] = 0;

    // Find maximum string width and total content height
    int headerHeight = 0;
    for (int row = 0; row < rowCount; row++)
    {
      String str;
      BitmapFont font;
      int strWidth;

      font = getRenderer(row);

      // Once per column
      for (int col = 0; col < columnCount; col++)
      {
        // Find the width of this cell's text
        if ((str = cells[row][col]) != null)
          if ((strWidth = font.stringWidth(str)) > columnWidths[col])
            columnWidths[col] = strWidth;
      }

      // Update content height
      contentHeight += font.height + rowGap;
    }

    // If we have a header row, we need to do a second pass over the columns
    if (hasHeader)
    {
      String str;
      BitmapFont font;
      int strWidth;

      // The header's font and cells live at index rowCount, one past the last data row.
      font = getRenderer(rowCount);

      for (int col = 0; col < columnCount; col++)
      {
        if ((str = cells[rowCount][col]) != null)
          if ((strWidth = font.stringWidth(str)) > columnWidths[col])
            columnWidths[col] = strWidth;
      }

      // Header height is kept apart from contentHeight here and only added after the data-row sum.
      headerHeight += (font.height + rowGap);
    }

    // Determine maximum width
    for (int col = 0; col < columnCount; col++)
      contentWidth += columnWidths[col] + colGap;

    // Adjust for header
    contentHeight += headerHeight;

    // Set viewport bounds
    viewport.set(0, 0, contentWidth, contentHeight);

    // Initialize viewport; flag 8 marks horizontal scrolling, 0x10 vertical scrolling
    flags &= ~(8 | 0x10);
    if (viewport.width > getAvailableWidth())
    {
      // The viewport is clipped to the available area, and flag 8 records that horizontal
      // scrolling is needed.
      viewport.width = getAvailableWidth();
      flags |= 8;
    }

    if (viewport.height > getAvailableHeight())
    {
      viewport.height = getAvailableHeight();
      flags |= 0x10;
    }

    // Flag 0x20 hides the scroll bars
    if ((flags & 8) != 0
        && (flags & 0x20) == 0
        && (flags & 0x10) != 0)
    {
      // A 9-pixel strip is reserved for the other bar only when both directions scroll and the
      // bars are shown.
      viewport.width -= 9;
    }

    if ((flags & 0x10) != 0
        && (flags & 0x20) == 0
        && (flags & 8) != 0)
    {
      viewport.height -= 9;
    }

    // Reposition horizontal scrolling elements
    if ((flags & 8) != 0)
    {
      // The track loses 18 pixels, a 9-pixel arrow slot at each end.
      int maxThumbLength = viewport.width - 18;

      // The thumb scales with the visible share of the content; for example, viewport 100 and
      // content 200 give 100 * 82 / 200 = 41.
      hThumbLength = (viewport.width * maxThumbLength) / contentWidth;
      hThumbOffset = 0;

      // The horizontal bar sits directly below the viewport.
      hScrollBar.set(0, viewport.height, viewport.width, 9);
    }

    // Reposition vertical scrolling elements
    if ((flags & 0x10) != 0)
    {
      int maxThumbLength = viewport.height - 18;

      vThumbLength = (viewport.height * maxThumbLength) / contentHeight;
      vThumbOffset = 0;

      // The vertical bar sits directly right of the viewport.
      vScrollBar.set(viewport.width, 0, 9, viewport.height);
    }

    // Adjust Widget size
    if (setWidth || setHeight)
    {
      scratch.copy(viewport);

      if ((flags & 8) != 0
          && (flags & 0x20) == 0)
      {
        // The widget's size includes the 9-pixel bar, unless flag 0x20 hides the bars.
        scratch.height += 9;
      }

      if ((flags & 0x10) != 0
          && (flags & 0x20) == 0)
      {
        scratch.width += 9;
      }

      int maxWidth = getAvailableWidth();
      int maxHeight = getAvailableHeight();

      // Without setWidth the width always becomes the full available width; with it, the content
      // width is capped at that limit.
      if (!setWidth || scratch.width > maxWidth)
        scratch.width = maxWidth;

      if (!setHeight || scratch.height > maxHeight)
        scratch.height = maxHeight;

      setSize(scratch.width, scratch.height);
    }

    // Reset scroll state
    if (resetOrigin)
    {
      firstColumn = 0;
      firstRow = 0;
      lastColumn = 0;
      lastRow = 0;
    }

    // Restore scroll state
    scrollBy(0, 0);
  }

  /**
   * Return the row index in use by the header, or -1 if no header is currently set.
   */
  public final int getHeaderRow()
  {
    // Index rowCount addresses the header in setCell, setAlign and setRenderer.
    return hasHeader ? rowCount : -1;
  }

  /**
   * Set a color table value.
   */
  public final void setColor(int index, int value)
  {
    colors[index] = value;
  }

  /**
   * Set a rendering option.
   */
  public final void setFlag(int flag)
  {
    flags |= flag;
  }

  /**
   * Clear a rendering option.
   */
  public final void clearFlag(int flag)
  {
    flags &= ~flag;
  }

  /**
   * Scroll the table to the given origin.
   */
  private void scrollTo(int newX, int newY)
  {
    // The header is drawn above every visible row, so its height is taken from the space left for
    // data rows.
    int headerHeight = hasHeader ? getRenderer(rowCount).height + rowGap : 0;

    // Scroll table origin to the given position
    firstColumn = Math.max(FixedMath.clamp(newX, 0, columnCount - 1), 0);
    firstRow = Math.max(FixedMath.clamp(newY, 0, rowCount - 1), 0);

    // Normalize table origin to fill the viewport
    for (;;)
    {
      int widthTaken;

      lastColumn = columnAt(firstColumn, viewport.width);
      lastRow = rowAt(firstRow, viewport.height - headerHeight);

      // Move table origin to the left
      if (firstColumn > 0)
      {
        widthTaken = 0;
        for (int col = 0; col <= lastColumn - firstColumn; col++)
          widthTaken += columnWidths[firstColumn + col] + colGap;

        // The earlier column is counted with only half its gap.
        if (widthTaken + (columnWidths[firstColumn - 1] + (colGap >> 1)) <= viewport.width)
        {
          firstColumn--;
          continue;
        }
      }

      // Move table origin upwards
      if (firstRow > 0)
      {
        widthTaken = 0;
        for (int row = 0; row <= lastRow - firstRow; row++)
          widthTaken += rowRenderers[firstRow + row].height + rowGap;

        // Rows count their full gap, unlike the column test above.
        if (widthTaken + (rowRenderers[firstRow - 1].height + rowGap) <= viewport.height - headerHeight)
        {
          firstRow--;
          continue;
        }
      }

      break;
    }

    // Reposition horizontal scrolling elements
    if ((flags & 8) != 0)
    {
      int maxOffset;
      int hidden;

      // maxOffset is the track length left for the thumb to travel; for example, 5 hidden columns,
      // maxOffset 50 and firstColumn 2 give 2 * 50 / 5 = 20.
      maxOffset = viewport.width - hThumbLength - 18;
      // When every column is visible, hidden is 0; this branch avoids dividing by zero.
      if ((hidden = columnCount - (lastColumn - firstColumn + 1)) != 0)
        hThumbOffset = (firstColumn * maxOffset) / hidden;
      else
        hThumbOffset = 0;
    }

    // Reposition vertical scrolling elements
    if ((flags & 0x10) != 0)
    {
      int maxOffset;
      int hidden;

      maxOffset = viewport.height - vThumbLength - 18;
      if ((hidden = rowCount - (lastRow - firstRow + 1)) != 0)
        vThumbOffset = (firstRow * maxOffset) / hidden;
      else 
        vThumbOffset = 0;
    }

    // Release off-screen cells that carry flag 1
    for (int row = 0; row < rowCount; row++)
      for (int col = 0; col < columnCount; col++)
      {
        // Cells flagged 1 lose their text once scrolled out of view, and the caller must set them
        // again to show them later.
        if ((cellFlags[row][col] & 1) != 0)
        {
          if (row < firstRow || row > lastRow || col < firstColumn || col > lastColumn)
            cells[row][col] = null;
        }
      }

    // Redraw all visible elements
    repaint();
  }

  /**
   * Scroll the table by the given offset.
   */
  public final void scrollBy(int deltaX, int deltaY)
  {
    // A zero delta re-clamps the origin, renormalizes it and updates the thumbs.
    scrollTo(firstColumn + deltaX, firstRow + deltaY);
  }

  /**
   * Select/deselect a row.
   */
  public final int selectRow(int row)
  {
    // Move cursor to given row
    if (row >= 0 && row < rowCount)
      selectedRow = row;

    // Report current row
    return selectedRow;
  }

  /**
   * Return the column number at the given X coordinate.
   */
  private int columnAt(int startCol, int x)
  {
    int totalWidth;
    int col;

    for (col = startCol, totalWidth = 0; col < columnCount; col++)
    {
      totalWidth += columnWidths[col] + colGap;
      if (x < totalWidth)
        return col;
    }

    // An offset past the last column yields the last column, as does a start index at or beyond
    // columnCount.
    return columnCount - 1;
  }

  /**
   * Return the row number at the given Y coordinate.
   */
  private int rowAt(int startRow, int y)
  {
    int totalHeight;
    int row;

    for (row = startRow, totalHeight = 0; row < rowCount; row++)
    {
      totalHeight += rowRenderers[row].height + rowGap;
      if (y < totalHeight)
        return row;
    }

    // An offset past the last row yields the last row.
    return rowCount - 1;
  }

  /**
   * Render a table to the display.
   */
  public final void paint(Graphics g)
  {
    // Move to origin
    g.translate(getX(), getY());
    g.saveClip();

    // Render in-bounds contents
    if (g.clipTo(viewport))
    {
      // Draw table background
      fillArea(g, viewport, 0);

      // Highlight alternating rows
      if ((flags & 2) != 0)
      {
        // Bands span contentWidth; the viewport clip trims any part wider than the view.
        scratch.x = 0;
        scratch.y = 0;
        scratch.width = contentWidth;

        if (hasHeader)
          scratch.y += getRenderer(rowCount).height + rowGap;

        for (int row = firstRow; row <= lastRow; row++)
        {
          scratch.height = getRenderer(row).height + rowGap;

          // Parity comes from the absolute row index, so the striping stays with the rows as they
          // scroll.
          if ((row & 0x01) != 0)
            fillArea(g, scratch, 8);

          scratch.y += scratch.height;
        }
      }

      // Highlight alternating columns
      if ((flags & 4) != 0)
      {
        scratch.x = 0;
        scratch.y = 0;
        // Column bands start at y 0 and span contentHeight, which includes the header.
        scratch.height = contentHeight;

        for (int col = firstColumn; col <= lastColumn; col++)
        {
          scratch.width = columnWidths[col] + colGap;

          if ((col & 0x01) != 0)
            fillArea(g, scratch, 9);

          scratch.x += scratch.width;
        }
      }

      // Highlight selected row
      if (((flags & 1) != 0
          || (flags & 0x40) != 0)
          && selectedRow >= firstRow && selectedRow <= lastRow)
      {
        // The highlight is inset one pixel on each side.
        scratch.x = 1;
        scratch.y = 0;
        scratch.width = contentWidth - 2;

        if (hasHeader)
          scratch.y += getRenderer(rowCount).height + rowGap;

        // The offset multiplies firstRow's height, so it lines up with the rows only when visible
        // rows share one height.
        scratch.height = getRenderer(firstRow).height + rowGap;
        scratch.y += scratch.height * (selectedRow - firstRow);

        // Flag 1 fills and outlines the selection; flag 0x40 alone only outlines it.
        if ((flags & 1) != 0)
          fillArea(g, scratch, 6);

        drawOutline(g, scratch, 7);
      }

      // Display cell content
      int x = 0;

      for (int col = firstColumn; col <= lastColumn; col++)
      {
        int y = 0;
        BitmapFont font;
        String str;
        int w;

        // Draw cell header if necessary
        if (hasHeader)
        {
          font = getRenderer(rowCount);
          if ((str = cells[rowCount][col]) != null)
          {
            int dx, dy;

            w = font.stringWidth(str);
            dx = x + (colGap >> 1);
            dy = rowGap >> 1;

            // Alignment -1 is left and 1 is right; any other value, including the default 0,
            // centers the text.
            switch (cellAlign[rowCount][col])
            {
              case -1:
                // Left aligned, no offset
                break;

              // For example, colGap 4, width 30 and text 20 give dx = x + 7.
              default:
                // Centered
                dx = x + ((colGap + columnWidths[col] - w) >> 1);
                break;

              case 1:
                // Right alignment keeps the half-gap inset and pushes the text to the column's
                // right edge.
                dx += columnWidths[col] - w;
                break;
            }

            font.drawText(g, str, dx, dy);
          }

          // y advances past the header even when its cell is empty, so data rows stay aligned
          // across columns.
          y += (font.height + rowGap);
        }

        // Draw rows
        for (int row = firstRow; row <= lastRow; row++)
        {
          font = rowRenderers[row];
          if ((str = cells[row][col]) != null)
          {
            int dx, dy;

            w = font.stringWidth(str);
            dx = x + (colGap >> 1);
            dy = y + (rowGap >> 1);

            switch (cellAlign[row][col])
            {
              case -1:
                // Left aligned, no offset
                break;

              default:
                // Centered
                dx = x + ((colGap + columnWidths[col] - w) >> 1);
                break;

              case 1:
                dx += columnWidths[col] - w;
                break;
            }

            font.drawText(g, str, dx, dy);
          }

          y += (font.height + rowGap);
        }

        x += columnWidths[col] + colGap;
      }

      // Draw a border around the table
      drawOutline(g, viewport, 1);
    }

    // The clip is restored first, because the scroll bars lie outside the viewport.
    g.restoreClip();

    // Render the horizontal fader and thumb
    if ((flags & 8) != 0
        && (flags & 0x20) == 0)
    {
      g.saveClip();

      // Render in-bounds elements
      if (g.clipTo(hScrollBar))
      {
        fillArea(g, hScrollBar, 4);

        // Arrows are drawn one pixel inside the bar.
        g.drawImage(hArrowLeft, 
            hScrollBar.x + 1, 
            hScrollBar.y + 1);

        g.drawImage(hArrowRight, 
            hScrollBar.x + hScrollBar.width - (hArrowRight.getWidth() + 1), 
            hScrollBar.y + 1);

        // The thumb starts 9 pixels in, after the arrow slot, matching the 18 pixels reserved in
        // layout.
        scratch.set(hScrollBar.x + 9 + hThumbOffset,
            hScrollBar.y,
            hThumbLength,
            9);

        fillArea(g, scratch, 5);
        drawOutline(g, hScrollBar, 3);
      }

      g.restoreClip();
    }

    // Render the vertical fader and thumb
    if ((flags & 0x10) != 0
        && (flags & 0x20) == 0)
    {
      g.saveClip();

      // Render in-bounds elements
      if (g.clipTo(vScrollBar))
      {
        fillArea(g, vScrollBar, 4);

        g.drawImage(vArrowUp, 
            vScrollBar.x + 1, 
            vScrollBar.y + 1);

        g.drawImage(vArrowDown, 
            vScrollBar.x + 1, 
            vScrollBar.y + vScrollBar.height - (vArrowDown.getHeight() + 1));

        // The vertical thumb starts 9 pixels below the bar's top, after the arrow slot.
        scratch.set(vScrollBar.x,
            vScrollBar.y + 9 + vThumbOffset,
            9,
            vThumbLength);

        fillArea(g, scratch, 5);
        drawOutline(g, vScrollBar, 3);
      }

      g.restoreClip();
    }

    // Restore origin
    g.translate(-getX(), -getY());
  }

  /**
   * Read fixed-size resources into memory.
   */
  public final void loadImages() throws IOException
  {
    vArrowUp = FixedMath.loadImage(309, 16);
    vArrowDown = FixedMath.loadImage(309, 17);
    hArrowLeft = FixedMath.loadImage(309, 18);
    hArrowRight = FixedMath.loadImage(309, 19);
  }

  /**
   * Free the resources associated with this table.
   */
  public final void unloadImages()
  {
    vArrowUp = null;
    vArrowDown = null;
    hArrowLeft = null;
    hArrowRight = null;

    // This also drops the table data, so setDimensions must run again before the table is laid out
    // or drawn.
    release();
  }

  /**
   * Fill the given rectangle with a fixed color index.
   */
  private void fillArea(Graphics g, Rect area, int color)
  {
    g.fillRect(area, colors[color]);
  }

  /**
   * Draw the outline of the given rectangle with a fixed color index.
   */
  private void drawOutline(Graphics g, Rect area, int color)
  {
    g.drawRect(area, colors[color]);
  }

  /**
   * Initialize a row to the given style and referencing the given number of columns.
   */
  private void initRow(int row, int style, int colCount) throws IOException
  {
    // Copy the color table index
    rowStyles[row] = style;

    // Create new columns
    cells[row] = new String[colCount];
    cellAlign[row] = new int[colCount];
    for (int col = 0; col < colCount; col++)
    {
      // Setup default column values
      cells[row][col] = null;
      cellAlign[row][col] = 0;
    }
  }

  /**
   * Set the cell content.
   */
  public final void setCell(int row, int col, String str) throws IOException
  {
    // Reset cell
    cells[row][col] = null;

    // Copy string data
    if (str != null)
      if (str.length() > 0)
        cells[row][col] = new String(str);
  }

  /**
   * Set the cell content as a string table ID.
   */
  public final void setCellFromResource(int row, int col, int stringId) throws IOException
  {
    // Going through setCell means an empty resource string is stored as null.
    setCell(row, col, FixedMath.getString(stringId));
  }

  /**
   * Return the cell data.
   */
  public final String getCell(int row, int col)
  {
    return cells[row][col];
  }

  /**
   * Modify a cell's text alignment.
   */
  public final void setAlign(int row, int col, int align)
  {
    // -1 is left, 1 is right, any other value centers.
    cellAlign[row][col] = align;
  }

  /**
   * Return the given row's image font.
   */
  private BitmapFont getRenderer(int row)
  {
    return rowRenderers[row];
  }

  /**
   * Set the row renderer.
   */
  public final void setRenderer(int row, BitmapFont font)
  {
    // Every row, and the header at index rowCount, needs a renderer before layout or paint runs.
    rowRenderers[row] = font;
  }

  /**
   * Set/clear the specified cell flag.
   */
  public final void setCellFlag(int row, int col, byte flag, boolean value)
  {
    // Only the bits in flag change; other flags on the cell are kept.
    if (value)
      cellFlags[row][col] |= flag;
    else
      cellFlags[row][col] &= ~flag;
  }
}
