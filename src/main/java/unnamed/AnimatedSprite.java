package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Draws the frames of a FrameData from its sheet. Each group is an animation: its rect is the
 * sprite's bounds, and step i shows frame groupDataA[i] for groupDataB[i] * 10 ms, moved by
 * groupDataC[i], groupDataD[i]. Group flag 1 loops; otherwise the last step stays.
 */
public final class AnimatedSprite
{
   public Rect bounds = new Rect();

   private FrameData data;
   private Image sheet;
   private int group;
   private int startTime;
   private int x;
   private int y;

   public AnimatedSprite(FrameData data, Image sheet)
   {
      this.data = data;
      this.sheet = sheet;
   }

   public final void setAnimation(int group, int time)
   {
      this.group = group;
      bounds.set(data.groupX[group], data.groupY[group], data.groupWidth[group], data.groupHeight[group]);
      setAnimationTime(time);
   }

   public final void setAnimationTime(int time)
   {
      startTime = FixedMath.currentTime() - time;
   }

   /**
    * Restarts the animation at the given step.
    */
   public final void setFrame(int step)
   {
      int time = 0;
      for(int i = 0; i < step; i++) time += data.groupDataB[group][i] * 10;
      setAnimationTime(time);
   }

   public final void setPosition(int x, int y)
   {
      this.x = x;
      this.y = y;
   }

   public final int getWidth() { return bounds.width; }
   public final int getHeight() { return bounds.height; }

   public final void draw(Graphics g)
   {
      int length = data.groupLength[group];
      int total = 0;
      for(int i = 0; i < length; i++) total += data.groupDataB[group][i] * 10;
      int time = FixedMath.currentTime() - startTime;
      if((data.groupFlags[group] & 1) != 0 && total > 0) time %= total;
      int step = 0;
      while(step < length - 1 && time >= data.groupDataB[group][step] * 10)
      {
         time -= data.groupDataB[group][step] * 10;
         step++;
      }
      int f = data.groupDataA[group][step];
      g.drawRegion(sheet, x + data.groupDataC[group][step] + data.frameOffsetX[f],
         y + data.groupDataD[group][step] + data.frameOffsetY[f],
         data.frameWidth[f], data.frameHeight[f], data.frameSrcX[f], data.frameSrcY[f]);
   }
}
