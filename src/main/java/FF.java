/*
 * MIDlet that shows GameScreen and starts it, saving options on destroy; quit destroys through the
 * static instance and then clears it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FF extends MIDlet {
   public GameScreen gs = new GameScreen();
   public static FF instance;
   public FF() { instance = this; }
   public final void destroyApp(boolean uc) { try { gs.saveOptions(); } catch (Exception e) {} }
   public final void pauseApp() {}
   public static void quit() { instance.destroyApp(true); instance.notifyDestroyed(); instance = null; }
   public final void startApp() { Display.getDisplay(this).setCurrent(gs); gs.start(); }
}
