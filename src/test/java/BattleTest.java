/*
 * Battles are played by key presses through the Play helper and checked against BattleScreen and
 * GameCanvas. Play.start runs once for the class, so every test shares the same static game state
 * and sets up what it needs. The battle helper resets the party and starts a fight against two
 * enemies of one id. The @After method closes any fight still open, stops the map script and puts
 * back an ordinary Random, so neither a fight nor a fixed Random from Play.fixed carries into the
 * next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Battles played with the keys through BattleScreen, /fight.s and the data.
 */
public class BattleTest {
   static final int MAX = Integer.MAX_VALUE;

   @BeforeClass
   public static void start() throws Exception {
      Play.start();
   }

   @After
   public void endBattle() {
      // A test that fails mid-fight leaves GameCanvas.battle set; ending it here with 6, 9, as the
      // tests do by hand, keeps the next startBattle from opening over it.
      if(GameCanvas.battle != null) {
         GameCanvas.onBattleEnd(6, 9);
      }

      // Stopping the map script clears a dialog left paused, such as the one the scripted-fight
      // test leaves after its defeat function.
      GameCanvas.mapScript.stop();
      GameCanvas.random = new Random();
   }

   /**
    * Resets the party with freshParty(7, Play.fixed(MAX)) and starts a fight against two enemies
    * of the same id, passing null as the third argument. It then writes hp into stats slots 9 and
    * 10 of both enemies and returns the first one. Tests pass 9999 to keep the enemies standing
    * through several turns.
    */
   private static GameActor battle(int fleeChance, int enemy, int hp) {
      Play.freshParty(7, Play.fixed(MAX));
      GameCanvas.startBattle(new int[] {enemy, enemy}, fleeChance, null);
      for(int i = 0; i < 2; ++i) {
         Play.enemy(i).stats[9] = hp;
         Play.enemy(i).stats[10] = hp;
      }

      return Play.enemy(0);
   }

   /**
    * Opens the command menu with UP, moves the cursor down index rows and picks with FIRE;
    * skill(4) presses DOWN four times and so picks the fifth row.
    */
   private static void skill(int index) {
      Play.command(Play.UP);
      for(int i = 0; i < index; ++i) {
         Play.press(Play.DOWN);
      }

      Play.press(Play.FIRE);
   }

   private static void finish() {
      // Waits, within Play.until's limit of 100, for the action's script to stop before any result
      // is asserted.
      Play.until(() -> !BattleScreen.scriptPlayer.isRunning(), 100);
   }

   /**
    * Whether column x of the image has a pixel of either colour, asserting that each lies between
    * the first enemy's bottom and the second enemy's top.
    */
   private static boolean betweenTheEnemies(Image image, int x, int color, int blink) {
      // The 208 rows are the height of the 176 by 208 image that the test renders into, and the
      // mask drops alpha so only RGB is compared. Any matching pixel outside the open band between
      // enemy 0's y plus 13 and enemy 1's y minus 14 fails at once. True means at least one pixel
      // matched.
      int[] column = new int[208];
      image.getRGB(column, 0, 1, x, 0, 1, 208);
      int count = 0;
      for(int y = 0; y < 208; ++y) {
         int pixel = column[y] & 0xFFFFFF;
         if(pixel == color || pixel == blink) {
            assertTrue(y > Play.enemy(0).getPosY() + 13 && y < Play.enemy(1).getPosY() - 14);
            ++count;
         }
      }

      return count > 0;
   }

   @Test
   public void anAttackPastAFallenEnemyWinsWithGoldExperienceAndLoot() {
      battle(60, 6, 60);
      GameCanvas.charStats[0][8] = 100;
      int money = GameCanvas.money;
      int fangs = GameCanvas.inventorySizes[2];
      Play.toMenu();
      // Slot 9 of the first enemy is zeroed and the second's set to 1, so the UP below must carry
      // the cursor past the first to the second.
      Play.enemy(0).stats[9] = 0;
      Play.enemy(1).stats[9] = 1;
      GameCanvas.random = Play.fixed(0);
      Play.command(Play.FIRE);
      assertEquals(2, BattleScreen.state);
      Play.press(Play.UP);
      // The yellow cursor and the second enemy's poison icon stand between the fallen first
      // enemy and the second, the cursor's target and the icon's owner.
      Play.enemy(1).addEffect(0, 9, 0, 0, 0);
      // One frame lets the screen pick up the new effect and the moved cursor before rendering
      // into the image.
      Play.frames(1);
      Image image = Image.createImage(176, 208);
      GameCanvas.battle.render(image.getGraphics());
      assertTrue(betweenTheEnemies(image, Play.enemy(1).getPosX(), 0xFFE040, 0xFFE040));
      // The icon column is 7 pixels left of the target's x and may show either of two colours,
      // while the cursor's single colour is passed twice.
      assertTrue(betweenTheEnemies(image, Play.enemy(1).getPosX() - 7, 0xA040C0, 0x702890));
      Play.press(Play.FIRE);
      Play.until(() -> BattleScreen.state == 7, 100);
      assertEquals(4, Play.enemy(1).animId);
      assertEquals(money + 12, GameCanvas.money);
      assertEquals(2, GameCanvas.charStats[0][7]);
      assertEquals(135, GameCanvas.charStats[0][10]);
      assertEquals(30, GameCanvas.charStats[1][8]);
      Play.press(Play.FIRE);
      // State 11 shows the loot name on the second wrapped line, and the next FIRE closes the
      // fight and adds one entry to inventory category 2.
      assertEquals(11, BattleScreen.state);
      assertEquals("狼牙", GameCanvas.wrappedLines[1]);
      Play.press(Play.FIRE);
      assertNull(GameCanvas.battle);
      assertEquals(fangs + 1, GameCanvas.inventorySizes[2]);
      assertEquals(GameCanvas.bgmFile, GameCanvas.soundPlayer.resourcePath);
   }

