/*
 * A widget that shows one animated sprite. readState loads the sprite's geometry, animation, frame
 * and variant from a stream, and must run before initSprite so the sprite is built from those
 * values. initSprite builds the sprite, positions it and sizes the widget to it. paint then draws
 * the sprite inside the widget's bounds and content offset. releaseSprite drops the sprite, so
 * paint draws only the base widget until initSprite runs again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class AnimatedActor extends Widget {
    private AnimatedSprite sprite;
    private int progress;
    private int originX;
    public int originY;
    private int width;
    private int height;
    private int offsetX;
    private int offsetY;
    /**
     * Stays -1 until readState supplies a stream value.
     */
    private int animIndex = -1;
    private int frameIndex;
    private int variant;

    public AnimatedActor(FixedMath fixedMath) {
        super(fixedMath);
        this.kind = 2;
    }

    @Override // unnamed.Widget
    public final void paint(Graphics graphics) {
        super.paint(graphics);
        if (this.sprite != null) {
            // Both translations are undone in reverse order afterward, so the graphics origin is
            // unchanged for whatever is painted next.
            graphics.translate(this.bounds.x, this.bounds.y);
            graphics.translate(this.content.x, this.content.y);
            this.sprite.draw(graphics);
            graphics.translate(-this.content.x, -this.content.y);
            graphics.translate(-this.bounds.x, -this.bounds.y);
        }
    }

    @Override // unnamed.Widget
    public final void readState(DataInputStream in) throws IOException {
        this.originX = in.readShort();
        this.originY = in.readShort();
        this.width = in.readShort();
        this.height = in.readShort();
        this.offsetX = in.readShort();
        this.offsetY = in.readShort();
        this.animIndex = in.readByte();
        this.frameIndex = in.readByte();
        this.variant = in.readByte();
        // This flag is read and discarded so that the stream stays at the right position for the
        // next record.
        in.readBoolean();
        // Resetting progress means each loaded state starts its animation at time zero when
        // initSprite applies it.
        this.progress = 0;
    }

    @Override // unnamed.Widget
    public final void initSprite() throws IOException {
        // Variant 1 picks the alternate sprite; any other byte value gets the default one.
        if (this.variant == 1) {
            this.sprite = Timeline.createAlternateSprite(this.originX, this.originY, this.width, this.height, this.offsetX, this.offsetY);
        } else {
            this.sprite = Timeline.createSprite(this.originX, this.originY, this.width, this.height, this.offsetX, this.offsetY);
        }
        this.sprite.setAnimation(this.animIndex, this.progress);
        this.sprite.setAnimationTime(this.progress);
        this.sprite.setFrame(this.frameIndex);
        Rect rect = this.sprite.bounds;
        // Moves the sprite by the negated corner of its bounds; a corner at (-8, -12) sets the
        // position to (8, 12).
        this.sprite.setPosition(-rect.x, -rect.y);
        setSize(this.sprite.getWidth(), this.sprite.getHeight());
    }

    @Override // unnamed.Widget
    public final void releaseSprite() throws IOException {
        this.sprite = null;
    }
}
