/*
 * Builds the process-wide game objects when the application starts: a BubbleModel with five colors
 * and a generated board, and a fresh GameState. Static getters then give any class access to them
 * and to the current GameActivity.
 */
package cyvatro.bubble.breaker.view;

import android.app.Application;

import cyvatro.bubble.breaker.model.BubbleModel;

public class GameApplication extends Application {

	private static BubbleModel s_bubbleModel = null;
	private static GameState s_gameState = null;

	// This is a risk because an Android app can be terminated anytime.
	private static GameActivity s_gameActivity = null;

	public static BubbleModel getBubbleModel() {
		return s_bubbleModel;
	}
	
	public static GameState getGameState() {
		return s_gameState;
	}
	
	public static GameActivity getGameActivity() {
		return s_gameActivity;
	}
	
	/**
	 * The activity has to register itself here, and until it does getGameActivity returns null.
	 */
	public static void setGameActivity(GameActivity gameActivity) {
		s_gameActivity = gameActivity;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		s_bubbleModel = new BubbleModel((byte) 13, (byte) 11);
		// The colors are added before generateBoard is called.
		s_bubbleModel.addColor((byte) 0);
		s_bubbleModel.addColor((byte) 1);
		s_bubbleModel.addColor((byte) 2);
		s_bubbleModel.addColor((byte) 3);
		s_bubbleModel.addColor((byte) 4);
		s_bubbleModel.generateBoard();
		
		s_gameState = new GameState();
	}
}
