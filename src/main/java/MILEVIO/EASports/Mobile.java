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
    public void destroyApp(boolean z) {
        super.destroyApp(z);
    }

    @Override // unnamed.GameMidlet
    public void pauseApp() {
        super.pauseApp();
    }

    @Override // unnamed.GameMidlet
    public final void openUrl(String str) {
        try {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // served, so the app is destroyed here.
            if (platformRequest(str)) {
                destroyApp(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
