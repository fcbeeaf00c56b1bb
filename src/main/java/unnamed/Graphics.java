package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Wraps the lcdui Graphics. originX and originY follow every translate; rects are relative to
 * that origin, and colours are 0xAARRGGBB with the alpha ignored.
 */
public final class Graphics
{
   private static final int ANCHOR = javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT;

   public javax.microedition.lcdui.Graphics g;
   public int originX;
   public int originY;

   // Saved clips in screen coordinates, four ints each.
   private int[] clips = new int[64];
   private int depth;

   public Graphics(javax.microedition.lcdui.Graphics g)
   {
      this.g = g;
   }

   public final void translate(int x, int y)
   {
      originX += x;
      originY += y;
      g.translate(x, y);
   }

   public final void saveClip()
   {
      clips[depth++] = originX + g.getClipX();
      clips[depth++] = originY + g.getClipY();
      clips[depth++] = g.getClipWidth();
      clips[depth++] = g.getClipHeight();
   }

   public final void restoreClip()
   {
      depth -= 4;
      g.setClip(clips[depth] - originX, clips[depth + 1] - originY, clips[depth + 2], clips[depth + 3]);
   }

   /**
    * Narrows the clip to r and returns false when nothing is left to paint.
    */
   public final boolean clipTo(Rect r)
   {
      g.clipRect(r.x, r.y, r.width, r.height);
      return g.getClipWidth() > 0 && g.getClipHeight() > 0;
   }

   public final void fillRect(Rect r, int color)
   {
      g.setColor(color & 0xFFFFFF);
      g.fillRect(r.x, r.y, r.width, r.height);
   }

   public final void drawRect(Rect r, int color)
   {
      g.setColor(color & 0xFFFFFF);
      g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
   }

   public final void drawImage(Image img, int x, int y)
   {
      g.drawImage(img, x, y, ANCHOR);
   }

   public final void drawRegion(Image img, int x, int y, int width, int height, int srcX, int srcY)
   {
      g.drawRegion(img, srcX, srcY, width, height, Sprite.TRANS_NONE, x, y, ANCHOR);
   }
}
