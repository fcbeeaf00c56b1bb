/*
 * Tests that a match survives a save and a load, and that its results and pause menu reach the
 * screens. Each test calls Emu.screen first, so the emulator, its in-memory storage and the MIDlet
 * exist before MatchScreen is used. MatchScreen is then driven either directly or by key codes
 * sent through Emu.key, and each key assertion depends on the state the keys before it left.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class SaveTest
{
   /**
    * Key codes for fire, down and the two soft keys, as the canvas receives them.
    */
   static final int FIRE = -5, DOWN = -2, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   private static byte[] bytes(Race race) throws IOException
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      race.save(new DataOutputStream(out));
      return out.toByteArray();
   }

   @Test
   void savedMatchReadsBackEqual() throws IOException
   {
      Emu.screen();
      RaceSession race = new RaceSession(2, 9);
      // 750 ticks of 40 ms, 30 s of play, so the saved state is in the middle of a match.
      for(int t = 0; t < 30000; t += 40) race.tick(40);
      MatchScreen.deleteSave();
      assertFalse(MatchScreen.hasSave());
      // A MatchScreen with no display is used only to write the save.
      new MatchScreen(null, race).save();
      assertTrue(MatchScreen.hasSave());
      RaceSession back = MatchScreen.load();
      // Equal bytes from both saves cover every saved field; the checks below name a few of them.
      assertArrayEquals(bytes(race), bytes(back));
      assertEquals(race.score[1], back.score[1]);
      assertEquals(race.gapA, back.gapA);
      assertEquals(race.gapB, back.gapB);
      assertEquals(race.car(7).pos.x, back.car(7).pos.x);
      assertEquals(race.car(7).brain.mode, back.car(7).brain.mode);
      assertEquals(race.pursuit.chaserVel.y, back.pursuit.chaserVel.y);
      assertEquals(race.pursuit.target == null ? -1 : race.pursuit.target.index,
         back.pursuit.target == null ? -1 : back.pursuit.target.index);
      assertEquals(2, back.difficulty);
      // The match carries on from there.
      back.tick(40);
      // The loaded match keeps ticking from the saved time.
      assertEquals(race.time + 40, back.time);
   }

   @Test
   void boxScoreShowsEveryCarsCounters() throws IOException
   {
      GameScreen screen = Emu.screen();
      RaceSession race = new RaceSession(1, 100);
      while(!race.over) race.tick(40);
      ScrollTable table = new BoxScore(screen, race).table;
      // The stats slot shown in each table column after the first; column 0 holds H or A and the
      // car's number counted from 1.
      int[] columns = { 4, 5, 6, 7, 12, 14, 15, 16, 0 };
      for(int row = 0; row < 10; row++)
      {
         Car c = race.car(row);
         assertEquals((c.leftTeam ? "H" : "A") + (c.index + 1), table.getCell(row, 0));
         for(int col = 0; col < columns.length; col++)
            assertEquals(String.valueOf(c.stats[columns[col]]), table.getCell(row, col + 1));
      }
   }

   @Test
   void pauseMenuShowsTheBoxScoreThenSavesAndQuits() throws IOException
   {
      GameScreen screen = Emu.screen();
      MatchScreen.deleteSave();
      MatchScreen match = new MatchScreen(screen, new RaceSession(1, 4));
      screen.setScreen(match);
      match.tick();
      int time = match.race.time;
      // The left soft key opens the pause menu.
      Emu.key(screen, SOFT_LEFT);
      assertTrue(screen.top() instanceof ChoiceBox);
      // The match stands still under the menu.
      assertFalse(screen.top() instanceof MatchScreen);
      // The second item opens the box score.
      Emu.key(screen, DOWN);
      Emu.key(screen, FIRE);
      assertTrue(screen.top() instanceof BoxScore);
      // The right soft key leaves the box score for the pause menu, and fire on its first item
      // returns to the match.
      Emu.key(screen, SOFT_RIGHT);
      assertTrue(screen.top() instanceof ChoiceBox);
      Emu.key(screen, FIRE);
      assertSame(match, screen.top());
      // The right soft key and then the third item save the match and quit to the title screen.
      Emu.key(screen, SOFT_RIGHT);
      Emu.key(screen, DOWN);
      Emu.key(screen, DOWN);
      Emu.key(screen, FIRE);
      assertTrue(MatchScreen.hasSave());
      assertTrue(screen.shown.elementAt(0) instanceof TitleScreen);
      // Resume is the menu's second item now.
      Emu.key(screen, DOWN);
      Emu.key(screen, FIRE);
      MatchScreen resumed = (MatchScreen)screen.top();
      // The time equals the time when the menu opened, because the match stood still under it.
      assertEquals(time, resumed.race.time);
      assertEquals(match.race.car(3).pos.z, resumed.race.car(3).pos.z);
   }

   @Test
   void finalScoreClosesAfterItsDelayThenShowsTheBoxScore() throws Exception
   {
      GameScreen screen = Emu.screen();
      RaceSession race = new RaceSession(1, 4);
      MatchScreen match = new MatchScreen(screen, race);
      screen.setScreen(match);
      while(race.phase == 0) match.tick();
      // Saved during play so that its removal at the end of the match can be seen.
      new MatchScreen(null, race).save();
      // 40 ms of game clock left, so the next tick ends the match.
      race.gapB = 40;
      match.tick();
      assertTrue(race.over);
      assertFalse(MatchScreen.hasSave());
      DialogScreen dialog = (DialogScreen)screen.top();
      Container popup = (Container)dialog.findChildById(-246695179);
      BitmapFont font = screen.getFont(8, 12, 9);
      // The popup is as wide as its widest line plus 20, that is 10 on each side.
      int widest = Math.max(font.stringWidth("Final score " + race.score[0] + " - " + race.score[1]),
         Math.max(font.stringWidth("Fire or a soft key:"), font.stringWidth("box score")));
      assertEquals(widest + 20, popup.getWidth());
      // Fire before the dialog's delay has passed is ignored; after a 200 ms sleep it opens the
      // box score.
      Emu.key(screen, FIRE);
      assertSame(dialog, screen.top());
      Thread.sleep(200);
      Emu.key(screen, FIRE);
      assertTrue(screen.top() instanceof BoxScore);
      // The left soft key returns from the box score to the title screen, with its main menu on
      // top.
      Emu.key(screen, SOFT_LEFT);
      assertTrue(screen.shown.elementAt(0) instanceof TitleScreen);
      assertTrue(screen.top() instanceof ChoiceBox);
   }
}
