import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import core.script.runtime.GameHost;

/**
 * Starts the real MIDlet once, headless, as the emulator runs it, then stops its frame thread so
 * that tests play frame by frame with the keys.
 */
final class Play {
   static final int UP = Canvas.KEY_NUM2;
   static final int DOWN = Canvas.KEY_NUM8;
   static final int LEFT = Canvas.KEY_NUM4;
   static final int RIGHT = Canvas.KEY_NUM6;
   static final int FIRE = Canvas.KEY_NUM5;
   static final int CANCEL = -7;

   static MainMidlet midlet;
   static boolean loopRan;
   static String startMusic;
   static boolean startPlaying;

   static synchronized GameCanvas start() throws Exception {
      if(midlet == null) {
         new Thread() {
            public void run() {
               org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                     "MainMidlet", "--propertiesjad", "rpg.jad"});
            }
         }.start();
         await(() -> MainMidlet.instance != null && GameCanvas.started && hero().idleTimer > 2);
         loopRan = true;
         startMusic = GameCanvas.soundPlayer.resourcePath;
         // MidiPlayer starts the Player on its own thread, slowly on a machine's first run.
         startPlaying = waitFor(() -> GameCanvas.soundPlayer.isPlaying());
         midlet = MainMidlet.instance;
         MainMidlet.instance = null;
         Thread.sleep(3 * GameCanvas.FRAME_MILLIS);
      }

      return GameCanvas.canvas;
   }

   static void await(BooleanSupplier condition) throws InterruptedException {
      assertTrue(waitFor(condition));
   }

   /**
    * Waits up to 30 seconds for the condition and answers whether it holds.
    */
   static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
      for(int i = 0; i < 600 && !condition.getAsBoolean(); ++i) {
         Thread.sleep(50);
      }

      return condition.getAsBoolean();
   }

   static GameActor hero() {
      return (GameActor)GameCanvas.sprites.get(0);
   }

   static GameActor npc(String name) {
      for(int i = 0; i < GameCanvas.sprites.size(); ++i) {
         GameActor actor = (GameActor)GameCanvas.sprites.get(i);
         if(name.equals(actor.name)) {
            return actor;
         }
      }

      return null;
   }

   static void frames(int n) {
      for(int i = 0; i < n; ++i) {
         GameCanvas.canvas.tick();
      }
   }

   static void press(int key) {
      GameCanvas.canvas.keyPressed(key);
      GameCanvas.canvas.tick();
      GameCanvas.canvas.keyReleased(key);
   }

   static void hold(int key, int n) {
      GameCanvas.canvas.keyPressed(key);
      frames(n);
      GameCanvas.canvas.keyReleased(key);
   }

   /**
    * Runs frames until the condition holds, at most n.
    */
   static void until(BooleanSupplier condition, int n) {
      for(int i = 0; i < n && !condition.getAsBoolean(); ++i) {
         GameCanvas.canvas.tick();
      }

      assertTrue(condition.getAsBoolean());
   }

   static void put(GameActor actor, int x, int y) {
      actor.stats[0] = x;
      actor.stats[1] = y;
      actor.stats[10] = x << 8;
      actor.stats[11] = y << 8;
      actor.idle(0);
   }

   /**
    * The party as the data has it, with the map's random and the script's rolls as given.
    */
   static void freshParty(long seed, Random scriptRolls) {
      for(int i = 0; i < GameCanvas.partySize; ++i) {
         GameCanvas.charStats[i] = GameCanvas.loadStats(i);
      }

      GameCanvas.random = new Random(seed);
      GameHost.random = scriptRolls;
   }

   /**
    * Rolls that always give value, or n - 1 where that is less: fixed(Integer.MAX_VALUE) makes
    * every scripted attack hit and be critical.
    */
   static Random fixed(final int value) {
      return new Random() {
         public int nextInt(int n) {
            return Math.min(value, n - 1);
         }
      };
   }

   /**
    * Plays the battle until a role's command menu is up; the enemies act meanwhile and a battle
    * dialog is closed with fire.
    */
   static void toMenu() {
      for(int i = 0; i < 3000 && BattleScreen.state != 1; ++i) {
         if(BattleScreen.state == 9) {
            press(FIRE);
         } else {
            frames(1);
         }
      }

      assertTrue(BattleScreen.state == 1);
   }

   /**
    * Plays the battle until the condition holds: the roles pass their turns and a battle dialog
    * is closed with fire.
    */
   static void playUntil(BooleanSupplier condition) {
      for(int i = 0; i < 3000 && !condition.getAsBoolean(); ++i) {
         if(BattleScreen.state == 1) {
            command(LEFT);
         } else if(BattleScreen.state == 9) {
            press(FIRE);
         } else {
            frames(1);
         }
      }

      assertTrue(condition.getAsBoolean());
   }

   /**
    * The name of the actor whose turn it is, as the battle script asks for it.
    */
   static String acting() {
      return GameCanvas.battle.onCommand(null, "getattack").getString();
   }

   /**
    * Plays to the command menu of this role, passing the other role's turns.
    */
   static void toMenuOf(String role) {
      toMenu();
      for(int i = 0; i < 20 && !acting().equals(role); ++i) {
         command(LEFT);
         toMenu();
      }

      assertTrue(acting().equals(role));
   }

   /**
    * From the command menu: the option in that direction (or the centre), then fire.
    */
   static void command(int direction) {
      if(direction != FIRE) {
         press(direction);
      }

      press(FIRE);
   }

   static GameActor enemy(int i) {
      return (GameActor)BattleScreen.enemySprites.get(i);
   }
}