   @Test
   public void skillsAreRefusedForMpPaidAndAppliedToFoesOrTheOwnSide() {
      GameActor bandit = battle(60, 7, 9999);
      Play.toMenuOf("ROLE1");
      // The fifth skill reaches state 4 with slot 12 still at 30; nothing is paid until FIRE,
      // DOWN, FIRE and the final FIRE commit it, after which slot 12 is 25, five less.
      skill(4);
      assertEquals(4, BattleScreen.state);
      assertEquals(30, GameCanvas.charStats[0][12]);
      Play.press(Play.FIRE);
      Play.press(Play.DOWN);
      Play.press(Play.FIRE);
      assertEquals(2, BattleScreen.state);
      Play.press(Play.FIRE);
      finish();
      assertEquals(25, GameCanvas.charStats[0][12]);
      assertTrue(bandit.findEffect(0) >= 0);
      // The poison drains the bandit after its own action.
      Play.toMenuOf("ROLE2");
      assertTrue(bandit.getHp() < 9999);
      // Both roles start at 50 in slot 9 and each ends at 75, since skill(2) acts on the whole
      // side, while role 2's slot 12 ends at 31.
      GameCanvas.charStats[0][9] = 50;
      GameCanvas.charStats[1][9] = 50;
      skill(2);
      Play.press(Play.FIRE);
      finish();
      assertEquals(75, GameCanvas.charStats[0][9]);
      assertEquals(75, GameCanvas.charStats[1][9]);
      assertEquals(31, GameCanvas.charStats[1][12]);
      Play.toMenuOf("ROLE1");
      skill(3);
      Play.press(Play.FIRE);
      // Read right after FIRE, while the selection still holds the chosen target at index 1.
      GameActor role = (GameActor)BattleScreen.selectedSprites.get(1);
      finish();
      assertTrue(role.findEffect(2) >= 0);
      Play.toMenuOf("ROLE1");
      // The sixth skill ends the fight as soon as it is picked, with no target step.
      skill(5);
      assertNull(GameCanvas.battle);
   }

   @Test
   public void anItemIsSpentAndAnEmptyBagSaysSo() {
      battle(60, 6, 9999);
      // Removing each first entry's whole amount empties category 1, since changeCount drops an
      // entry whose amount reaches 0, as GameTest checks.
      while(GameCanvas.inventorySizes[1] > 0) {
         GameCanvas.changeCount(1, GameCanvas.inventoryIds[1][0], -GameCanvas.inventoryAmounts[1][0]);
      }

      GameCanvas.changeCount(1, 0, 1);
      Play.toMenuOf("ROLE1");
      GameCanvas.charStats[0][9] = 50;
      // From the command menu DOWN leads to state 3; the two FIREs use the only item, and the bag
      // is empty before the action's script finishes.
      Play.command(Play.DOWN);
      assertEquals(3, BattleScreen.state);
      Play.press(Play.FIRE);
      Play.press(Play.FIRE);
      assertEquals(0, GameCanvas.inventorySizes[1]);
      finish();
      assertEquals(100, GameCanvas.charStats[0][9]);
      Play.toMenu();
      // With the bag now empty the same path ends in state 1, not 3.
      Play.command(Play.DOWN);
      Play.press(Play.DOWN);
      assertEquals(1, BattleScreen.state);
      Play.press(Play.FIRE);
   }

