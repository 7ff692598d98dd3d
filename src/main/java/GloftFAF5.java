/*
 * Builds one GameScreen on the first startApp and starts the game with it; each later startApp
 * resumes that same engine, pauseApp does nothing, and destroyApp only sets BaseCanvas.gameState
 * to -1.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftFAF5 extends MIDlet
{
	    static GloftFAF5 instance = null;
	    private static GameScreen engine = null;
	    public GloftFAF5()
	    {
	        instance = this;
	    }
	    public final void startApp()
	    {
	        if(engine == null)
	        {
	            // If the GameScreen constructor throws, engine stays null and the next startApp
	            // tries again; if startGame throws, engine is already set, so the next call
	            // resumes it.
	            try{
	                (engine = new GameScreen(this, Display.getDisplay(this))).startGame();
	            }
	            catch(Exception e)
	            {
	                System.out.println(e.getMessage());
	                e.printStackTrace();
	            }
	            return;
	        }
	        engine.resumeGame();
	    }
	    public final void pauseApp()
	    {
	    }
	    public final void destroyApp(boolean flag)
	    {
	        // Destroy only signals the engine through BaseCanvas.gameState; nothing is released here.
	        if (engine != null)
	        {
	            BaseCanvas.gameState = -1;
	        }
	    }
}
