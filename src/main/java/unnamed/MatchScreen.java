/*
 * Shows the match as a top-down court and passes the human's keys to the RaceSession, which it
 * advances by 40 thousandths of a second per tick. When the game clock runs out it shows a
 * final-score dialog, and the after field then chains the box score and the title screen as focus
 * comes back. The pause menu opens the box score or saves and quits. A save is the bytes of
 * race.save held as the only record of the "match" RecordStore, and load builds a new session and
 * reads them back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The match seen from above, the left team attacking upwards. The keys drive the human's car;
 * a soft key pauses.
 */
public final class MatchScreen extends Container
{
   /** The RecordStore that holds a saved match. */
   public static final String STORE = "match";

   // What follows when this screen has the focus again.
   private static final int PAUSE = 1;
   private static final int BOX = 2;
   private static final int MENU = 3;

   public RaceSession race;
   private int keys;
   /**
    * Read once and reset in onFocusChanged, so each follow-up runs only on the next focus change.
    */
   private int after;
   private Rect r = new Rect();

   public MatchScreen(FixedMath dsp, RaceSession race)
   {
      super(dsp, LAYOUT_NONE);
      this.race = race;
   }

   /** One step of the match; when the game clock runs out, the final score. */
   public final void tick() throws IOException
   {
      if(race.over) return;
      race.tick(40);
      // The second check means the end-of-match steps run only on the tick where over first
      // becomes true.
      if(!race.over) return;
      // A finished match leaves no save to resume.
      deleteSave();
      DialogScreen d = new DialogScreen(display);
      d.readState(FixedMath.openResource(300, 2));
      d.prepare();
      d.setLabelTexts(FixedMath.getString(174) + " " + race.score[0] + " - " + race.score[1],
         FixedMath.getString(181), FixedMath.getString(182));
      // Closing the dialog opens the box score, and closing that (MENU) goes to the title screen.
      after = BOX;
      display.setCurrent(d);
   }

   public final void onFocusChanged(int n) throws IOException
   {
      int next = after;
      // Cleared before acting, because openBox sets after again for its own follow-up.
      after = 0;
      if(next == PAUSE) pause();
      else if(next == BOX) openBox(MENU);
      else if(next == MENU) new TitleScreen(display).show();
   }

   private void pause() throws IOException
   {
      ChoiceBox box = new ChoiceBox(display);
      box.setTitleIds(170, -1);
      // The values reach onChoice. 2 opens the box score and then this menu again (PAUSE), 3 saves
      // and quits, and 1 does nothing, so play resumes.
      box.addItem(171, 0, 1);
      box.addItem(172, 1, 2);
      box.addItem(173, 2, 3);
      box.prepare();
      box.attachTo(this);
      display.setCurrent(box);
   }

   private void openBox(int then) throws IOException
   {
      after = then;
      display.setCurrent(new BoxScore(display, race));
   }

   public final boolean onChoice(int index, int value) throws IOException
   {
      if(index == 5) return true;
      if(value == 2) openBox(PAUSE);
      else if(value == 3)
      {
         save();
         new TitleScreen(display).show();
      }
      return true;
   }

   public final boolean keyPressed(int code, int action) throws IOException
   {
      Car me = race.playerCar;
      // Direction bits build up while keys are held and keyReleased clears them, so diagonals
      // combine.
      keys |= action & (GameScreen.UP | GameScreen.DOWN | GameScreen.LEFT | GameScreen.RIGHT);
      // Command 1 when the human's car holds the ball, otherwise 8.
      if(action == GameScreen.FIRE) me.sendCommand(race.pursuit.target == me ? 1 : 8, race.time, true);
      else if(code == Canvas.KEY_NUM1)
      {
         // The pass goes to the nearest team-mate that canTarget allows.
         me.nextTarget = race.findPartner(me);
         me.sendCommand(4, race.time, true);
      }
      else if(code == Canvas.KEY_NUM3) me.sendCommand(16, race.time, true);
      else if(code == Canvas.KEY_NUM7) me.sendCommand(32768, race.time, true);
      else if(code == Canvas.KEY_NUM9) me.sendCommand(4096, race.time, true);
      steer();
      return true;
   }

   public final boolean keyReleased(int code, int action) throws IOException
   {
      Car me = race.playerCar;
      // Keys 7 and 9 send their command as on while held and off on release.
      keys &= ~action;
      if(code == Canvas.KEY_NUM7) me.sendCommand(32768, race.time, false);
      else if(code == Canvas.KEY_NUM9) me.sendCommand(4096, race.time, false);
      else if(action == GameScreen.SOFT_LEFT || action == GameScreen.SOFT_RIGHT) pause();
      steer();
      return true;
   }

   /** Up runs toward the rim at the top, right toward the right sideline. */
   private void steer()
   {
      IntVec3 move = race.humanMove;
      // Court x is up and down the screen, and z is left and right. For example, UP and RIGHT give
      // (65536, 0, 65536) before normalizing.
      move.set(((keys & GameScreen.UP) != 0 ? 65536 : 0) - ((keys & GameScreen.DOWN) != 0 ? 65536 : 0), 0,
         ((keys & GameScreen.RIGHT) != 0 ? 65536 : 0) - ((keys & GameScreen.LEFT) != 0 ? 65536 : 0));
      // A zero vector turns command 32 off. Race.tick turns it on on each step that humanMove is
      // non-zero.
      if(move.normalizeAndGetLength() == 0) race.playerCar.sendCommand(32, race.time, false);
   }

