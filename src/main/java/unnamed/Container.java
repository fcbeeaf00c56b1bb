/*
 * A widget that keeps its children in a doubly linked list and lays them out as a column, a row or
 * not at all, with an optional shrink to the children's extent. Resizes, additions and stream
 * reads all lead into layoutChildren. Repaints climb the parent chain to the root, converting a
 * rectangle into root coordinates in a shared scratch rectangle, and reach the display only when
 * that root is attached. initSprite sizes the container from its parent or the display, prepares
 * dirty children and shrink-wraps; paint translates into the content area and draws children from
 * last to first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Container extends Widget
{
   /**
    * firstChild is painted last, so it appears above its later siblings.
    */
   public Widget firstChild;
   public Widget lastChild;

   /**
    * One of the LAYOUT_ constants; LAYOUT_NONE or any other value leaves child positions as they
    * are.
    */
   public int layoutMode;
   public boolean shrinkWrap;
   public int childCount;
   public int gap;
   
   /**
    * Only a root with this flag set passes repaints and invalidations on to the display.
    */
   public boolean attached;
   
   /**
    * Holds the result of findRepaintRoot and findRootWithOffset, so each repaint call on this
    * container overwrites the rectangle from the previous one.
    */
   private Rect scratchRect = new Rect();
   public Rect tempRect = new Rect();
   public Rect tempRect2 = new Rect();
   public Rect clipRect = new Rect();
   
   public void dispose() throws IOException
   {
      // Unloads itself before detaching every descendant.
      unload();
      removeAll();
   }
   
   public final void setSize(int width, int height)
   {
      super.setSize(width, height);
      Widget i;
      // Children are invalidated and laid out again on every resize, and the display is refreshed
      // only if this container is attached.
      for(i=firstChild; i != null; i=i.nextSibling) i.invalidate();
      layoutChildren();
      if(attached) display.refresh(this);      
   }
   
   public final void setBounds(int width, int height)
   {
      super.setBounds(width, height);
      Widget i;
      for(i=firstChild; i != null; i=i.nextSibling) i.invalidate();
      layoutChildren();
      if(attached) display.refresh(this);      
   }

   public Container(FixedMath dsp, int layout)
   {
      super(dsp);
      layoutMode = layout;
      // kind 0 marks a container; findChildById and invalidateLayout cast children on that value.
      super.kind = 0;
   }
   
   /**
    * The base container handles no input and reports a row height of 100.
    */
   public int getRowHeight(int index) throws IOException
   {
      return 100;
   }
   
   public boolean onChoice(int index, int value) throws IOException
   {
      return false;
   }
   
   public boolean handlePointer(int type) throws IOException
   {
      return false;
   }
   
   public boolean keyPressed(int code, int action) throws IOException {return false;}
   public boolean keyReleased(int code, int action) throws IOException {return false;}   
   public void onFocusChanged(int n) throws IOException {}   
   
   public void paint(Graphics g)
   {
      super.paint(g);

      // Bounds position first, then content offset, undone in reverse so the caller's translation
      // is restored.
      g.translate(bounds.x, bounds.y);
      g.translate(content.x, content.y);

      if(childCount > 0) paintChildren(g);
      
      g.translate(-content.x, -content.y);
      g.translate(-bounds.x, -bounds.y);
   }
   
   public final void addFirst(Widget child)
   {
      // Only the child's sibling links and parent are overwritten, so it must already be detached
      // from any other parent; layout runs at once.
      if(child == null) return;
      
      child.nextSibling = firstChild;
      child.prevSibling = null;      

      if(firstChild != null) firstChild.prevSibling = child;         
      firstChild = child;
      if(lastChild == null) lastChild = child;         
      child.parent = this;         
      
      childCount++;
      
      layoutChildren();
   }

   public final void addLast(Widget child)
   {
      if(child == null) return;
   
      child.prevSibling = lastChild;
      child.nextSibling = null;

      if(lastChild != null) lastChild.nextSibling = child;         
      lastChild = child;
      if(firstChild == null) firstChild = child;         
      child.parent = this;         
      
      childCount++;
      
      layoutChildren();
   }
   
   public final void removeChild(Widget child)
   {
      if(child == null) return;
   
      // A child that is neither first nor linked to a previous sibling is taken as not in this
      // list, and nothing changes.
      if(firstChild == child)
      {
         firstChild = child.nextSibling;
         if(firstChild != null) firstChild.prevSibling = null;         
      } else {
         if(child.prevSibling == null) return;
         child.prevSibling.nextSibling = child.nextSibling;
      }
      
      if(lastChild == child)
      {
         lastChild = child.prevSibling;          
         if(lastChild != null) lastChild.nextSibling = null;         
      } else {
         if(child.nextSibling == null) return;
         child.nextSibling.prevSibling = child.prevSibling;
      }
      
      // Unlike the add methods, removal runs no layout, so the remaining children keep their
      // positions until the next one.
      child.parent = null;
      
      childCount--;
   }
   
   public final void removeAll()
   {
      while(firstChild != null)
      {
         Widget child = firstChild;
         firstChild = child.nextSibling;
         child.parent = null;
         child.nextSibling = null;
         child.prevSibling = null;
         // Nested containers are emptied too, but nothing is unloaded here; dispose unloads first.
         if(child instanceof Container) ((Container)child).removeAll();
      }
      lastChild = null;
      childCount = 0;
   }
   
   public final void layoutChildren()
   {
      switch(layoutMode)
      {
         // Each child keeps its x and goes under the previous one; heights 20 and 30 with a gap of
         // 4 put them at y 0 and 24.
         case LAYOUT_VERTICAL:
            int y = 0;
            for(Widget i=firstChild; i != null; i=i.nextSibling)
            {
               i.setPosition(i.getX(), y);
               y += i.getHeight() + gap;
            }
            break;
         case LAYOUT_HORIZONTAL:
            int x = 0;
            for(Widget i=firstChild; i != null; i=i.nextSibling)
            {
               i.setPosition(x, i.getY());
               x += i.getWidth() + gap;
            }
            break;
      }
   }
   
   public final void shrinkToFit()
   {
      // With no children both minimums stay at 5000 but nothing moves, and the bounds become 0 by
      // 0.
      int minX = 5000, minY = 5000;
      Widget i;
      for(i = firstChild; i != null; i = i.nextSibling)
      {
         minX = Math.min(minX, i.getX());
         minY = Math.min(minY, i.getY());
      }

      // fit to top-left
      if(minX != 0 || minY != 0)
      {
         // Children at (10,5) sized 20x10 and (40,15) sized 10x10 move to (0,0) and (30,10),
         // giving bounds of 40 by 20.
         for(i = firstChild; i != null; i = i.nextSibling)
            i.move(-minX, -minY);
      }

      int maxX = 0, maxY = 0;
      for(i = firstChild; i != null; i = i.nextSibling)
      {
         int x = i.getX()+i.getWidth();
         int y = i.getY()+i.getHeight();

         maxX = Math.max(maxX, x);
         maxY = Math.max(maxY, y);
      }
      
      setBounds(maxX, maxY);
      invalidate();
      
      // When not attached, the region is invalidated instead, which reaches the display only if
      // the root above is attached.
      if(attached) display.refresh(this);
      else invalidateRegion(null);

   }

   public final Widget findChildById(int id)
   {
	   Widget i;
      // Direct children are searched before any nested container, so a shallow match wins over a
      // deeper one with the same id.
      for(i=firstChild; i != null; i=i.nextSibling)
      {
         if(id == i.id) return i;
      }
      for(i=firstChild; i != null; i=i.nextSibling)
      {
         if(i.kind != 0) continue;
         Widget result = ((Container)i).findChildById(id);
         if(result != null) return result;
      }
      
      // Both loops end with i null, so null comes back when no widget in the subtree has the id.
      return i;
   }
   
   public final void addOffset(Rect dest, Rect src)
   {
      // Converts a rectangle from this container's coordinates to its parent's; subtractOffset
      // does the reverse, and the size is unchanged.
      dest.x = src.x + getX();
      dest.y = src.y + getY();
      dest.width = src.width;
      dest.height = src.height;
   }
   
   public final void subtractOffset(Rect dest, Rect src)
   {
      dest.x = src.x - getX();
      dest.y = src.y - getY();
      dest.width = src.width;
      dest.height = src.height;     
   }
   
   public final void repaint()
   {
      repaintRegion(null);
   }
   
   // Moves the region (or the whole bounds) into root coordinates and returns the root container
   private Container findRepaintRoot(Rect r)
   {
      Container it = this;
      if(r != null)
      {
         // Without a rectangle the whole bounds are used, from 0,0 in this container's own
         // coordinates.
         scratchRect.copy(r);
      } else {
         scratchRect.set(0, 0, bounds.width, bounds.height);
      }
      // Each level adds its position in its parent until a container without a parent is reached,
      // and that root is returned.
      while(it.parent != null)
      {
         scratchRect.x += it.getX();
         scratchRect.y += it.getY();
         it = it.parent;
      }
      return it;
   }

   public final void repaintRegion(Rect r)
   {
      Container it = findRepaintRoot(r);
      if(it.attached) display.repaintArea(it, scratchRect);
   }

   public final void invalidateRegion(Rect r)
   {
      Container it = findRepaintRoot(r);
      if(it.attached) display.invalidateArea(it, scratchRect);
   }
   
   // Same as findRepaintRoot, but also adds the content offset of each level
   private Container findRootWithOffset(Rect r)
   {
      Container it = this;
      if(r != null)
      {
         scratchRect.copy(r);
         // A given rectangle counts as relative to the content area, so the content offset is
         // added first.
         scratchRect.x += it.getOffsetX();
         scratchRect.y += it.getOffsetY();
      } else {
         scratchRect.set(content.x, content.y, content.width, content.height);
      }
      while(it.parent != null)
      {
         // Each step also adds the parent's content offset, since a child sits inside its parent's
         // content area.
         scratchRect.x += it.getX() + it.parent.getOffsetX();
         scratchRect.y += it.getY() + it.parent.getOffsetY();
         
         it = it.parent;
      }
      return it;
   }
   
   public final void repaintWithOffset(Rect r)
   {
      Container it = findRootWithOffset(r);
      if(!it.attached) return;
      display.repaintArea(it, scratchRect);
   }

   public final void repaintChild(Widget child)
   {
      // The child's bounds are in this container's content coordinates, which is what
      // repaintWithOffset expects.
      repaintWithOffset(child.bounds);
   }
   
   public final static int LAYOUT_NONE = 0;
   public final static int LAYOUT_VERTICAL = 1;
   public final static int LAYOUT_HORIZONTAL = 2;
   
   public final void readLayout(DataInputStream stream) throws IOException
   {
      // The layout record is two shorts and then a boolean, read in that order.
      layoutMode = stream.readShort();
      gap = stream.readShort();
      shrinkWrap = stream.readBoolean();
   }
   
   public void readState(DataInputStream stream) throws IOException
   {
      readLayout(stream);
      short id;
      // Children follow as widget ids, each followed by its own data, until an id of -1; each
      // addLast lays out again.
      while((id = stream.readShort()) != -1)
      {
         Widget w = display.createWidget(id);
         w.read(stream);
         addLast(w);
      }
   }
   
   public void initSprite() throws IOException
   {
      // A positive content size wins; otherwise a width or height of zero or less is added to the
      // parent's content size, or the display default, so -10 against a parent width of 200 gives
      // 190.
      if(content.width > 0 && content.height > 0)
      {
         setBounds(content.width, content.height);
      } else {
         int newWidth = bounds.width;
         int newHeight = bounds.height;
         if(bounds.width <= 0)
         {
            if(parent != null && parent.getContentWidth() > 0) newWidth += parent.getContentWidth();
            else
               newWidth += display.getDefaultWidth();
         }
         if(bounds.height <= 0)
         {
            if(parent != null && parent.getContentHeight() > 0) newHeight += parent.getContentHeight();
            else
               newHeight += display.getDefaultHeight();
         }
         
         setSize(newWidth, newHeight);
      }

      Widget i;
      for(i=firstChild; i != null; i=i.nextSibling)
      {
         // Only children flagged dirty are prepared and invalidated again.
         if(!i.dirty) continue;
         i.prepare();
         i.invalidate();
      }
      
      // Shrink wrapping comes last so it measures the children after they are prepared.
      if(shrinkWrap) shrinkToFit();

   }
   
   public void releaseSprite() throws IOException
   {
	   Widget i;
      for(i = firstChild; i != null; i = i.nextSibling)
      {
         i.unload();
      }     
   }
   
   public final void paintChildren(Graphics g)
   {
      Widget it;
      // Walks from the last child back to the first, so earlier children are drawn over later
      // ones.
      for(it = lastChild; it != null; it = it.prevSibling)
      {
         if(!it.enabled || !it.visible) continue;

         clipRect.x = it.getX();
         clipRect.y = it.getY();
         clipRect.width = it.getWidth();
         clipRect.height = it.getHeight();
         
         g.saveClip();
         // A child is painted only when clipTo reports that its box is visible; restoreClip runs
         // either way, keeping saves and restores paired.
         if(g.clipTo(clipRect))
         {
            it.paint(g);
         }
         g.restoreClip();
      }
   }

   /**
    * Lays out again after children changed size: nested containers first, so each level fits the
    * one inside it.
    */
   public final void invalidateLayout()
   {
      for(Widget i=firstChild; i != null; i=i.nextSibling)
      {
         if(i.kind == 0) ((Container)i).invalidateLayout();
      }
      layoutChildren();
      if(shrinkWrap) shrinkToFit();
   }

   public final void dismiss()
   {
      // Closes this container as a popup through the display, as ChoiceBox does in close.
      display.closePopup(this);
   }
}