   @Test
   public void fleeingFollowsTheChanceAndPassingAppliesTheTurnsEffects() {
      battle(60, 6, 9999);
      Play.toMenu();
      // With Play.fixed(0) and a chance of 60, the flee succeeds at once and the map music comes
      // back.
      GameCanvas.random = Play.fixed(0);
      Play.command(Play.RIGHT);
      assertNull(GameCanvas.battle);
      assertEquals(GameCanvas.bgmFile, GameCanvas.soundPlayer.resourcePath);
      battle(0, 6, 9999);
      Play.toMenu();
      Play.command(Play.RIGHT);
      assertEquals("无法逃跑！", GameCanvas.wrappedLines[0]);
      // A refused flee leaves the fight open, so it is closed by hand before the next battle call.
      GameCanvas.onBattleEnd(6, 9);
      battle(60, 6, 9999);
      Play.toMenuOf("ROLE2");
      // Play.fixed(99) against a chance of 60 fails the flee, giving state 5 and its message.
      GameCanvas.random = Play.fixed(99);
      Play.command(Play.RIGHT);
      assertEquals(5, BattleScreen.state);
      assertEquals("逃跑失败！", GameCanvas.wrappedLines[0]);
      Play.press(Play.FIRE);
      // A seeded Random makes the enemy turns that follow repeat the same way on each run.
      GameCanvas.random = new Random(5);
      Play.toMenuOf("ROLE2");
      skill(3);
      Play.press(Play.FIRE);
      Play.toMenuOf("ROLE1");
      GameCanvas.charStats[0][9] = 50;
      // Passing with LEFT lifts role 1's slot 9 from 50 to 60 within the same call.
      Play.command(Play.LEFT);
      assertEquals(60, GameCanvas.charStats[0][9]);
   }

   @Test
   public void enemiesActByTheAiTableOnALivingRoleAndConfusedOnTheirOwnSide() {
      GameActor bandit = battle(60, 7, 9999);
      // Every roll 0: role 0, the target drawn, must stay alive.
      GameCanvas.charStats[0][9] = 999;
      GameCanvas.random = Play.fixed(0);
      // Row 1 of the AI table: a bandit shouts first (a battle dialog), then attacks role 0.
      Play.playUntil(() -> BattleScreen.state == 9);
      // The shout pauses the battle script, and three frames without a key must leave state 9 as
      // it is.
      assertTrue(BattleScreen.scriptPlayer.isPaused());
      int hp = GameCanvas.charStats[0][9];
      Play.frames(3);
      assertEquals(9, BattleScreen.state);
      Play.press(Play.FIRE);
      finish();
      assertTrue(GameCanvas.charStats[0][9] < hp);
      // After effect 6 is added to both enemies, their next action must hurt the bandit and leave
      // the two roles' slot 9 sum unchanged.
      bandit.addEffect(6, 9, 0, 0, 3);
      Play.enemy(1).addEffect(6, 9, 0, 0, 3);
      hp = GameCanvas.charStats[0][9] + GameCanvas.charStats[1][9];
      Play.playUntil(() -> BattleScreen.state == 9);
      Play.press(Play.FIRE);
      finish();
      assertTrue(bandit.getHp() < 9999);
      assertEquals(hp, GameCanvas.charStats[0][9] + GameCanvas.charStats[1][9]);
      // With no roll passing, the bandits attack; role 1 is the drawn target.
      GameCanvas.random = Play.fixed(99);
      int hp1 = GameCanvas.charStats[1][9];
      Play.playUntil(() -> GameCanvas.charStats[1][9] < hp1);
   }

   @Test
   public void aSummonedAllyActsByItselfWithItsOwnSkills() {
      battle(60, 6, 9999);
      Play.toMenuOf("ROLE2");
      skill(6);
      Play.press(Play.FIRE);
      finish();
      // Clearing the function name means the wait below passes only on a function started after
      // the summon, by the ally.
      BattleScreen.scriptFunction = null;
      Play.playUntil(() -> "fairyheal".equals(BattleScreen.scriptFunction) || "fairylight".equals(BattleScreen.scriptFunction));
   }

   @Test
   public void aDefeatInAScriptedFightRaisesTheRolesAndRunsItsDefeatFunction() {
      Play.freshParty(3, Play.fixed(MAX));
      // Running talkchief and closing its dialog with FIRE starts a fight that cannot be fled and
      // has "lost" as its defeat function.
      GameCanvas.runScriptFunction("talkchief");
      Play.frames(1);
      Play.press(Play.FIRE);
      assertEquals(0, GameCanvas.fleeChance);
      assertEquals("lost", GameCanvas.defeatFunction);
      // Both roles are put at 1 so the enemies' first hits bring the defeat that state 8 shows.
      GameCanvas.charStats[0][9] = 1;
      GameCanvas.charStats[1][9] = 1;
      Play.playUntil(() -> BattleScreen.state == 8);
      assertEquals("战斗失败", GameCanvas.wrappedLines[0]);
      finish();
      Play.press(Play.FIRE);
      assertNull(GameCanvas.battle);
      // After the defeat both roles stand at 1 in slot 9, not 0.
      assertEquals(1, GameCanvas.charStats[0][9]);
      assertEquals(1, GameCanvas.charStats[1][9]);
      Play.frames(1);
      // The defeat function runs on the map script, which pauses on its dialog until FIRE ends it.
      assertTrue(GameCanvas.mapScript.isPaused());
      Play.press(Play.FIRE);
      assertFalse(GameCanvas.mapScript.isRunning());
   }
}
