/*
 * Plays and draws one animation from an ItemEntry that holds the animations, frames and boxes.
 * Every draw or box query first selects the animation and frame on that entry, then positions and
 * paints it or reads its box. nextFrame steps forward, or backward when reverse is set, and loops
 * until setRepeat limits the passes; changeAnimation and setAnimation lift that limit again.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
   ItemEntry map;
   boolean needsRedraw;
   private boolean finished = true;
   int idleTimer = 0;
   int animId = 0;
   int frameIndex = 0;
   int posX;
   int posY;
   private int repeatCount = 0;
   boolean reverse = false;

   public Sprite(ItemEntry map) {
      this.map = map;
   }

   public final void paintAt(Graphics g, int x, int y) {
      this.drawFrame(g, this.animId, this.frameIndex, x, y);
   }

   public final void drawFrame(Graphics g, int anim, int frame, int x, int y) {
      this.map.selectAnimation(anim);
      this.map.selectFrame(frame);
      this.map.setX(x);
      this.map.setY(y);
      this.map.paint(g);
   }

   public final void draw(Graphics g) {
      this.drawFrame(g, this.animId, this.frameIndex, this.posX, this.posY);
   }

   public void drawOffset(Graphics g, int offsetX, int offsetY) {
      this.drawFrame(g, this.animId, this.frameIndex, this.posX - offsetX, this.posY - offsetY);
   }

   /**
    * Limits nextFrame to passes that end on the last frame (the first frame when reversed); a
    * negative count keeps looping. It must be called after changeAnimation or setAnimation.
    * Example: with 3 frames from frame 0, setRepeat(2) runs 0 1 2 0 1 2 and then holds on 2, while
    * 0 and 1 both hold after the first pass.
    */
   public final void setRepeat(int count) {
      this.repeatCount = count;
      this.finished = false;
      if(count < 0) {
         this.finished = true;
      }

   }

   public final void nextFrame() {
      if(this.reverse) {
         if(this.repeatCount <= 0
               && !this.finished
               && this.frameIndex == 0) {
            this.needsRedraw = false;
            return;
         }

         // Adding the frame count keeps the remainder non-negative, so frame 0 of 4 steps back to
         // 3.
         this.frameIndex = (--this.frameIndex + this.map.getFrameCount(this.animId)) % this.map.getFrameCount(this.animId);
         this.needsRedraw = true;
         if(this.frameIndex == 0
               && !this.finished) {
            --this.repeatCount;
         }
      } else {
         if(this.repeatCount <= 0
               && !this.finished
               && this.frameIndex == this.map.getFrameCount(this.animId) - 1) {
               this.needsRedraw = false;
               return;
         }

         this.frameIndex = ++this.frameIndex % this.map.getFrameCount(this.animId);
         this.needsRedraw = true;
         if(this.frameIndex == this.map.getFrameCount(this.animId) - 1
               && !this.finished) {
            --this.repeatCount;
         }
      }
   }

   public final void setAnimation(int anim) {
         this.animId = anim;
         if(this.reverse) {
            this.frameIndex = this.map.getFrameCount(this.animId) - 1;
         } else {
            this.frameIndex = 0;
         }

         this.needsRedraw = true;
         this.finished = true;
   }

   /**
    * Unlike setAnimation, this keeps the current frame when the animation is unchanged, so calling
    * it every tick does not restart the cycle.
    */
   public final void changeAnimation(int anim) {
      if(anim != this.animId) {
         this.animId = anim;
         if(this.reverse) {
            this.frameIndex = this.map.getFrameCount(this.animId) - 1;
         } else {
            this.frameIndex = 0;
         }
      }

      this.needsRedraw = true;
      this.finished = true;
   }

   /**
    * Negative frames become 0 and larger ones wrap: frame 5 of 3 becomes 2.
    */
   public final void setFrameIndex(int frame) {
      if(frame < 0) {
         frame = 0;
      }

      this.frameIndex = frame % this.map.getFrameCount(this.animId);
   }

   public int[] getFrameBox(int boxIndex) {
      return this.getBoxAt(boxIndex, this.posX, this.posY);
   }

   /**
    * The box comes from the current animation and frame, shifted by x and y.
    */
   public final int[] getBoxAt(int boxIndex, int x, int y) {
      this.map.selectAnimation(this.animId);
      this.map.selectFrame(this.frameIndex);
      int[] box = this.map.getBox(boxIndex);
      box[0] += x;
      box[1] += y;
      return box;
   }

   public void setPosX(int x) {
      this.posX = x;
   }

   public void setPosY(int y) {
      this.posY = y;
   }
}
