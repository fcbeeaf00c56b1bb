/*
 * Shows a modal popup with a message and two hint labels, and dismisses it when FIRE or either
 * soft key is pressed and then released. Presses that arrive within 150 time units of initSprite
 * are ignored, so a key still held from the previous screen cannot close it.
 */
package unnamed;

import java.io.IOException;

public final class DialogScreen extends Container {
    private int ignoreUntil;
    /**
     * A qualifying press sets this and the matching release consumes it, so a release alone never
     * dismisses the popup.
     */
    private boolean actionPressed;

    public DialogScreen(FixedMath display) {
        super(display, 0);
        this.type = 1004;
    }

    @Override
    public final boolean keyPressed(int source, int code)
    throws IOException {
        if (FixedMath.currentTime() > ignoreUntil) {
            switch (code) {
            case GameScreen.FIRE:
            case GameScreen.SOFT_LEFT:
            case GameScreen.SOFT_RIGHT:
                this.actionPressed = true;
                break;
            default:
                break;
            }
        }
        // Returns true for every key, whether or not it qualifies.
        return true;
    }

    @Override
    public final boolean keyReleased(int source, int code)
    throws IOException {
        switch (code) {
        case GameScreen.FIRE:
        case GameScreen.SOFT_LEFT:
        case GameScreen.SOFT_RIGHT:
            if (this.actionPressed) {
                this.actionPressed = false;
                this.display.setCurrent(this);
                dismiss();
            }
        // The action keys fall through to here, so every release also returns true.
        default:
            return true;
        }
    }

	public final void setLabelTexts(String message, String leftText, String rightText)
	throws IOException {
		Container popup = (Container)findChildById(-246695179);
		Label text = (Label)popup.findChildById(127410583);
		Label leftHint = (Label)popup.findChildById(-1634635731);
		Label rightHint = (Label)popup.findChildById(-376028997);
		text.setText(message, true);
		leftHint.setText(leftText, true);
		rightHint.setText(rightText, true);
		popup.invalidateLayout();
		// The bounds become the laid-out size plus 20 in each dimension.
		popup.setBounds(20 + popup.getWidth(), 20 + popup.getHeight());
		// center the inner container within the popup
		Container content = (Container)popup.findChildById(-1159027257);
		// The shift applies after the subtraction: a 200-wide popup with 160-wide content places
		// the content at x 20.
		content.setPosition(popup.getWidth() - content.getWidth() >> 1, popup.getHeight() - content.getHeight() >> 1);
		this.repaint();
	}

    @Override
    public final void initSprite()
    throws IOException {
        super.initSprite();
        this.ignoreUntil = FixedMath.currentTime() + 150;
    }
}
