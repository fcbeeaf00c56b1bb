/*
 * Makes the screen and display on the first startApp and shows that same screen again on each
 * later start, so a resume keeps the game as it was.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the screen that createScreen makes, once, on the MIDlet's display.
 */
public abstract class GameMidlet extends MIDlet
{
   public Display display;
   private FixedMath screen;

   public abstract FixedMath createScreen();

   public abstract void openUrl(String url);

   public void startApp()
   {
      if(screen == null)
      {
         display = Display.getDisplay(this);
         screen = createScreen();
      }
      display.setCurrent(screen);
   }

   public void pauseApp()
   {
   }

   public void destroyApp(boolean unconditional)
   {
      notifyDestroyed();
   }
}
