/*
 * A MIDlet entry point that passes its lifecycle calls to GameMidlet unchanged, supplies the game
 * screen built on the inherited display, and opens URLs through the platform.
 */
package MILEVIO.EASports;

import unnamed.FixedMath;
import unnamed.GameMidlet;
import unnamed.GameScreen;

public class Mobile extends GameMidlet {

    @Override // unnamed.GameMidlet
    public final FixedMath createScreen() {
        return new GameScreen(this, super.display);
    }

    @Override // unnamed.GameMidlet
    public void startApp() {
        super.startApp();
    }

    @Override // unnamed.GameMidlet
    public void destroyApp(boolean unconditional) {
        super.destroyApp(unconditional);
    }

    @Override // unnamed.GameMidlet
    public void pauseApp() {
        super.pauseApp();
    }

    @Override // unnamed.GameMidlet
    public final void openUrl(String url) {
        try {
            // A true result means the platform must close this application before it can handle
            // the URL, so the app is destroyed unconditionally.
            if (platformRequest(url)) {
                destroyApp(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
