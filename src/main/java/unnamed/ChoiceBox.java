/*
 * A popup list of up to five labelled choices that sizes itself from its item count and titles,
 * moves a highlight with the up and down keys, and reports the pick to its owning container
 * through onChoice before closing. Items and titles are set before initSprite, which fixes the
 * size, the item width and the first selection rectangle. attachTo centres the box using the size
 * it has at the time of the call. selectionRect is shared state that itemY, setSelectedIndex and
 * the key handlers keep in step with selectedIndex.
 */
package unnamed;

import java.io.IOException;

public final class ChoiceBox extends Container
{
   private Container owner;
   
   private String title;
   private String subtitle;

   /**
    * Both arrays hold five slots, so item indexes run from 0 to 4; the constructor fills the first
    * two labels and leaves their values at 0.
    */
   private String[] labels = new String[5];
   private int[] values = new int[5];
   private int selectedIndex;
   private int itemCount;
   
   /**
    * Set when fire or the left soft key goes down, so a choice is reported only on a release that
    * follows a press inside this box.
    */
   private boolean pendingSelect;

   private BitmapFont font;
   private BitmapFont titleFont;

   private int itemWidth;
   private Rect selectionRect = new Rect();
   private Rect itemRect = new Rect();

   /**
    * The box starts with two items and the first one selected.
    */
   public ChoiceBox(FixedMath dsp)
   {
      super(dsp, Container.LAYOUT_NONE);
      
      type = 1003;
      
      labels[0] = FixedMath.getString(142); 
      labels[1] = FixedMath.getString(143);
      labels[2] = labels[3] = null;
      itemCount = 2;
      selectedIndex = 0;
      
      pendingSelect = false;
   }

   public final void initSprite() throws IOException
   {
      super.initSprite();
      
      // Each item row takes 17 pixels, plus one row for each title line and 24 of margin; two
      // items with a title and no subtitle give 34 + 17 + 24 = 75.
      int height = 17 * itemCount;
      if(title != null) height += 17;
      if(subtitle != null) height += 17;
      height += 24;
      
      setSize(160, height);
      
      GameScreen gc = (GameScreen)display;
      font = gc.getFont(8, 12, 9);
      titleFont = gc.getFont(8, 14, 9);
      // Rows are at least 96 wide and grow to the widest label plus 4, so every highlight spans
      // the same width.
      itemWidth = 96;
      for(int i=0; i < itemCount; i++)
      {
         if(labels[i] != null && font.stringWidth(labels[i]) + 4 > itemWidth)
         {
            itemWidth = font.stringWidth(labels[i]) + 4;
         }
      }
      // >> binds looser than -, so this is (contentWidth - itemWidth) / 2. With 160 and 96 that is
      // 32.
      int x = getContentWidth() - itemWidth >> 1;
      int y = itemY(selectedIndex);
      
      selectionRect.set(x, y, itemWidth, 15);
   }
   
   public final void releaseSprite() throws IOException
   {
      super.releaseSprite();
   }

   public final boolean keyPressed(int code, int action) throws IOException
   {
      switch(action)
      {
         // Moving up from the first item wraps to the last one; moving down from the last wraps to
         // the first.
         case GameScreen.UP:
            selectedIndex--;
            if(selectedIndex < 0) selectedIndex = itemCount - 1;
            
            int newX = getContentWidth() - itemWidth >> 1;
            int newY = itemY(selectedIndex);
            // The old rectangle is repainted before it moves and the new one after, so both the
            // cleared row and the newly highlighted row are redrawn.
            repaintSelection();
            selectionRect.set(newX, newY, itemWidth, 15);
            repaintSelection();
            repaint();
            return true;
         case GameScreen.DOWN:
            selectedIndex++;
            if(selectedIndex >= itemCount) selectedIndex = 0;

            newX = getContentWidth() - itemWidth >> 1;
            newY = itemY(selectedIndex);
            repaintSelection();
            selectionRect.set(newX, newY, itemWidth, 15);
            repaintSelection();
            repaint();
            return true;
         case GameScreen.FIRE:
         case GameScreen.SOFT_LEFT:
            pendingSelect = true;
            repaint();
            return true;
      }
      // Every other key is also reported as handled, so no key passes beneath the popup while it
      // is open.
      return true;      
   }
   