   private int sx(int z)
   {
      // The same scale as sy, so the court keeps its shape and is centred across the width. The
      // long product keeps large screen sizes from overflowing an int.
      return (getWidth() >> 1) + (int)((long)z * (getHeight() - 24) / (2 * Race.LINE_X));
   }

   private int sy(int x)
   {
      // x = LINE_X maps to y 12 and x = -LINE_X to height - 12. For example, with height 224, x =
      // 0 gives 12 + 938842 * 200 / 1877684 = 112.
      return 12 + (int)((long)(Race.LINE_X - x) * (getHeight() - 24) / (2 * Race.LINE_X));
   }

   private void box(Graphics g, int x, int y, int size, int color)
   {
      r.set(x - (size >> 1), y - (size >> 1), size, size);
      g.fillRect(r, color);
   }

   public final void paint(Graphics g)
   {
      BitmapFont font = ((GameScreen)display).getFont(8, 12, 9);
      r.set(sx(-Race.LINE_Z), sy(Race.LINE_X), sx(Race.LINE_Z) - sx(-Race.LINE_Z), sy(-Race.LINE_X) - sy(Race.LINE_X));
      g.fillRect(r, 0xFF9C6B30);
      g.drawRect(r, 0xFFFFFFFF);
      r.set(sx(-Race.LINE_Z), sy(0), sx(Race.LINE_Z) - sx(-Race.LINE_Z), 1);
      g.fillRect(r, 0xFFFFFFFF);
      box(g, sx(0), sy(833867), 4, 0xFFFF3020);
      box(g, sx(0), sy(-833867), 4, 0xFFFF3020);
      for(int i = 0; i < 10; i++)
      {
         Car c = race.car(i);
         // Airborne cars are drawn larger, and team picks the colour.
         box(g, sx(c.pos.z), sy(c.pos.x), c.inAir() ? 8 : 6, c.leftTeam ? 0xFFFF8C00 : 0xFF3C78FF);
         if(c == race.playerCar)
         {
            r.set(sx(c.pos.z) - 4, sy(c.pos.x) - 4, 8, 8);
            g.drawRect(r, 0xFFFFFFFF);
         }
      }
      PursuitAI ball = race.pursuit;
      if(ball.trailActive)
      {
         // Shifting y by 15 lifts a point one pixel per half unit of height.
         for(int i = 0; i < 3; i++) box(g, sx(ball.getTrail(i).z), sy(ball.getTrail(i).x) - (ball.getTrail(i).y >> 15), 2, 0xFFC0C0C0);
      }
      // The ball is drawn higher on the screen the higher it flies.
      box(g, sx(ball.chaserPos.z), sy(ball.chaserPos.x) - (ball.chaserPos.y >> 15), 4, 0xFFFFFF40);
      font.drawText(g, race.score[0] + " - " + race.score[1], 2, 1);
      // Rounds up, so 65001 ms becomes 66 seconds, shown as "1:06", and any time left shows at
      // least 0:01.
      int clock = (race.gapB + 999) / 1000;
      // The seconds are written as tens and then units, so they keep two digits.
      font.drawText(g, clock / 60 + ":" + clock % 60 / 10 + clock % 10, 2, getHeight() - 10);
      String shot = String.valueOf((race.gapA + 999) / 1000);
      font.drawText(g, shot, getWidth() - font.stringWidth(shot) - 2, getHeight() - 10);
      if(race.time < race.messageEnd)
      {
         String s = FixedMath.getString(race.message);
         // The shift binds more loosely than the minus, so the text is centred: (width -
         // textWidth) / 2.
         font.drawText(g, s, getWidth() - font.stringWidth(s) >> 1, getHeight() >> 1);
      }
   }

   public final void save() throws IOException
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      race.save(new DataOutputStream(bytes));
      // Serialized before the old save is deleted, so a failure inside race.save leaves the old
      // save in place.
      byte[] data = bytes.toByteArray();
      deleteSave();
      try
      {
         RecordStore store = RecordStore.openRecordStore(STORE, true);
         store.addRecord(data, 0, data.length);
         store.closeRecordStore();
      }
      catch(RecordStoreException e)
      {
         // Wrapped so callers handle only IOException.
         throw new IOException(e.toString());
      }
   }

   /** The saved match, built as a new one is and then read back. */
   public static RaceSession load() throws IOException
   {
      // load then overwrites the state that the seed and the difficulty produced.
      RaceSession race = new RaceSession(0, System.currentTimeMillis());
      try
      {
         RecordStore store = RecordStore.openRecordStore(STORE, false);
         // Takes the first record, since save keeps just one.
         byte[] data = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
         store.closeRecordStore();
         race.load(new DataInputStream(new ByteArrayInputStream(data)));
      }
      catch(RecordStoreException e)
      {
         throw new IOException(e.toString());
      }
      return race;
   }

   public static boolean hasSave()
   {
      String[] names = RecordStore.listRecordStores();
      // listRecordStores returns null when the MIDlet has no stores.
      for(int i = 0; names != null && i < names.length; i++)
      {
         if(names[i].equals(STORE)) return true;
      }
      return false;
   }

   public static void deleteSave()
   {
      try
      {
         // The check avoids an exception when there is nothing to delete. Other failures are only
         // printed.
         if(hasSave()) RecordStore.deleteRecordStore(STORE);
      }
      catch(RecordStoreException e)
      {
         e.printStackTrace();
      }
   }
}
