package core;

import java.util.Vector;

/**
 * The game's list of objects, kept in a Vector. Removal by index has its own name, removeAt, so an
 * int index is never taken for an element to remove.
 */
public final class ObjectList {
   private final Vector items = new Vector();

   public final void add(Object item) {
      this.items.addElement(item);
   }

   public final Object get(int index) {
      return this.items.elementAt(index);
   }

   public final int size() {
      return this.items.size();
   }

   public final boolean isEmpty() {
      return this.items.isEmpty();
   }

   public final void clear() {
      this.items.removeAllElements();
   }

   /**
    * Removes the first element equal to item; nothing happens when there is none.
    */
   public final void remove(Object item) {
      this.items.removeElement(item);
   }

   /**
    * Removes the element at index; later elements move down by one.
    */
   public final void removeAt(int index) {
      this.items.removeElementAt(index);
   }
}
