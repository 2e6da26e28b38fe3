/*
 * Holds user-facing text: the version label and the dialog, error and progress messages.
 */
package cyvatro.bubble.breaker.base;

public class Literals {
	
	public static final String APP_VERSION = "Bubble Breaker Online v4.3";
	
	/**
	 * The two line breaks put a blank line between the status sentence and the question.
	 */
	public static final String DOWNLOAD_BLT_WHILE_DISCONNECTED 
		= "You are disconnected."+ "\n\n"+"Would you like to connect to the server?";
	
	public static final String FAILED_TO_DELETE 
		= "Failed to delete the player profile";

	public static final String ERROR_NETWORK = "Error. Maybe you dont have internet connection?";

	/**
	 * The 12-letter limits in these two messages repeat Constants.MAX_LEN, so change them
	 * together.
	 */
	public static final String MESSAGE_NAME_TOO_LONG 
							= "Name should not be longer than 12 letters";
	
	public static final String MESSAGE_PASS_TOO_LONG 
							= "Password should not be longer than 12 letters";
	
	public static final String PLAYER_NOT_FOUND = "Player not found";
	
	public static final String NOT_YET_BACKUP = "Undo can only be applied to the last 'break' operation.";
	
	public static final String REQUEST_BLT = "Download bulletin ...";
}
