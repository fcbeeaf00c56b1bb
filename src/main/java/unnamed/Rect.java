/*
 * A mutable rectangle of four public ints, set all at once or copied field by field from another.
 */
package unnamed;

public final class Rect
{
   public int x;
   public int y;
   public int width;
   public int height;

   public final void set(int x, int y, int width, int height)
   {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   public final void copy(Rect r)
   {
      set(r.x, r.y, r.width, r.height);
   }
}
