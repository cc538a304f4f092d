/*
 * Entry point that stores itself, its Display and one Game in static fields. startApp builds the
 * game only once, shows Game.canvas and runs the game on its own thread; destroyApp clears that
 * reference.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
   
   static GameMIDlet instance;

   static Game gameCanvas;
   
   static Display display;

   public GameMIDlet() {
      instance = this;
      display = Display.getDisplay(this);
   }


   public void startApp() {
      if (gameCanvas == null) {
         gameCanvas = Game.getInstance();
         Display.getDisplay(this).setCurrent(Game.canvas);
         new Thread(gameCanvas).start();
      }
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      Display.getDisplay(this).setCurrent(null);
      notifyDestroyed();
      gameCanvas = null;
   }
   
}
