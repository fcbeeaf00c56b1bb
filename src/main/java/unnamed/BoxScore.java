/*
 * Builds a popup of every car's counters from the Race. It fills a ScrollTable with a header row
 * of resource strings and ten rows, each a car's name followed by its counters, then loads the
 * table's images and lays it out at (4, 4). Up and down move the selection and scroll a row when
 * it leaves the visible rows. A soft-key release unloads the images and takes the popup off the
 * display's stack.
 */
package unnamed;

import java.io.IOException;

/**
 * Every car's counters in a ScrollTable under a header row. Up and down move the selection,
 * left and right scroll the columns; a soft key closes it.
 */
public final class BoxScore extends Container
{
   /** The counters shown, by their index in Car.stats. */
   private static final int[] COLUMNS = { 4, 5, 6, 7, 12, 14, 15, 16, 0 };
   private static final int[] COLORS = { 0xFF10203A, 0xFFFFFFFF, 0, 0xFFFFFFFF, 0xFF203050, 0xFF8090B0,
      0xFF547DB8, 0xFFFFFFFF, 0xFF182A48, 0xFF14243F };

   public ScrollTable table;

   public BoxScore(FixedMath dsp, Race race) throws IOException
   {
      super(dsp, LAYOUT_NONE);
      type = 1003;
      GameScreen screen = (GameScreen)dsp;
      table = new ScrollTable(dsp);
      for(int i = 0; i < COLORS.length; i++) table.setColor(i, COLORS[i]);
      // Ten columns, the name plus the nine counters in COLUMNS, and one row per car.
      table.setDimensions(COLUMNS.length + 1, 10, 6, 2, true);
      int header = table.getHeaderRow();
      table.setRenderer(header, screen.getFont(8, 14, 9));
      // The header texts are resources 190 to 199, one per column.
      for(int col = 0; col <= COLUMNS.length; col++) table.setCellFromResource(header, col, 190 + col);
      for(int row = 0; row < 10; row++)
      {
         Car c = race.car(row);
         table.setRenderer(row, screen.getFont(8, 12, 9));
         // Column 0 holds a team string plus the car's number from 1, so index 0 reads as that
         // string followed by "1".
         table.setCell(row, 0, FixedMath.getString(c.leftTeam ? 200 : 201) + (c.index + 1));
         table.setAlign(row, 0, -1);
         // The shift of one skips the name column, so column 1 shows stats[4].
         for(int col = 0; col < COLUMNS.length; col++) table.setCell(row, col + 1, String.valueOf(c.stats[COLUMNS[col]]));
      }
      table.setFlag(1 | 2);
      table.loadImages();
      addLast(table);
      prepare();
      table.setPosition(4, 4);
      table.layout(true, true, true);
   }

   public final boolean keyPressed(int code, int action) throws IOException
   {
      switch(action)
      {
         case GameScreen.UP: select(-1); break;
         case GameScreen.DOWN: select(1); break;
         case GameScreen.LEFT: table.scrollBy(-1, 0); break;
         case GameScreen.RIGHT: table.scrollBy(1, 0); break;
      }
      // Every key counts as handled, whether it matched a case or not.
      return true;
   }

   private void select(int step)
   {
      int row = table.selectRow(table.selectedRow + step);
      // When the selected row falls before firstRow or past lastRow, the table scrolls one row
      // toward it.
      table.scrollBy(0, row < table.firstRow ? -1 : row > table.lastRow ? 1 : 0);
   }

   public final boolean keyReleased(int code, int action) throws IOException
   {
      // The popup closes on release, not press.
      if(action == GameScreen.SOFT_LEFT || action == GameScreen.SOFT_RIGHT)
      {
         // The images loaded in the constructor are freed before the popup goes.
         table.unloadImages();
         display.closePopup(this);
      }
      return true;
   }
}
