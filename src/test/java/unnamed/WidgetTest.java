/*
 * Tests the UI widgets and data readers on a headless screen from Emu. The widget tests show a
 * ChoiceBox, DialogScreen or BoxScore with setCurrent, send key codes, and check screen.top() and
 * what the owner recorded. The paint tests draw into an Image and read back its ARGB pixels. The
 * other tests read shipped resources or check FixedMath and IntVec3 against worked values.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

class WidgetTest
{
   static final int FIRE = -5, UP = -1, DOWN = -2, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   /** A screen that records what its ChoiceBox reports. */
   static final class Owner extends Container
   {
      /**
       * Both stay -1 until onChoice is called, so a test can tell no report from a report of index
       * 0.
       */
      int index = -1, value = -1;
      Owner(FixedMath dsp) { super(dsp, LAYOUT_NONE); }
      public boolean onChoice(int index, int value) { this.index = index; this.value = value; return true; }
   }

   private static int[] pixels(Image img)
   {
      int[] argb = new int[img.getWidth() * img.getHeight()];
      // Row-major with a scan length equal to the width, so pixel (x, y) is argb[y * width + x].
      img.getRGB(argb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
      return argb;
   }

   @Test
   void fontMeasuresAndDrawsFromItsSheet()
   {
      GameScreen screen = Emu.screen();
      BitmapFont font = screen.getFont(8, 12, 9);
      assertSame(font, screen.getFont(8, 12, 9));
      // Glyphs 5 wide, "1" 2 wide, spacing 1, space 4.
      assertEquals(6 + 6 + 4 + 3, font.stringWidth("Ab 1"));
      Image img = Image.createImage(40, 20);
      Graphics g = new Graphics(img.getGraphics());
      g.fillRect(rect(0, 0, 40, 20), 0xFF000000);
      font.drawText(g, "A", 3, 2);
      int[] argb = pixels(img);
      // Row 3 is one below the drawn y of 2; x 3 lies inside the 5-wide glyph and x 8 lies past
      // it.
      assertEquals(0xFFFFFFFF, argb[(2 + 1) * 40 + 3]);
      assertEquals(0xFF000000, argb[(2 + 1) * 40 + 8]);
   }

   static DialogScreen dialog(GameScreen screen) throws IOException
   {
      DialogScreen dialog = new DialogScreen(screen);
      // Layout resource 300/2; prepare runs initSprite and clears dirty before the dialog is used.
      dialog.readState(FixedMath.openResource(300, 2));
      dialog.prepare();
      return dialog;
   }

   static Rect rect(int x, int y, int w, int h)
   {
      Rect r = new Rect();
      r.set(x, y, w, h);
      return r;
   }

   @Test
   void dialogLayoutReadsIntoContainersAndFitsItsText() throws IOException
   {
      GameScreen screen = Emu.screen();
      DialogScreen dialog = dialog(screen);
      assertEquals(screen.getWidth(), dialog.getWidth());
      dialog.setLabelTexts("Final score", "left", "right");
      Container popup = (Container)dialog.findChildById(-246695179);
      Container content = (Container)popup.findChildById(-1159027257);
      Widget text = popup.findChildById(127410583);
      // The text label is sized to its string, and the content container to its widest label.
      assertEquals(screen.getFont(8, 12, 9).stringWidth("Final score"), text.getWidth());
      assertEquals(text.getWidth(), content.getWidth());
      // The vertical layout stacks the three labels with a gap of 4.
      assertEquals(3 * 9 + 2 * 4, content.getHeight());
      // The popup adds 10 on each side of the content, which sits at (10, 10).
      assertEquals(content.getWidth() + 20, popup.getWidth());
      assertEquals(10, content.getX());
      assertEquals(10, content.getY());
      // An unknown id yields null.
      assertNull(dialog.findChildById(12345));
   }

   private static ChoiceBox menu(GameScreen screen, Owner owner) throws IOException
   {
      ChoiceBox box = new ChoiceBox(screen);
      // Items at indices 0 to 2 carry the values 10 to 12; prepare, attachTo and setCurrent come
      // in the same order TitleScreen.ask uses.
      box.addItem(151, 0, 10);
      box.addItem(153, 1, 11);
      box.addItem(154, 2, 12);
      box.prepare();
      box.attachTo(owner);
      screen.setCurrent(box);
      return box;
   }

   @Test
   void choiceBoxMovesWrapsAndReportsOnRelease() throws IOException
   {
      GameScreen screen = Emu.screen();
      Owner owner = new Owner(screen);
      screen.setScreen(owner);
      ChoiceBox box = menu(screen, owner);
      assertEquals(160, box.getWidth());
      // Centred: half of the owner's spare content width.
      assertEquals((owner.getContentWidth() - 160) >> 1, box.getX());
      // Up from index 0 wraps to 2, down wraps back to 0, and down again reaches 1.
      Emu.key(screen, UP);
      Emu.key(screen, DOWN);
      Emu.key(screen, DOWN);
      // Pressing fire reports nothing; the choice is made on release, and the box closes.
      screen.keyPressed(FIRE);
      assertEquals(-1, owner.index);
      screen.keyReleased(FIRE);
      assertEquals(1, owner.index);
      assertEquals(11, owner.value);
      assertSame(owner, screen.top());

      box = menu(screen, owner);
      // Up wraps from the first item to the last, index 2.
      Emu.key(screen, UP);
      Emu.key(screen, FIRE);
      assertEquals(2, owner.index);

      menu(screen, owner);
      // A release with no press before it chooses nothing, and the box stays open.
      screen.keyReleased(FIRE);
      assertNotSame(owner, screen.top());
      // The right soft key reports index 5 and closes the box.
      Emu.key(screen, SOFT_RIGHT);
      assertEquals(5, owner.index);
      assertSame(owner, screen.top());

      // An item at index 3 leaves row 2 empty.
      box = new ChoiceBox(screen);
      box.addItem(151, 3, 13);
      box.prepare();
      // Four rows, 0 to 3, of 17 each plus 24: 92.
      assertEquals(4 * 17 + 24, box.getHeight());
   }

   @Test
   void dialogIgnoresKeysUntilItsDelayThenCloses() throws Exception
   {
      GameScreen screen = Emu.screen();
      DialogScreen dialog = dialog(screen);
      screen.setCurrent(dialog);
      // Keys are ignored until the delay ends; after it, up still does nothing and the left soft
      // key closes the dialog.
      Emu.key(screen, FIRE);
      assertSame(dialog, screen.top());
      Thread.sleep(200);
      Emu.key(screen, UP);
      assertSame(dialog, screen.top());
      Emu.key(screen, SOFT_LEFT);
      assertFalse(screen.shown.contains(dialog));
      dialog.prepare();
      screen.setCurrent(dialog);
      // Once the dialog is shown again, a release on its own does not close it.
      screen.keyReleased(FIRE);
      assertSame(dialog, screen.top());
   }

   @Test
   void boxScoreTableLaysOutScrollsAndSelects() throws IOException
   {
      GameScreen screen = Emu.screen();
      RaceSession race = new RaceSession(1, 5);
      race.car(2).stats[0] = 17;
      BoxScore box = new BoxScore(screen, race);
      ScrollTable table = box.table;
      assertEquals("PTS", table.getCell(table.getHeaderRow(), 9));
      assertEquals("17", table.getCell(2, 9));
      // Ten columns are wider than the screen: the table scrolls sideways inside it.
      assertTrue((table.flags & 8) != 0);
      assertTrue(table.getWidth() <= screen.getWidth() - 4);
      assertEquals(0, table.firstColumn);
      int last = table.lastColumn;
      screen.setCurrent(box);
      // Key -4 moves the column window one to the right and -3 moves it back; a second -3 stops at
      // column 0.
      Emu.key(screen, -4);
      assertEquals(1, table.firstColumn);
      assertEquals(last + 1, table.lastColumn);
      Emu.key(screen, -3);
      Emu.key(screen, -3);
      assertEquals(0, table.firstColumn);
      Emu.key(screen, DOWN);
      Emu.key(screen, DOWN);
      assertEquals(2, table.selectedRow);
      // Rows do not wrap: three ups from row 2 stop at 0.
      Emu.key(screen, UP);
      Emu.key(screen, UP);
      Emu.key(screen, UP);
      assertEquals(0, table.selectedRow);
      Image img = Image.createImage(screen.getWidth(), screen.getHeight());
      // Painting while scrolled must not throw.
      box.paint(new Graphics(img.getGraphics()));
      // With every cell one character long, the ten columns fit, so after layout neither flag 8
      // nor flag 0x10 stays set.
      for(int row = 0; row <= 10; row++) for(int col = 0; col < 10; col++) table.setCell(row, col, "1");
      table.layout(true, true, true);
      assertEquals(0, table.flags & (8 | 0x10));
      Emu.key(screen, SOFT_RIGHT);
      assertFalse(screen.shown.contains(box));
   }

   @Test
   void titleActorBuildsItsSpriteAndMovesOn() throws Exception
   {
      GameScreen screen = Emu.screen();
      // The title screen is either on top or at the bottom of the stack under its main menu.
      Container title = screen.top() instanceof TitleScreen ? screen.top() : (Container)screen.shown.elementAt(0);
      Widget actor = title.findChildById(3);
      assertEquals(2, actor.kind);
      // Already prepared when the title screen was shown.
      assertFalse(actor.dirty);
      assertEquals(36, actor.getWidth());
      assertEquals(32, actor.getHeight());
      Image a = Image.createImage(screen.getWidth(), screen.getHeight());
      title.paint(new Graphics(a.getGraphics()));
      // Two paints 160 ms apart differ, so the actor's frame follows time.
      Thread.sleep(160);
      Image b = Image.createImage(screen.getWidth(), screen.getHeight());
      title.paint(new Graphics(b.getGraphics()));
      assertFalse(java.util.Arrays.equals(pixels(a), pixels(b)));
   }

   @Test
   void dataReadersReadTheShippedFiles() throws IOException
   {
      AnimationSet plays = new AnimationSet();
      plays.load(null);
      assertEquals(10, plays.getEntryCount(0));
      assertEquals(8, plays.getEntryCount(1));
      assertEquals(0, plays.getEntryCount(2));
      assertEquals(5, plays.getTimelineCount(0));
      assertEquals(4, plays.getValue(0, 4));
      // Radius 1 m, so the squared radius is 65536.
      assertEquals(65536, plays.getEntryValue(0, 0));
      IntVec3 spot = new IntVec3();
      plays.getEntryPoint(0, 1, spot);
      // In fixed point, 557056 is 8.5 units and -294912 is -4.5.
      assertEquals(557056, spot.x);
      assertEquals(0, spot.y);
      assertEquals(-294912, spot.z);
      Timeline timeline = plays.getTimeline(0, 0);
      assertEquals(2, timeline.countInRange(2500, 5001));
      assertEquals(5000, timeline.getEntry(1).time);
      assertEquals(0, timeline.countInRange(0, 2500));
      // A range whose two ends are both 8000 still finds the entry at that time.
      assertEquals(1, timeline.countInRange(8000, 8000));
      assertEquals(4, timeline.getEntry(0).kind);
      FrameData frames = new FrameData(FixedMath.openResource(310, 1));
      assertEquals(3, frames.frameCount);
      assertEquals(4, frames.groupLength[0]);
      assertEquals(28, frames.frameHeight[1]);
   }

   @Test
   void fixedPointMatchesTheCommentsFigures()
   {
      // mul keeps 16 fraction bits: 5000 * 5000 = 25,000,000, which shifted down 16 gives 381.
      assertEquals(381, FixedMath.mul(5000, 5000));
      // div: 14981 * 65536 / 12288 = 79898.6, truncated to 79898.
      assertEquals(79898, FixedMath.div(14981, 12288));
      // The square root of 4.0 is 2.0 in 16.16.
      assertEquals(131072, FixedMath.sqrt(262144));
      assertEquals(-262144, FixedMath.clamp(-400000, -262144, -32768));
      assertEquals(-40000, FixedMath.clamp(-40000, -262144, -32768));
      // convertShort swaps the two bytes.
      assertEquals((short)0x3412, FixedMath.convertShort((short)0x1234));
      IntVec3 v = new IntVec3(3 << 16, 0, 4 << 16);
      assertEquals(25 << 16, v.lengthSquared());
      // The length 5.0 is returned and the vector scaled to 0.6 and 0.8, truncated to 39321 and
      // 52428.
      assertEquals(5 << 16, v.normalizeAndGetLength());
      assertEquals(39321, v.x);
      assertEquals(52428, v.z);
      // A quarter turn (102944) takes +x to +z.
      IntVec3 w = new IntVec3(65536, 7, 0);
      // 102944 is pi/2 in 16.16. y is left alone, and x and z land within 3 of their exact values.
      w.rotate(102944);
      assertTrue(Math.abs(w.x) < 4);
      assertTrue(Math.abs(w.z - 65536) < 4);
      assertEquals(7, w.y);
      IntVec3 out = new IntVec3();
      // The point on the x axis through the origin nearest to (2, 0, 3) is (2, 0, 0).
      Geometry.nearestPoint(new IntVec3(2 << 16, 0, 3 << 16), new IntVec3(), new IntVec3(65536, 0, 0), out);
      assertEquals(2 << 16, out.x);
      assertEquals(0, out.z);
   }

   @Test
   void mainMenuOpensTheUrlAndAsksBeforeExit() throws IOException
   {
      GameScreen screen = Emu.screen();
      // A fresh screen shows the main menu over the title screen.
      ChoiceBox menu = (ChoiceBox)screen.top();
      // Down and fire take the second item, here the link; its URL is the last one recorded.
      Emu.key(screen, DOWN);
      Emu.key(screen, FIRE);
      assertEquals("http://localhost/games", Emu.urls.get(Emu.urls.size() - 1));
      assertTrue(screen.top() instanceof ChoiceBox);
      assertNotSame(menu, screen.top());
      // Up wraps to the last item, exit, which opens the exit question.
      Emu.key(screen, UP);
      Emu.key(screen, FIRE);
      // The exit question: no goes back to the menu, yes ends the MIDlet.
      Emu.key(screen, DOWN);
      Emu.key(screen, FIRE);
      assertFalse(Emu.destroyed);
      Emu.key(screen, UP);
      Emu.key(screen, FIRE);
      // Up and fire reopen the exit question from the new menu, and fire then picks its first
      // item.
      Emu.key(screen, FIRE);
      assertTrue(Emu.destroyed);
   }
}
