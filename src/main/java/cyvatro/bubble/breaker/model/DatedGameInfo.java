package cyvatro.bubble.breaker.model;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * The daily game as downloaded (date and board), the online tables shown with it, and the state of
 * the replay of one of yesterday's games.
 */
public class DatedGameInfo {
	public String dateAsString = "";
	public String bubblesInfo = "";
	public int todaysBest = 0;

	public ArrayList<PlayerScore> onlinePlayers = new ArrayList<PlayerScore>();
	public int totalOnlinePlayers = 0;
	public ArrayList<PlayerScore> todayAbs = new ArrayList<PlayerScore>();

	public String yesterdayGamePlayer = "";
	/**
	 * Each move is a cell: x is the row, y the column.
	 */
	public List<Point> yesterdayGameMoves = new ArrayList<Point>();
	public int yesterdayGameScore = 0;
	public int playIndex = 0;
	/**
	 * True when the next replay step selects a group, false when it breaks it.
	 */
	public boolean selection = true;
	/**
	 * Milliseconds between replay steps. A break comes every second step, so two breaks stay
	 * further apart than the 400 ms that GameView requires.
	 */
	public long playbackSpeed = 600;

	public DatedGameInfo(String dateAsString, String bubblesInfo) {
		this.dateAsString = dateAsString;
		this.bubblesInfo = bubblesInfo;
	}
}
