/*
 * Checks the canvas the midlet shows, started once by Play.start and shared by every test: the
 * opening map and music, the music player, the per-frame key flags, inventory counts and the soft
 * keys. Each test sets up the static state it reads, such as a fixed Random.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The canvas MainMidlet shows: the start, the keys, the goods, more games and quit.
 */
public class GameTest {
   @BeforeClass
   public static void start() throws Exception {
      Play.start();
   }

   @Test
   public void theGameStartsOnTheMapWithTheHeroAndItsMusic() {
      assertTrue(Play.loopRan);
      assertTrue(Play.hero().isPlayer);
      assertEquals(5, GameCanvas.sprites.size());
      assertEquals(GameCanvas.bgmFile, Play.startMusic);
      assertTrue(Play.startPlaying);
   }

   @Test
   public void aTrackThatCannotPlayDoesNotHoldUpTheNext() throws Exception {
      final MidiPlayer music = GameCanvas.soundPlayer;
      // Playing null comes first; the later play on another thread must return within 30 seconds
      // and then start the map music.
      music.play(null, 0);
      Thread next = new Thread(() -> music.play(GameCanvas.bgmFile, 0));
      next.start();
      next.join(30000);
      assertFalse(next.isAlive());
      Play.await(music::isPlaying);
   }

   @Test
   public void aKeyPressIsJustPressedForOneFrame() {
      GameCanvas.random = Play.fixed(1);
      GameCanvas.canvas.keyPressed(Play.RIGHT);
      Play.frames(1);
      // A press reads as just pressed and held for one frame. On the next frame it is only held,
      // and a release clears held at once, without a frame.
      assertTrue(GameCanvas.isJustPressed(1032));
      assertTrue(GameCanvas.isHeld(1032));
      assertFalse(GameCanvas.isJustPressed(4098));
      Play.frames(1);
      assertFalse(GameCanvas.anyJustPressed());
      assertTrue(GameCanvas.isHeld(1032));
      GameCanvas.canvas.keyReleased(Play.RIGHT);
      assertFalse(GameCanvas.isHeld(1032));
   }

   @Test
   public void changeCountAddsChangesAndDropsEntries() {
      int size = GameCanvas.inventorySizes[2];
      // Adding ids 7 and 8 grows the list by two entries. Taking one 7 leaves amount 1 at index
      // size, and taking the last 7 drops that entry so 8 moves up to index size. Removing id 9,
      // which is not there, leaves the size unchanged.
      GameCanvas.changeCount(2, 7, 2);
      GameCanvas.changeCount(2, 8, 1);
      assertEquals(size + 2, GameCanvas.inventorySizes[2]);
      GameCanvas.changeCount(2, 7, -1);
      assertEquals(1, GameCanvas.inventoryAmounts[2][size]);
      GameCanvas.changeCount(2, 7, -1);
      assertEquals(size + 1, GameCanvas.inventorySizes[2]);
      assertEquals(8, GameCanvas.inventoryIds[2][size]);
      GameCanvas.changeCount(2, 8, -1);
      GameCanvas.changeCount(2, 9, -1);
      assertEquals(size, GameCanvas.inventorySizes[2]);
   }

   @Test
   public void theSoftKeysOpenMoreGamesAndQuit() throws Exception {
      final Vector messages = new Vector();
      // The listener collects message texts, so the test can wait for the one the left soft key
      // (-6) brings up and then see CANCEL clear MainMidlet.instance.
      org.microemu.app.ui.Message.addListener((level, title, text, error) -> messages.addElement(text));
      MainMidlet.instance = Play.midlet;
      Play.press(-6);
      Play.await(() -> messages.toString().contains("http://localhost:8080/"));
      Play.press(Play.CANCEL);
      assertNull(MainMidlet.instance);
   }
}
