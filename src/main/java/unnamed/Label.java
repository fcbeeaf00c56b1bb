package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One line of text in a BitmapFont. Its record is the font's resource id (short) and a string id
 * (int, -1 for none).
 */
public final class Label extends Widget
{
   private BitmapFont font;
   private String text;

   public Label(FixedMath dsp)
   {
      super(dsp);
      kind = 1;
   }

   public final void readState(DataInputStream in) throws IOException
   {
      font = ((GameScreen)display).getFont(8, in.readShort(), 9);
      int textId = in.readInt();
      if(textId > -1) setText(FixedMath.getString(textId), true);
   }

   /**
    * fit sizes the label to the text.
    */
   public final void setText(String s, boolean fit)
   {
      text = s;
      if(fit) setSize(font.stringWidth(s), font.height);
      repaint();
   }

   public final void paint(Graphics g)
   {
      super.paint(g);
      if(text != null) font.drawText(g, text, getX() + getOffsetX(), getY() + getOffsetY());
   }
}
