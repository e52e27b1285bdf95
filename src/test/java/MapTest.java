/*
 * Tests walking, collision and the view, NPCs that wander, talk and walk by script, and random
 * encounters, all on the game started once by Play.start. Before each test a fixed Random from
 * Play.fixed(1) is installed, and the encounter test swaps in a seeded one. After each test any
 * fight still open is ended. Positions are pixels, set directly with Play.put, and movement is
 * driven by holding keys for a number of frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The map: walking, NPCs that wander, talk and walk by script, and encounters.
 */
public class MapTest {
   @BeforeClass
   public static void start() throws Exception {
      Play.start();
   }

   @Before
   public void noEncounters() {
      GameCanvas.random = Play.fixed(1);
   }

   @After
   public void endBattle() {
      if(GameCanvas.battle != null) {
         GameCanvas.onBattleEnd(6, 9);
      }
   }

   @Test
   public void theHeroWalksUntilATileOrAnActorStopsHimAndTheViewFollows() {
      GameActor hero = Play.hero();
      Play.put(hero, 72, 72);
      Play.hold(Play.LEFT, 20);
      // The wall is tile column 0: the 12-pixel box stops at x 24 - 6 = 18.
      assertEquals(24, hero.getPosX());
      Play.hold(Play.RIGHT, 24);
      // Walking back right moves the view too, leaving viewX at 32.
      assertEquals(120, hero.getPosX());
      assertEquals(32, GameCanvas.viewX);
      // The elder stands at 120, 40: walking up stops the boxes just apart.
      Play.hold(Play.UP, 10);
      assertEquals(52, hero.getPosY());
      assertEquals(0, GameCanvas.viewY);
   }

   @Test
   public void anNpcWithAnAreaWandersInIt() {
      GameActor villager = Play.npc("villager");
      // Slot 6 turns 1 when the villager picks a target in slots 3 and 4, which must lie in x 160
      // to 255 and y 128 to 207. Once slot 6 is 0 again, the villager stands on that target.
      Play.until(() -> villager.stats[6] == 1, 40);
      int x = villager.stats[3];
      int y = villager.stats[4];
      assertTrue(x >= 160 && x < 256 && y >= 128 && y < 208);
      Play.until(() -> villager.stats[6] == 0, 60);
      assertEquals(x, villager.getPosX());
      assertEquals(y, villager.getPosY());
   }

   @Test
   public void fireNextToAnNpcRunsItsTalkFunctionAndFireClosesEachDialog() {
      GameActor hero = Play.hero();
      // Placed just below the elder, the hero does not move on UP. FIRE opens the talk, and LEFT
      // does not move him while the dialog holds the paused script.
      Play.put(hero, 120, 52);
      Play.press(Play.UP);
      assertEquals(52, hero.getPosY());
      Play.frames(1);
      Play.press(Play.FIRE);
      Play.frames(1);
      assertTrue(GameCanvas.mapScript.isPaused());
      Play.press(Play.LEFT);
      assertEquals(120, hero.getPosX());
      Play.press(Play.FIRE);
      assertTrue(GameCanvas.mapScript.isPaused());
      Play.press(Play.FIRE);
      assertFalse(GameCanvas.mapScript.isRunning());
      assertEquals(52, hero.getPosY());
   }

   @Test
   public void aScriptedWalkKeepsTheHeroWaitingUntilTheNpcArrives() {
      GameActor hero = Play.hero();
      GameActor guard = Play.npc("guard");
      // From the start, down to the road and right to the house door the guard stands in.
      Play.put(hero, 72, 72);
      // The walk ends at 232, 116, in front of the guard.
      Play.hold(Play.DOWN, 12);
      Play.hold(Play.RIGHT, 40);
      Play.hold(Play.UP, 3);
      assertEquals(232, hero.getPosX());
      assertEquals(116, hero.getPosY());
      Play.frames(1);
      Play.press(Play.FIRE);
      Play.frames(1);
      Play.press(Play.FIRE);
      // After the second dialog one action is queued, and while it runs holding DOWN does not move
      // the hero.
      assertEquals(1, GameCanvas.actionQueue.size());
      Play.hold(Play.DOWN, 10);
      assertEquals(116, hero.getPosY());
      // The guard walks into the house facing down, as forced.
      assertTrue(guard.getPosY() < 104);
      // Facing slot 2 reads 2 while the guard walks in.
      assertEquals(2, guard.stats[2]);
      Play.until(() -> GameCanvas.actionQueue.size() == 0, 200);
      assertEquals(232, guard.getPosX());
      assertEquals(104, guard.getPosY());
      // Once the queue is empty, one DOWN press moves the hero from 116 to 120.
      Play.press(Play.DOWN);
      assertEquals(120, hero.getPosY());
   }

   @Test
   public void walkingStartsABattleNowAndThen() {
      GameActor hero = Play.hero();
      // Seed 3 with up to 40 short walks from 200, 136, alternating left and right, must start a
      // fight with enemies and a flee chance of 60.
      GameCanvas.random = new Random(3);
      for(int i = 0; i < 40 && GameCanvas.battle == null; ++i) {
         Play.put(hero, 200, 136);
         Play.hold(i % 2 == 0 ? Play.LEFT : Play.RIGHT, 8);
      }

      assertNotNull(GameCanvas.battle);
      assertTrue(BattleScreen.enemySprites.size() > 0);
      assertEquals(60, GameCanvas.fleeChance);
   }
}
