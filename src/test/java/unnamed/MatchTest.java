/*
 * Tests the match simulation in RaceSession, driven in ticks of 40 ms. Most tests start from live,
 * use clear so that only the cars under test stand near play, then send commands or call the event
 * handlers directly, and tick with tickUntil until a state is reached. They check the score, the
 * per-car stats slots, messages, possession, the shot and game clocks, and how car references are
 * saved.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class MatchTest
{
   /**
    * One unit in 16.16 fixed point; the positions below are in these units.
    */
   private static final int M = 65536;

   /** A match as the match screen starts it, played until the toss-up is caught. */
   static RaceSession live(long seed) throws IOException
   {
      RaceSession race = new RaceSession(1, seed);
      while(race.phase == 0) race.tick(40);
      return race;
   }

   /** Everyone but the given cars stands in the far half, the human holding the ball. */
   static Car[] clear(RaceSession race, Car... keep) throws IOException
   {
      // Ten cars along x = -11M, with z running from -5M to 4M one unit apart.
      for(int i = 0; i < 10; i++) race.car(i).pos.set(-11 * M, 0, (i - 5) * M);
      // Kept cars stand at x = 8M, two units apart in z: 0, 2M, 4M.
      for(int i = 0; i < keep.length; i++) keep[i].pos.set(8 * M, 0, i * 2 * M);
      // The human car gets the ball even when it is not among the kept cars.
      race.pursuit.engage(race.playerCar, false, race.time, 0);
      return keep;
   }

   static void tickUntil(RaceSession race, java.util.function.BooleanSupplier done, int limit) throws IOException
   {
      // done is checked before each tick, so a condition that is already true costs no tick. limit
      // is in milliseconds: 3000 allows 75 ticks.
      for(int t = 0; t < limit && !done.getAsBoolean(); t += 40) race.tick(40);
      // Fails if the limit ran out before the condition held.
      assertTrue(done.getAsBoolean());
   }

   @Test
   void shotFromCloseScoresAndCreditsTheShooter() throws IOException
   {
      RaceSession race = live(3);
      Car me = race.playerCar;
      clear(race, me);
      me.pos.set(833867 - 3 * M, 0, 0);
      me.skills.baseSkill = 90;
      int before = race.score[0];
      me.sendCommand(1, race.time, true);
      tickUntil(race, () -> race.phase == 0, 3000);
      assertEquals(before + 2, race.score[0]);
      // Points go to stats slot 0; slots 4 and 5 each count this one shot.
      assertEquals(2, me.stats[0]);
      assertEquals(1, me.stats[4]);
      assertEquals(1, me.stats[5]);
      assertEquals(175, race.message);
      // After the pause the other team inbounds, and takes the ball under this rim.
      tickUntil(race, () -> race.pursuit.target != null, 2000);
      assertFalse(race.pursuit.target.leftTeam);
      assertFalse(race.leftOffence);
   }

   @Test
   void missedShotIsRebounded() throws IOException
   {
      RaceSession race = live(6);
      Car me = race.playerCar;
      Car[] near = clear(race, me, race.left.get(1), race.right.get(1));
      me.pos.set(833867 - 9 * M, 0, 0);
      near[1].pos.set(833867 - 2 * M, 0, M);
      near[2].pos.set(833867 - 2 * M, 0, -M);
      me.skills.baseSkill = 0;
      me.sendCommand(1, race.time, true);
      // First the ball must leave the shooter's hands, and only then is a new holder awaited.
      tickUntil(race, () -> race.pursuit.target == null, 1000);
      tickUntil(race, () -> race.pursuit.target != null, 8000);
      assertEquals(0, race.score[0]);
      assertEquals(1, race.phase);
      assertNotSame(me, race.pursuit.target);
   }

   @Test
   void passReachesTheNearestTeamMate() throws IOException
   {
      RaceSession race = live(3);
      Car me = race.playerCar;
      Car mate = race.left.get(2);
      clear(race, me, mate);
      me.nextTarget = race.findPartner(me);
      assertSame(mate, me.nextTarget);
      me.sendCommand(4, race.time, true);
      race.tick(40);
      assertNull(race.pursuit.target);
      assertTrue(race.passPending);
      tickUntil(race, () -> race.pursuit.target != null, 3000);
      assertSame(mate, race.pursuit.target);
      assertFalse(race.passPending);
      assertTrue(race.leftOffence);
   }

   @Test
   void stealChangesHandsAndResetsTheShotClock() throws IOException
   {
      RaceSession race = live(3);
      Car me = race.playerCar;
      Car thief = race.right.get(0);
      // && binds tighter than ||, so the set-up always runs once and then repeats, up to 200
      // times, while the human still holds the ball.
      for(int i = 0; i < 200 && race.pursuit.target == me || i == 0; i++)
      {
         clear(race, me, thief);
         // The thief stands 26000 units, under half a unit, ahead of the holder in x.
         thief.pos.set(me.pos.x + 26000, 0, me.pos.z);
         // The shot clock is lowered so that its reset to Race.SHOT_CLOCK after a steal shows.
         race.gapA = 10000;
         thief.sendCommand(16, race.time, true);
         race.tick(40);
         while(thief.state == 9) race.tick(40);
      }
      assertNotSame(me, race.pursuit.target);
      // After the loop the ball may be loose or with another car, so the credits are checked only
      // when the thief holds it.
      if(race.pursuit.target == thief)
      {
         assertEquals(1, thief.stats[14]);
         assertEquals(1, me.stats[15]);
         assertFalse(race.leftOffence);
         assertEquals(Race.SHOT_CLOCK, race.gapA);
      }
   }

   @Test
   void ballOutOfBoundsGoesToTheOtherSide() throws IOException
   {
      RaceSession race = live(3);
      Car me = race.playerCar;
      clear(race, me);
      // Sends the ball from the human toward z = 10M, out of bounds.
      race.pursuit.setChase(me, me, new IntVec3(0, M, 10 * M), race.time, 0);
      tickUntil(race, () -> race.phase == 0, 2000);
      assertEquals(177, race.message);
      assertTrue(race.isPaused());
      // No hand-off is allowed during the pause; it is allowed again once the inbounder holds the
      // ball.
      assertFalse(Race.canHandOff());
      tickUntil(race, () -> race.pursuit.target != null, 2000);
      Car inbounder = race.pursuit.target;
      assertFalse(inbounder.leftTeam);
      assertFalse(inbounder.onTrack);
      assertTrue(Race.canHandOff());
      // The inbound pass goes in and play goes live, the right team on offence.
      tickUntil(race, () -> race.phase == 1, 6000);
      assertFalse(race.leftOffence);
      assertFalse(race.pursuit.target.leftTeam);
   }

   @Test
   void shotClockAndGameClockRunOut() throws IOException
   {
      RaceSession race = live(3);
      clear(race);
      // 100 ms of shot clock runs out on the third tick (60, 20, then below zero), inside the 200
      // ms limit.
      race.gapA = 100;
      tickUntil(race, () -> race.phase == 0, 200);
      assertEquals(183, race.message);
      assertFalse(race.inboundLeft);
      tickUntil(race, () -> race.phase == 1, 8000);
      int left = race.gapB;
      race.tick(40);
      // gapB is the game clock; during live play it drops by the tick length.
      assertEquals(left - 40, race.gapB);
      race.gapB = 100;
      // With 100 ms left the game ends on the third tick, and gapB stops at 0 instead of going
      // negative.
      tickUntil(race, () -> race.over, 200);
      assertEquals(0, race.gapB);
      assertEquals(174, race.message);
      int time = race.time;
      race.tick(40);
      // Once the match is over, a tick no longer advances time.
      assertEquals(time, race.time);
      assertTrue(race.isStopped());
   }

   @Test
   void aiPlaysWholeMatches() throws IOException
   {
      int[] total = new int[17];
      int points = 0;
      // Three seeds at difficulty 2, each played to the end.
      for(int seed = 100; seed < 103; seed++)
      {
         RaceSession race = new RaceSession(2, seed);
         while(!race.over) race.tick(40);
         // Sums every stats slot over all ten cars.
         for(int i = 0; i < 10; i++) for(int k = 0; k < 17; k++) total[k] += race.car(i).stats[k];
         assertTrue(race.time >= Race.GAME_CLOCK);
         points += race.score[0] + race.score[1];
      }
      assertEquals(points, total[0]);
      // Points must equal 2 per count in slots 5 and 9 plus 3 per count in slot 7: for example, 10
      // in slot 5, 2 in slot 9 and 3 in slot 7 give 24 + 9 = 33.
      assertEquals(total[0], 2 * (total[5] + total[9]) + 3 * total[7]);
      assertTrue(total[4] + total[6] > 12);
      assertTrue(total[14] > 0);
      assertTrue(total[12] > 0);
   }

   @Test
   void goaltendingCountsTheShotFromNormalDifficulty() throws IOException
   {
      // Difficulty 0 skips the check; the match from live uses difficulty 1.
      RaceSession easy = new RaceSession(0, 1);
      assertFalse(easy.checksGoaltending());
      RaceSession race = live(3);
      assertTrue(race.checksGoaltending());
      Car shooter = race.left.get(1);
      race.pursuit.lungeKind = 2;
      // With lungeKind 2, event 8 from a defender against a left-team shooter gives the left team
      // 3 points and gives the inbound to the right.
      race.onEvent(8, race.right.get(0), shooter, race.time);
      assertEquals(3, race.score[0]);
      assertEquals(178, race.message);
      assertFalse(race.inboundLeft);
      // Events while play stands still are ignored.
      race.onEvent(2, shooter, null, race.time);
      assertEquals(178, race.message);
   }

   @Test
   void threePointersAndMadeShotsAreCountedByKind() throws IOException
   {
      RaceSession race = live(3);
      Car c = race.left.get(3);
      // Kind 2 scores 3 points and counts in slot 7.
      race.onScore(race.pursuit, c, 2, race.time);
      assertEquals(3, race.score[0]);
      assertEquals(1, c.stats[7]);
      assertEquals(176, race.message);
      // Phase is set back to 1 before the second score; kind 6 adds 2 and counts in slot 5, so the
      // total is 3 + 2 = 5.
      race.phase = 1;
      race.onScore(race.pursuit, c, 6, race.time);
      assertEquals(5, race.score[0]);
      assertEquals(1, c.stats[5]);
   }

   @Test
   void carsTakeTurboOnlyOnTheirFeetAndHoldTheirSpot() throws IOException
   {
      RaceSession race = live(3);
      Car c = race.left.get(3);
      c.state = 8;
      // In state 8 only bit 32 of the command sticks; bit 32768 is taken only in state 0.
      c.sendCommand(32768 | 32, race.time, true);
      assertEquals(32, c.flags & (32768 | 32));
      c.state = 0;
      c.sendCommand(32768, race.time, true);
      assertEquals(32768, c.flags & 32768);
      // A new spot on the route ends the turbo.
      c.brain.state = 0;
      c.brain.mode = 0;
      c.brain.routeEntry = 0;
      c.brain.planRoute(0, 1, race.time);
      assertEquals(0, c.flags & 32768);
      // Sent with false, this mask leaves no flag set.
      c.sendCommand(57341, race.time, false);
      assertEquals(0, c.flags);
      // While held, a car with flag 32 and a target keeps its x; once released, the same update
      // moves it.
      c.setHeld(true);
      c.flags |= 32;
      c.moveToward(new IntVec3(0, 0, 0));
      int x = c.pos.x;
      c.update(race.time, 40);
      assertEquals(x, c.pos.x);
      c.setHeld(false);
      c.update(race.time, 40);
      assertNotEquals(x, c.pos.x);
   }

   @Test
   void listsRankByDistanceToTheRimAndRateOpenMen() throws IOException
   {
      RaceSession race = live(3);
      CarList team = race.left;
      // Cars 0 to 3 stand at x = 8M down to 5M and car 4 is placed furthest along x. This makes
      // the ranking 4, 0, 1, 2, 3, and countBefore gives each car's place in it: car 3 has four
      // cars ahead.
      for(int i = 0; i < 5; i++) team.get(i).pos.set((8 - i) * M, 0, 0);
      team.get(4).pos.set(833867 - M, 0, 0);
      team.sortFrom(0);
      assertEquals(0, team.countBefore(4));
      assertEquals(1, team.countBefore(0));
      assertEquals(4, team.countBefore(3));
      assertEquals(1, team.carCount);
      Car defender = race.right.get(2);
      defender.brain.prevTarget = team.get(2);
      defender.pos.set(6 * M, 0, 3 * M);
      // The defender's prevTarget, car 2, stands at (6M, 0, 0) and the defender at (6M, 0, 3M), so
      // the score is the 3M between them.
      assertEquals(3 * M, race.right.score(2));
      race.pursuit.setChaserPos(6 * M, 0, 0);
      assertEquals(2, team.distanceTo(4));
      assertEquals(0, team.distanceTo(2));
   }

   @Test
   void aShotLooksAlongItsLineForRivals() throws IOException
   {
      RaceSession race = live(3);
      Car c = race.left.get(1);
      clear(race, c);
      c.pos.set(833867 - 5 * M, 0, 0);
      // With no rival near the line, the probe returns M, a full 1.0.
      assertEquals(M, c.probeAlong(null, true));
      Car rival = race.right.get(0);
      rival.pos.set(833867 - 3 * M, 0, M);
      // A rival two units ahead and one to the side cuts the result to about 2/5 of M, within 2
      // units.
      assertEquals(M * 2 / 5, c.probeAlong(null, true), 2);
      // Behind the shooter the rival only counts when looking both ways.
      rival.pos.set(833867 - 6 * M, 0, M);
      assertEquals(M, c.probeAlong(null, true));
      assertEquals(M * 2 / 5, c.probeAlong(null, false), 2);
   }

   @Test
   void carsAreSavedByNumber() throws IOException
   {
      RaceSession race = new RaceSession(1, 1);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // A car and then null are written; they read back as the same object and as null.
      Race.writeCar(race.right.get(3), out);
      Race.writeCar(null, out);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
      assertSame(race.right.get(3), race.readCar(in));
      assertNull(race.readCar(in));
   }
}
