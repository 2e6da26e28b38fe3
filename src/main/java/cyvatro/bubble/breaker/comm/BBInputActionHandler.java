package cyvatro.bubble.breaker.comm;

import android.os.Bundle;
import android.os.Message;

import cyvatro.bubble.breaker.view.GameApplication;

/**
 * Turns one line from the game server into a message for the game's handler. A line is the
 * method, then a blank and the data: "dgm 26/12/17.0123...", or the method alone when there is
 * no data.
 */
public class BBInputActionHandler {
	public static final String METHOD_KEY = "method";
	public static final String INPUT_KEY = "input";

	public static void handle(String line) {
		int blank = line.indexOf(' ');
		Bundle b = new Bundle();
		b.putString(METHOD_KEY, blank < 0 ? line : line.substring(0, blank));
		b.putString(INPUT_KEY, blank < 0 ? "" : line.substring(blank + 1));
		Message message = Message.obtain();
		message.setData(b);
		GameApplication.getGameActivity().getHandler().sendMessage(message);
	}
}
