package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * The display every widget holds, with the 16.16 fixed-point maths and the resource loaders.
 * Containers shown on it form a stack: the first is the screen, the ones above it popups; the
 * top one gets the keys.
 */
public abstract class FixedMath extends Canvas
{
   private static final long START = System.currentTimeMillis();
   private static Hashtable strings;

   public Vector shown = new Vector();

   public static int mul(int a, int b)
   {
      return (int)((long)a * b >> 16);
   }

   public static int div(int a, int b)
   {
      return (int)(((long)a << 16) / b);
   }

   public static int scaleFixed(int a, int b)
   {
      return mul(a, b);
   }

   public static int sqrt(int a)
   {
      return a <= 0 ? 0 : (int)Math.sqrt(a * 65536.0);
   }

   /** Angles are 16.16 radians: 411775 is a full turn. */
   public static int sin(int angle)
   {
      return (int)(Math.sin(angle / 65536.0) * 65536.0);
   }

   public static int cos(int angle)
   {
      return (int)(Math.cos(angle / 65536.0) * 65536.0);
   }

   public static int clamp(int v, int lo, int hi)
   {
      return v < lo ? lo : v > hi ? hi : v;
   }

   public static int vectorLength(int x, int y, int z)
   {
      return (int)Math.sqrt((double)x * x + (double)y * y + (double)z * z);
   }

   public static long vectorLengthSquared(int x, int y, int z)
   {
      return ((long)x * x + (long)y * y + (long)z * z) >> 16;
   }

   /**
    * Writes the unit vector into out and returns the length; a zero vector stays zero.
    */
   public static int normalize(int x, int y, int z, int[] out)
   {
      int length = vectorLength(x, y, z);
      if(length == 0)
      {
         out[0] = out[1] = out[2] = 0;
         return 0;
      }
      out[0] = div(x, length);
      out[1] = div(y, length);
      out[2] = div(z, length);
      return length;
   }

   /** Swaps the two bytes. */
   public static short convertShort(short s)
   {
      return (short)((s & 0xFF) << 8 | (s >> 8) & 0xFF);
   }

   public static DataInputStream openResource(int pack, int id) throws IOException
   {
      return new DataInputStream(open("/" + pack + "/" + id));
   }

   public static Image loadImage(int pack, int id) throws IOException
   {
      return Image.createImage("/" + pack + "/" + id + ".png");
   }

   private static InputStream open(String name) throws IOException
   {
      InputStream in = FixedMath.class.getResourceAsStream(name);
      if(in == null) throw new IOException(name);
      return in;
   }

   /**
    * The string table is /strings.txt, one "id=text" a line in UTF-8.
    */
   public static String getString(int id)
   {
      if(strings == null)
      {
         strings = new Hashtable();
         try
         {
            DataInputStream in = new DataInputStream(open("/strings.txt"));
            byte[] data = new byte[in.available()];
            in.readFully(data);
            String all = new String(data, "UTF-8");
            int start = 0;
            while(start < all.length())
            {
               int end = all.indexOf('\n', start);
               if(end < 0) end = all.length();
               String line = all.substring(start, end).trim();
               int eq = line.indexOf('=');
               if(eq > 0) strings.put(Integer.valueOf(line.substring(0, eq)), line.substring(eq + 1));
               start = end + 1;
            }
         }
         catch(IOException e)
         {
            e.printStackTrace();
         }
      }
      return (String)strings.get(Integer.valueOf(id));
   }

   public static int currentTime()
   {
      return (int)(System.currentTimeMillis() - START);
   }

   public final Widget createWidget(short code)
   {
      switch(code)
      {
         case 0: return new Container(this, Container.LAYOUT_NONE);
         case 1: return new Label(this);
         case 2: return new AnimatedActor(this);
         default: return new ScrollTable(this);
      }
   }

   public final int getDefaultWidth()
   {
      return getWidth();
   }

   public final int getDefaultHeight()
   {
      return getHeight();
   }

   public final Container top()
   {
      return shown.isEmpty() ? null : (Container)shown.lastElement();
   }

   /**
    * Shows c on top of the stack, laying it out first if it is dirty.
    */
   public final void setCurrent(Container c) throws IOException
   {
      shown.removeElement(c);
      if(c.dirty) c.prepare();
      shown.addElement(c);
      c.attached = true;
      repaint();
   }

   /**
    * Shows c alone, in place of every container shown.
    */
   public final void setScreen(Container c) throws IOException
   {
      for(int i = 0; i < shown.size(); i++) ((Container)shown.elementAt(i)).attached = false;
      shown.removeAllElements();
      setCurrent(c);
   }

   /**
    * Takes c off the stack. When it was on top, the container now on top is told it has the
    * focus again.
    */
   public final void closePopup(Container c)
   {
      boolean wasTop = c == top();
      shown.removeElement(c);
      c.attached = false;
      repaint();
      if(wasTop && top() != null)
      {
         try
         {
            top().onFocusChanged(1);
         }
         catch(IOException e)
         {
            throw new RuntimeException(e.toString());
         }
      }
   }

   public final void refresh(Container c)
   {
      repaint();
   }

   public final void repaintArea(Container c, Rect r)
   {
      repaint(c.getX() + r.x, c.getY() + r.y, r.width, r.height);
   }

   public final void invalidateArea(Container c, Rect r)
   {
      repaintArea(c, r);
   }
}
