/*
 * Serves as the MIDlet entry point. startApp creates one shared GameCanvas, runs it on its own
 * thread and shows it only when nothing is displayed yet. destroyApp shuts the canvas down and
 * closes its players before reporting destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet
  {

    public static long buildId = 2306695277291177762L;
    public static CMIDlet instance;
    public static GameCanvas gameCanvas;

    public CMIDlet()
      {
        instance = this;
      }

    public void startApp()
      {
        Displayable dis = Display.getDisplay(this).getCurrent();
        // The canvas is static and survives pause and resume, so a later startApp neither builds a
        // second canvas nor starts another thread.
        if (gameCanvas == null)
          {
            // create the GameCanvas and run it as a new thread
            gameCanvas = new GameCanvas();
            Thread thr = new Thread(gameCanvas);
            thr.start();
          }
        if (dis == null)
          {
            // if nothing is displayed yet, show the canvas
            Display.getDisplay(this).setCurrent(gameCanvas);
          }
      }

    public void pauseApp()
      {
        notifyPaused();
      }

    public void destroyApp(boolean unconditional)
      {
        GameCanvas.shutdown();
        GameCanvas.closePlayers();
        notifyDestroyed();
      }
  }