   public final boolean keyReleased(int code, int action) throws IOException
   {
      switch(action)
      {
         case GameScreen.FIRE:
         case GameScreen.SOFT_LEFT:
         {
            if(pendingSelect)
            {
               // Reports the index with the value stored for it by addItem; the two items set by
               // the constructor report 0.
               owner.onChoice(selectedIndex, values[selectedIndex]);
               pendingSelect = false;
               close();
            }
         }
         break;
         case GameScreen.SOFT_RIGHT:
            // Cancelling reports index 5, one past the last array slot, so it cannot match an
            // item.
            owner.onChoice(5, 0);
            close();
            break;
      }   
      return true;
   }
   
   public final void paint(Graphics g)
   {
      super.paint(g);
      int origX = getX() + getOffsetX();
      int origY = getY() + getOffsetY();
      g.translate(origX, origY);
      
      int w;
      
      // Rows sit 17 apart from 12, matching itemY: with a subtitle the items start at 46, without
      // one at 29.
      int y = 12;
      if(title != null)
      {
         w = getContentWidth() - titleFont.stringWidth(title) >> 1;
         titleFont.drawText(g, title, w, y);
      }
      if(subtitle != null)
      {
         y += 17;
         
         w = getContentWidth() - titleFont.stringWidth(subtitle) >> 1;
         titleFont.drawText(g, subtitle, w, y);
      }
      
      int h = 15;
      // Centres text vertically in the 15-pixel row; a font height of 12 gives (15 - 12 + 1) >> 1
      // = 2.
      int textOffset = h - font.height + 1 >> 1;

      y += 17;
      for(int i=0; i < itemCount; i++)
      {
         int x = getContentWidth() - itemWidth >> 1;
         itemRect.set(x, y, itemWidth, 15);
         
         if(selectedIndex == i) g.fillRect(itemRect, 0xFF547DB8);
         
         String s = labels[i];
         if(s != null)
         {
            w = getContentWidth() - font.stringWidth(s) >> 1;
            font.drawText(g, labels[i], w, y + textOffset);
         }

         y += 17;
      }

      // The overlay is painted after the translation is undone, in the caller's coordinates.
      g.translate(-origX, -origY);
      
      ((GameScreen)display).paintOverlay(g, true, true);
   }

   public final void onFocusChanged(int n) throws IOException
   {
      
   }

   private void close()
   {
      display.closePopup(this);
   }
   
   public final void setTitleIds(int title, int subtitle)
   {
      // An id of -1 or below leaves that line out.
      setTitles(
        (title > -1)?FixedMath.getString(title):null,
        (subtitle > -1)?FixedMath.getString(subtitle):null);
   }
   
   public final void setTitles(String title, String subtitle)
   {
      // A null clears the line, which removes its 17-pixel row at the next initSprite.
      if(title != null) this.title = new String(title);
      else this.title = null;

      if(subtitle != null) this.subtitle = new String(subtitle);
      else this.subtitle = null;
   }
   
   public final void attachTo(Container it)
   {
      owner = it;
      // Centres the box in the owner's content area, so calling it after initSprite centres the
      // final size.
      setPosition(owner.getContentWidth() - getWidth() >> 1, owner.getContentHeight() - getHeight() >> 1);
   }
   
   public final void setSelectedIndex(int index)
   {
      // Moves the highlight without repainting; its width is itemWidth as last set by initSprite.
      selectedIndex = index;
      
      int x = getContentWidth() - itemWidth >> 1;
      int y = itemY(selectedIndex);
      selectionRect.set(x, y, itemWidth, 15);
   }
   
   private void repaintSelection()
   {
      repaintWithOffset(selectionRect);
   }
   
   public final void addItem(int textId, int index, int value)
   {
      setItem(FixedMath.getString(textId), index, value);
   }
   
   private void setItem(String label, int index, int value)
   {
      labels[index] = label;
      values[index] = value;
      
      // Setting an index past the current count also counts the skipped slots; paint skips null
      // labels but still gives them a row.
      itemCount = Math.max(itemCount, index + 1);
   }
   
   private int itemY(int index)
   {
      int y = 12;
      // Items start one row below the title line, or two with a subtitle; that first row is
      // counted even when title is null, as paint does.
      y += 17 * ((subtitle != null)?2:1);
      y += 17 * index;
      return y;
   }
}
