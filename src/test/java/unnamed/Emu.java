/*
 * Starts MicroEmulator without a window once per run and hands each test a fresh game screen. The
 * first call builds an EmulatorContext, loads the default device with record stores kept in
 * memory, and initialises the record store manager; later calls reuse all of that. Each call then
 * makes a new TestMobile the current MIDlet and clears destroyed. urls keeps every URL passed to
 * platformRequest across calls.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import MILEVIO.EASports.Mobile;

/**
 * Sets MicroEmulator's default device up once, without a window, with RecordStores in memory,
 * and builds the game's screen on a Mobile whose exit is only recorded.
 */
final class Emu
{
   /**
    * Never cleared here, so tests read its last entry.
    */
   static final List<String> urls = new ArrayList<String>();
   static boolean destroyed;
   private static Common common;

   static final class TestMobile extends Mobile
   {
      public void destroyApp(boolean unconditional)
      {
         destroyed = true;
      }
   }

   static synchronized GameScreen screen()
   {
      if(common == null)
      {
         EmulatorContext context = new EmulatorContext()
         {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Names without a leading slash are made absolute, so they resolve from the classpath
            // root and not from this class's package.
            public InputStream getResourceAsStream(String name) { return Emu.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name); }
            // Records the request and opens nothing; returning false tells the caller the MIDlet
            // does not have to exit first.
            public boolean platformRequest(String url) { urls.add(url); return false; }
         };
         common = new Common(context);
         // The --rms memory option keeps record stores in memory instead of in files.
         common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
            new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
         MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
      }
      // Clears the thread's MIDlet context before a new MIDlet is made current, so each call
      // starts from its own MIDlet and not the previous one.
      MIDletBridge.setThreadMIDletContext(null);
      MIDlet midlet = new TestMobile();
      MIDletBridge.setCurrentMIDlet(midlet);
      destroyed = false;
      return new GameScreen((GameMidlet)midlet, null);
   }

   /** A press and a release, as the canvas gets them. */
   static void key(GameScreen screen, int keyCode)
   {
      screen.keyPressed(keyCode);
      screen.keyReleased(keyCode);
   }
}
