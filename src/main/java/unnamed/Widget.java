package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Base of every widget. bounds is the place and size in the parent's content area; content is
 * the offset and size of this widget's own content area.
 */
public class Widget
{
   public FixedMath display;
   public Container parent;
   public Widget nextSibling;
   public Widget prevSibling;

   public int id;
   /** 0 container, 1 label, 2 animated actor, 3 table. */
   public int kind = 3;
   /** 1003 paints a popup panel behind the widget. */
   public int type;
   public boolean enabled = true;
   public boolean visible = true;
   /** Set while the widget still has to be prepared. */
   public boolean dirty = true;

   public Rect bounds = new Rect();
   public Rect content = new Rect();

   public Widget(FixedMath display)
   {
      this.display = display;
   }

   public final int getX() { return bounds.x; }
   public final int getY() { return bounds.y; }
   public final int getWidth() { return bounds.width; }
   public final int getHeight() { return bounds.height; }
   public final int getContentWidth() { return content.width; }
   public final int getContentHeight() { return content.height; }
   public final int getOffsetX() { return content.x; }
   public final int getOffsetY() { return content.y; }

   public final int getAvailableWidth()
   {
      return (parent != null ? parent.getContentWidth() : display.getDefaultWidth()) - getX();
   }

   public final int getAvailableHeight()
   {
      return (parent != null ? parent.getContentHeight() : display.getDefaultHeight()) - getY();
   }

   public final void setPosition(int x, int y)
   {
      bounds.x = x;
      bounds.y = y;
   }

   public final void move(int dx, int dy)
   {
      bounds.x += dx;
      bounds.y += dy;
   }

   /**
    * Sets the outer size; the content area keeps its offset on both sides.
    */
   public void setSize(int width, int height)
   {
      bounds.width = width;
      bounds.height = height;
      content.width = width - (content.x << 1);
      content.height = height - (content.y << 1);
   }

   /**
    * Sets the content size; the outer size grows by the content offset on both sides.
    */
   public void setBounds(int width, int height)
   {
      content.width = width;
      content.height = height;
      bounds.width = width + (content.x << 1);
      bounds.height = height + (content.y << 1);
   }

   public void invalidate()
   {
      repaint();
   }

   public void repaint()
   {
      if(parent != null) parent.repaintChild(this);
   }

   public void paint(Graphics g)
   {
      if(type == 1003)
      {
         g.fillRect(bounds, 0xFF1C2B44);
         g.drawRect(bounds, 0xFFFFFFFF);
      }
   }

   /**
    * The base record (int id, short type, then shorts x, y, width, height, content x, y, width,
    * height), then the record of the widget's own kind.
    */
   public final void read(DataInputStream in) throws IOException
   {
      id = in.readInt();
      type = in.readShort();
      bounds.set(in.readShort(), in.readShort(), in.readShort(), in.readShort());
      content.set(in.readShort(), in.readShort(), in.readShort(), in.readShort());
      readState(in);
      dirty = true;
   }

   public final void prepare() throws IOException
   {
      initSprite();
      dirty = false;
   }

   public final void unload() throws IOException
   {
      releaseSprite();
      dirty = true;
   }

   public void readState(DataInputStream in) throws IOException {}
   public void initSprite() throws IOException {}
   public void releaseSprite() throws IOException {}
}
