/*
 * Maps key codes to action bits, which go to the top container's keyPressed or keyReleased. A
 * thread started in showNotify ticks a MatchScreen when it is on top, then repaints and waits
 * about 40 ms, until hideNotify clears the loop. Each paint clears the canvas to black and paints
 * every shown container, bottom first, through one wrapping Graphics. Fonts are cached by resource
 * id.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * The game's canvas: turns key events into action bits for the top container, and every frame
 * while it is shown moves the match on when it is on top and repaints the stack.
 */
public final class GameScreen extends FixedMath implements Runnable
{
   /**
    * The action values are single bits, apart from the lcdui game action codes.
    */
   public static final int UP = 131072;
   public static final int DOWN = 262144;
   public static final int FIRE = 524288;
   public static final int LEFT = 2097152;
   public static final int RIGHT = 4194304;
   public static final int SOFT_LEFT = 134217728;
   public static final int SOFT_RIGHT = 268435456;

   public GameMidlet midlet;
   private Hashtable fonts = new Hashtable();
   private Thread loop;

   public GameScreen(GameMidlet midlet, Display lcd)
   {
      this.midlet = midlet;
      setFullScreenMode(true);
      try
      {
         // The title screen goes on the stack while the canvas is still being built; a load
         // failure is only printed.
         new TitleScreen(this).show();
      }
      catch(IOException e)
      {
         e.printStackTrace();
      }
   }

   /**
    * One font per resource id; pack and sheet name its data file's pack and the sheet image.
    */
   public final BitmapFont getFont(int pack, int id, int sheet)
   {
      // The cache is keyed by id alone, so asking again with another pack or sheet returns the
      // font loaded first.
      BitmapFont font = (BitmapFont)fonts.get(Integer.valueOf(id));
      if(font == null)
      {
         try
         {
            font = new BitmapFont(loadImage(pack, sheet));
            font.load(openResource(pack, id));
         }
         catch(IOException e)
         {
            // Load failures become unchecked, because callers such as paintOverlay declare no
            // IOException.
            throw new RuntimeException(e.toString());
         }
         fonts.put(Integer.valueOf(id), font);
      }
      return font;
   }

   /**
    * The soft-key hints in the bottom corners.
    */
   public final void paintOverlay(Graphics g, boolean left, boolean right)
   {
      BitmapFont font = getFont(8, 12, 9);
      int y = getHeight() - font.height - 2;
      // Taking off the origin puts the hints at the screen's corners whatever translation is in
      // effect.
      if(left) font.drawText(g, getString(161), 2 - g.originX, y - g.originY);
      if(right)
      {
         String s = getString(162);
         font.drawText(g, s, getWidth() - font.stringWidth(s) - 2 - g.originX, y - g.originY);
      }
   }

   private int action(int keyCode)
   {
      // These two codes are taken as the soft keys before any game action is looked up.
      if(keyCode == -6) return SOFT_LEFT;
      if(keyCode == -7) return SOFT_RIGHT;
      int game = 0;
      try
      {
         // getGameAction throws for a code it does not know; catching it leaves 0, so such keys
         // send action 0.
         game = getGameAction(keyCode);
      }
      catch(IllegalArgumentException e)
      {
      }
      switch(game)
      {
         case Canvas.UP: return UP;
         case Canvas.DOWN: return DOWN;
         case Canvas.LEFT: return LEFT;
         case Canvas.RIGHT: return RIGHT;
         case Canvas.FIRE: return FIRE;
      }
      return 0;
   }

   protected final void keyPressed(int keyCode)
   {
      try
      {
         if(top() != null) top().keyPressed(keyCode, action(keyCode));
      }
      catch(IOException e)
      {
         e.printStackTrace();
      }
   }

   protected final void keyReleased(int keyCode)
   {
      try
      {
         if(top() != null) top().keyReleased(keyCode, action(keyCode));
      }
      catch(IOException e)
      {
         e.printStackTrace();
      }
   }

   protected final void paint(javax.microedition.lcdui.Graphics lg)
   {
      lg.setColor(0);
      lg.fillRect(0, 0, getWidth(), getHeight());
      Graphics g = new Graphics(lg);
      for(int i = 0; i < shown.size(); i++) ((Container)shown.elementAt(i)).paint(g);
   }

   protected final void showNotify()
   {
      loop = new Thread(this);
      loop.start();
   }

   protected final void hideNotify()
   {
      loop = null;
   }

   public final void run()
   {
      // A thread stops when loop no longer holds it, after hideNotify or a newer showNotify.
      while(loop == Thread.currentThread())
      {
         try
         {
            // Only a MatchScreen on top moves on, so a popup over it, such as BoxScore, holds the
            // match still.
            if(top() instanceof MatchScreen) ((MatchScreen)top()).tick();
         }
         catch(IOException e)
         {
            e.printStackTrace();
         }
         repaint();
         // The frame is painted before the sleep, so each cycle lasts 40 ms plus the tick and
         // paint.
         serviceRepaints();
         try
         {
            Thread.sleep(40);
         }
         catch(InterruptedException e)
         {
         }
      }
   }
}
