import java.util.Vector;

/**
 * The animations of one .anu resource, as read by AnimLoader and drawn by ItemEntry.
 */
final class AnimData {
   static final int FILL = 0;
   static final int RECT = 1;
   static final int TEXT = 2;
   /**
    * The resource path it was loaded from.
    */
   String name;
   /**
    * Per animation index a Vector of Frame; empty for indices the file does not list.
    */
   Vector anims = new Vector();

   /**
    * ops holds int[] {kind, x, y, w, h, rgb} in drawing order (w and h are 0 for text), texts the
    * matching text of each op (null for shapes), and boxes int[] {x, y, w, h} in box order.
    */
   static final class Frame {
      Vector ops = new Vector();
      Vector texts = new Vector();
      Vector boxes = new Vector();
   }
}
