/*
 * Shows the title layout read from resource 300/1 and drives the main menu and the difficulty and
 * exit questions that lead on from it. Each question is a ChoiceBox attached to this screen. ask
 * records which question is open in asking, and onChoice reads that field to tell an exit or
 * difficulty answer from a main-menu value. Main-menu items carry the values 1 to 4, which
 * onChoice maps to a new match, resuming the save, opening a link and the exit question.
 */
package unnamed;

import java.io.IOException;

/**
 * The title layout with the main menu over it, and the menus that lead on from it.
 */
public final class TitleScreen extends Container
{
   private static final int MENU = 0;
   private static final int EXIT = 1;
   private static final int DIFFICULTY = 2;

   /**
    * Which question the open box asks: MENU, EXIT or DIFFICULTY. onChoice treats any value as a
    * main-menu value unless this says otherwise.
    */
   private int asking;

   public TitleScreen(FixedMath dsp) throws IOException
   {
      super(dsp, LAYOUT_NONE);
      readState(FixedMath.openResource(300, 1));
   }

   /**
    * Makes this the screen and opens the main menu over it.
    */
   public final void show() throws IOException
   {
      display.setScreen(this);
      openMenu();
   }

   private void openMenu() throws IOException
   {
      ChoiceBox box = new ChoiceBox(display);
      box.setTitleIds(150, -1);
      // i counts only the items actually added. With no save the menu holds values 1, 3, 4 at
      // indices 0 to 2; with a save it holds values 1 to 4 at indices 0 to 3.
      int i = 0;
      box.addItem(151, i++, 1);
      if(MatchScreen.hasSave()) box.addItem(152, i++, 2);
      box.addItem(153, i++, 3);
      box.addItem(154, i, 4);
      ask(box, MENU);
   }

   private void ask(ChoiceBox box, int question) throws IOException
   {
      // Set before the box is shown, so the answer it reports is read against this question.
      asking = question;
      box.prepare();
      box.attachTo(this);
      display.setCurrent(box);
   }

   public final boolean onChoice(int index, int value) throws IOException
   {
      GameMidlet midlet = ((GameScreen)display).midlet;
      // Index 5 is tested before the open question, so it reopens the main menu from any box.
      if(index == 5)
      {
         openMenu();
      }
      else if(asking == EXIT)
      {
         // The exit question keeps ChoiceBox's own two items: 0 yes, 1 no.
         if(index == 0) midlet.destroyApp(true);
         else openMenu();
      }
      else if(asking == DIFFICULTY)
      {
         MatchScreen.deleteSave();
         // The difficulty box's values 0 to 2 become the session's first argument, with the
         // current time as its second.
         display.setScreen(new MatchScreen(display, new RaceSession(value, System.currentTimeMillis())));
      }
      else if(value == 1)
      {
         ChoiceBox box = new ChoiceBox(display);
         box.setTitleIds(156, -1);
         box.addItem(157, 0, 0);
         box.addItem(158, 1, 1);
         box.addItem(159, 2, 2);
         ask(box, DIFFICULTY);
      }
      else if(value == 2)
      {
         display.setScreen(new MatchScreen(display, MatchScreen.load()));
      }
      else if(value == 3)
      {
         midlet.openUrl(FixedMath.getString(160));
         openMenu();
      }
      else if(value == 4)
      {
         ChoiceBox box = new ChoiceBox(display);
         box.setTitleIds(155, -1);
         ask(box, EXIT);
      }
      return true;
   }
}
