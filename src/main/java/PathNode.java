/**
 * One point of an actor's path, in pixels; next links a following node.
 */
final class PathNode {
   final int x;
   final int y;
   final PathNode next;

   PathNode(int x, int y, PathNode next) {
      this.x = x;
      this.y = y;
      this.next = next;
   }
}
