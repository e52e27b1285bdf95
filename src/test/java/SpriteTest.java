/*
 * Checks Sprite on animations loaded from resource files, each wrapped in an ItemEntry at 0, 0:
 * one test checks that a hit box comes back the same on each call, the other that a repeating
 * animation stops stepping at its last frame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SpriteTest {
   private static Sprite load(String path) throws Exception {
      return new Sprite(new ItemEntry(AnimLoader.load(path, false, PlatformHelper.getInstance()), 0, 0));
   }

   @Test
   public void boxIsOffsetAndFresh() throws Exception {
      Sprite sprite = load("/ui.anu");
      sprite.changeAnimation(22);
      int[] box = sprite.getBoxAt(13, 88, 104);
      assertArrayEquals(new int[] {2, 150, 56, 15}, box);
      // Changing the returned array must not change what the next call returns.
      box[0] = 99;
      assertArrayEquals(new int[] {2, 150, 56, 15}, sprite.getBoxAt(13, 88, 104));
   }

   @Test
   public void repeatHoldsOnLastFrame() throws Exception {
      Sprite sprite = load("/fire.anu");
      sprite.setAnimation(0);
      sprite.setRepeat(1);
      sprite.nextFrame();
      sprite.nextFrame();
      assertEquals(2, sprite.frameIndex);
      // Once the last frame is reached, a further step keeps the index and asks for no redraw.
      sprite.nextFrame();
      assertEquals(2, sprite.frameIndex);
      assertFalse(sprite.needsRedraw);
   }
}
