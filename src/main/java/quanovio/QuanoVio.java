package quanovio;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class QuanoVio extends MIDlet {
	
Display display = Display.getDisplay(this);
    

  GameCanvas  gameLoop = new GameCanvas(display,this);
   //Just the thread and Canvas objects
    	   Thread thread;
		   

	public QuanoVio() {
		super();
	}

	public void startApp() {
		
		//The thread runs the game canvas
		thread = new Thread(gameLoop);
		display.setCurrent(gameLoop);

		//When the app starts the thread also starts
		thread.start();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		
		
		
		// When continueFlag is 1, only the game state is rewritten, and only if stateDirty is set;
		// any other value clears the saved game on exit.
		if ( gameLoop.continueFlag == 1)  // Continue game used
		 {
			 //No changes, no need to save
			 if ( gameLoop.stateDirty)
			    gameLoop.saveGameState();
		 }
		 else
		 {
		     //No game in progress, so no saved game
			 gameLoop.clearSavedGame();
		 }
		
		//Let the system know we are leaving
		notifyDestroyed();	}

}
