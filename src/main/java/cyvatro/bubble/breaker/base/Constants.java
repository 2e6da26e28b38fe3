/*
 * Collects the shared values used across the program: paint colors, bubble and timing settings,
 * message keys and texts, the server address and port, file names, menu ids and timeouts.
 */
package cyvatro.bubble.breaker.base;

import android.graphics.Color;

public class Constants {
	public final static int DARK_TEXT_PAINT_COLOR = Color.BLACK;
	public final static int WHITE_TEXT_PAINT_COLOR = Color.WHITE;
	
	public final static int POINTS_ON_BUBBLE_COLOR = Color.WHITE;
	public final static int SELECTED_BUBBLE_COLOR = Color.WHITE;
	public final static int TRACK_BALL_COLOR = Color.WHITE;
	
	
	public final static int MANY_BUBBLES = 12;
	public final static long BREAK_TIME_MS = 400;
	public final static long SCROLL_TIME_MS = 400;
	
	public static String EXCEPTION_KEY = "ExMsg";
	public static String DISMISS_KEY = "DisMsg";
	
	public static String ADD_POINTS = "AddPoints";
	/**
	 * Twelve matches the 12-letter limits in the name and password messages in Literals.
	 */
	public static final int MAX_LEN = 12;
	public static String ADD_POINTS_COUNT_NUM = "CountNum";
	
	public static String END_ADD_POINTS = "EndAddPoints";
	
	public static String BREAK_BUBBLE = "BreakBubbles";
	
	public static String NEWLY_INITAILIZED_BUBBLES = "NewlyInit";
	
	public static String NEED_NEW_CLIENT = "Please download a new client to play. Thanks.";
	
	public static final int PLAYER_INIT_SCORE = 100;
	
	// Delay in milliseconds, do not use too small value.
	public static final long TIMER_PERIOD = 100000;
	
	public final static String SERVER_HOST = "203.0.113.10";
	public final static int SERVER_PORT = 7271;
	
	public final static String SETTINGS_FILE = "settings.ser";
	public final static String RANKING_FILE = "ranking.ser";
	
	public static final byte GAME_INFO_Y_OFFSET_FROM_BOARD = 27;
	/**
	 * Bubble palette with six entries, indexed 0 to 5 as the side comments show.
	 */
	public static final int COLORS[] =
			{
				Color.RED,		// 0
				Color.GREEN,	// 1
				Color.BLUE,		// 2
				Color.YELLOW,	// 3
				Color.CYAN,		// 4
				Color.MAGENTA	// 5
				
			};

	/**
	 * Menu ids run from 0 to 4 in declaration order.
	 */
	public static final int MENU_CONNECT_DISCONNECT = 0;

	public static final int MENU_DAILY_GAME = 1;

	public static final int MENU_LOCAL_GAME = 2;
	
	public static final int MENU_DOWNLOAD = 3;
	
	public static final int MENU_SETTINGS = 4;
	
	/**
	 * Evaluates to 120000, which is two minutes if read as milliseconds.
	 */
	public static final int SOCKET_TIMEOUT = 120*1000;
	
	public static final int LEFT_X = 1;
	
}
