import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Loaded animation data with a selected animation and frame, drawn at a point; all coordinates
 * in the data are relative to that point.
 */
public class ItemEntry {
   private AnimData data;
   private int anim;
   private int frame;
   private int x;
   private int y;

   public ItemEntry(AnimData data, int x, int y) {
      this.data = data;
      this.x = x;
      this.y = y;
   }

   /**
    * The resource path the data was loaded from, such as "/ui.anu".
    */
   public String getName() {
      return this.data.name;
   }

   public void selectAnimation(int a) {
      this.anim = a;
   }

   public void selectFrame(int f) {
      this.frame = f;
   }

   public void setX(int x) {
      this.x = x;
   }

   public void setY(int y) {
      this.y = y;
   }

   public void paint(Graphics g) {
      AnimData.Frame f = this.selected();
      for(int i = 0; i < f.ops.size(); i++) {
         int[] op = (int[])f.ops.elementAt(i);
         g.setColor(op[5]);
         if(op[0] == AnimData.FILL) {
            g.fillRect(this.x + op[1], this.y + op[2], op[3], op[4]);
         } else if(op[0] == AnimData.RECT) {
            g.drawRect(this.x + op[1], this.y + op[2], op[3] - 1, op[4] - 1);
         } else {
            g.drawString((String)f.texts.elementAt(i), this.x + op[1], this.y + op[2],
                  Graphics.TOP | Graphics.HCENTER);
         }
      }
   }

   public int getFrameCount(int a) {
      return a < this.data.anims.size() ? ((Vector)this.data.anims.elementAt(a)).size() : 0;
   }

   /**
    * A new {x, y, w, h} relative to the point, so callers may change it.
    */
   public int[] getBox(int i) {
      int[] box = new int[4];
      System.arraycopy((int[])this.selected().boxes.elementAt(i), 0, box, 0, 4);
      return box;
   }

   private AnimData.Frame selected() {
      return (AnimData.Frame)((Vector)this.data.anims.elementAt(this.anim)).elementAt(this.frame);
   }
}
