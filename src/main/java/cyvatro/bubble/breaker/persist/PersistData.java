/*
 * Keeps the locally stored player profiles and the daily-game leaderboards in one lazily created
 * shared instance. It also parses space-separated record strings into these lists, or into the
 * game state's dated info (today's abs list and online players). Each loader clears its target
 * list first and then fills it. Lines with too few fields are skipped, and extra fields are
 * ignored. The update methods change a score in place and then re-sort the list by score, highest
 * first. The getters hand out the live lists, so callers share and can change the same objects.
 */
package cyvatro.bubble.breaker.persist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import cyvatro.bubble.breaker.base.AppSettings;
import cyvatro.bubble.breaker.model.PlayerScore;
import cyvatro.bubble.breaker.view.GameApplication;

public class PersistData {
	
    /**
     * Caps the daily list. After sorting, each update removes at most one entry, the one at index
     * 49. For example, a list that has grown to 50 entries drops its lowest score and ends with
     * 49.
     */
    private static final int MAX_DBS_SHOWN = 49;  // only show max db history
	
	private static PersistData s_persistData = null;
	
	/**
	 * Local player profiles; setGameRecords may replace this with the caller's own list object.
	 */
	private ArrayList<PlayerInfo> _gameRecords = new ArrayList<PlayerInfo>();
		
	private ArrayList<DailyGameRecord> _dailyGameRecords = new ArrayList<DailyGameRecord>();

	private ArrayList<DailyGameRecord> _yesterdayGameRecords = new ArrayList<DailyGameRecord>();


	/**
	 * Returns the shared instance, creating it on the first call.
	 */
	public static PersistData get()
	{
		if (s_persistData == null)
		{
			s_persistData = new PersistData();
		}
		return s_persistData;
	}

	
	/**
	 * Expects lines like "bob 120 3 1 0": name, score, then three top counts. Splitting is on
	 * single spaces, so a double space yields an empty field and shifts the rest. A non-numeric
	 * field makes Integer.parseInt throw NumberFormatException, which leaves the list cleared and
	 * only partly filled.
	 */
	public void loadDailyGameRecords(String [] dailyGameRecords) {
		_dailyGameRecords.clear();
		for (String s : dailyGameRecords) {
			String [] dailyGameRecordComponents = s.split("[ ]");
			if (dailyGameRecordComponents == null || dailyGameRecordComponents.length < 5) {
				continue;
			}
			
			_dailyGameRecords.add (new DailyGameRecord (dailyGameRecordComponents [0], Integer.parseInt (dailyGameRecordComponents [1]), Integer.parseInt (dailyGameRecordComponents [2]), Integer.parseInt (dailyGameRecordComponents [3]), Integer.parseInt (dailyGameRecordComponents [4]), null));
		}
	}

	
	/**
	 * Reads only the name and score from each line; the top counts are set to 0 and the date to
	 * null.
	 */
	public void loadYesterdayGameRecords(String [] dailyGameRecords) {
		_yesterdayGameRecords.clear();
		for (String s : dailyGameRecords) {
			String [] dailyGameRecordComponents = s.split("[ ]");
			if (dailyGameRecordComponents == null || dailyGameRecordComponents.length < 2) {
				continue;
			}
			
			_yesterdayGameRecords.add (new DailyGameRecord (dailyGameRecordComponents [0], Integer.parseInt (dailyGameRecordComponents [1]), 0, 0, 0, null));
		}
	}

	
	/**
	 * Matches by exact name, and for a known player changes only the score; that player's top
	 * counts keep their old values. A new player is appended, dated with the active player's daily
	 * game date.
	 */
	public void updateDailyGameRecords(String playerName, int score, int top1Count, int top2Count, int top3Count) {
		boolean update = false;
		for (DailyGameRecord dailyGameRecord : _dailyGameRecords) {
			if (dailyGameRecord.name.equals(playerName)) {
				dailyGameRecord.score = score;
				update = true;
				break;
			}
		}
		
		if (!update) {     
			_dailyGameRecords.add(new DailyGameRecord(playerName, score, top1Count, top2Count, top3Count, AppSettings.get().getActivePlayerInfo().getDailyGameDate()));
		}

		Collections.sort (_dailyGameRecords, new Comparator<DailyGameRecord>() {
			public int compare(DailyGameRecord dailyGameRecord1, DailyGameRecord dailyGameRecord2) {
				// Subtracting gives descending order: with scores 80 (first) and 120 (second), the
				// result is 120 - 80 = 40 > 0, so the 120 entry sorts ahead.
				return dailyGameRecord2.score - dailyGameRecord1.score;
			}
		});

		if (_dailyGameRecords.size () > MAX_DBS_SHOWN) {
			_dailyGameRecords.remove (MAX_DBS_SHOWN);
		}
	}		

	
	/**
	 * Updates the first online entry whose name matches. An unknown name changes nothing but still
	 * re-sorts the list. A null playerName throws NullPointerException, because equals is called
	 * on it.
	 */
	public void updateOnlinePlayerList(String playerName, int score) {
		for (PlayerScore playerScore : GameApplication.getGameState()._datedGameInfo.onlinePlayers) {
			if (playerName.equals(playerScore.name)) {
				playerScore.score = score;
				break;
			}
		}
		
		Collections.sort (GameApplication.getGameState()._datedGameInfo.onlinePlayers, new Comparator<PlayerScore>() {
			public int compare(PlayerScore r1, PlayerScore r2) {
				return (r2.score - r1.score);
			}
		});
	}		


	/**
	 * Lines are "name score"; each becomes a PlayerScore with zero top counts in today's abs list.
	 */
	public void loadAbsRecords(String [] absRecords) {
		GameApplication.getGameState()._datedGameInfo.todayAbs.clear();
		for (String s : absRecords) {
			String [] absComponents = s.split("[ ]");
			if (absComponents == null || absComponents.length < 2) {
				continue;
			}
			
			PlayerScore playerScore = new PlayerScore (absComponents [0], Integer.parseInt(absComponents [1]), 0, 0, 0);
			GameApplication.getGameState()._datedGameInfo.todayAbs.add(playerScore);
		}
	}

		
	/**
	 * The first string is the total number of online players, and each later string is "name score
	 * top1 top2 top3". With an empty array, the list is cleared but totalOnlinePlayers keeps its
	 * previous value.
	 */
	public void loadOnlinePlayers(String [] onlineRecords) {
		GameApplication.getGameState()._datedGameInfo.onlinePlayers.clear();
		for (int i = 0; i < onlineRecords.length; i++) {
			String onlineRecord = onlineRecords[i];
			if (i == 0) {
				GameApplication.getGameState()._datedGameInfo.totalOnlinePlayers = Integer.parseInt(onlineRecord);
				continue;
			}
			
			String [] onlineComponents = onlineRecord.split("[ ]");
			if (onlineComponents == null || onlineComponents.length < 5) {
				continue;
			}

			PlayerScore playerScore = new PlayerScore (onlineComponents [0], Integer.parseInt(onlineComponents [1]), Integer.parseInt(onlineComponents [2]), Integer.parseInt(onlineComponents [3]), Integer.parseInt(onlineComponents [4]));
			GameApplication.getGameState()._datedGameInfo.onlinePlayers.add(playerScore);
		}

		Collections.sort (GameApplication.getGameState()._datedGameInfo.onlinePlayers, new Comparator<PlayerScore>() {
			public int compare(PlayerScore r1, PlayerScore r2) {
				return (r2.score - r1.score);
			}
		});

		// Example: for ["12", "amy 300 1 0 0", "joe 150 0 1 0"], the total is 12 and the list
		// holds 2 players, so a "..." entry is appended. It is added after the sort, so here it
		// comes last.
		if (GameApplication.getGameState()._datedGameInfo.totalOnlinePlayers > GameApplication.getGameState()._datedGameInfo.onlinePlayers.size()) {
			GameApplication.getGameState()._datedGameInfo.onlinePlayers.add(new PlayerScore ("...", 0, 0, 0, 0));  // signal there's more online members
		}
	}


	/**
	 * Works like updateOnlinePlayerList, but uses the active player's name from AppSettings.
	 */
	public void updatePlayerScoreInOnlineMemberList (int score) {
		for (PlayerScore playerScore : GameApplication.getGameState()._datedGameInfo.onlinePlayers) {
			String playerName = AppSettings.get().getActivePlayerInfo().getPlayerName();
			if (playerName.equals(playerScore.name)) {
				playerScore.score = score;
				break;
			}
		}
		
		Collections.sort (GameApplication.getGameState()._datedGameInfo.onlinePlayers, new Comparator<PlayerScore>() {
			public int compare(PlayerScore r1, PlayerScore r2) {
				return (r2.score - r1.score);
			}
		});
	}		

	
	/**
	 * Returns the live list rather than a copy, so changes made by callers show up here.
	 */
	public ArrayList<DailyGameRecord> getDailyGameRecords() {
		return _dailyGameRecords;
	}
	
	
	public ArrayList<DailyGameRecord> getYesterdayGameRecords() {
		return _yesterdayGameRecords;
	}
	
	
	/**
	 * A null argument clears the current list in place. Otherwise the caller's list object itself
	 * is adopted, and later edits on either side affect both.
	 */
	public void setGameRecords (ArrayList<PlayerInfo> gameRecords){
		if (gameRecords == null)
		{
			_gameRecords.clear();
		}
		else
		{
			_gameRecords = gameRecords;
		}
	}


    public ArrayList<PlayerInfo> retrieveGameRecords() {
		return _gameRecords;
	}
    
    
    /**
     * Returns the first stored profile in insertion order, or null when there are none.
     */
    public PlayerInfo getFirstPlayerProfile() {
    	Iterator<PlayerInfo> gameRecords = _gameRecords.iterator();
    	return gameRecords.hasNext() ? gameRecords.next() : null;
    }

    
    /**
     * Copies values into the existing object so that references held elsewhere see the change. The
     * password, the 3D-bubble flag and validServerPlayer are not copied. When no name matches, the
     * passed object itself is appended.
     */
    public void addUpdateGameRecord(PlayerInfo gameRecord){
		for (PlayerInfo gr : _gameRecords) {
			if (gr.getPlayerName().equals(gameRecord.getPlayerName())) {
				gr.setPlayerName(gameRecord.getPlayerName());
				gr.setScore(gameRecord.getScore());
				gr.setDailyGameScore(gameRecord.getDailyGameScore());
				gr.setDailyGameMaxScore(gameRecord.getDailyGameMaxScore());
				gr.setPlayDate(gameRecord.getPlayDate());
				gr.setDailyGameDate(gameRecord.getDailyGameDate());
				gr.setSoundOff(gameRecord.isSoundOff());
				gr.setOneTapBreakBubbles(gameRecord.isOneTapBreakBubbles());
				gr.setDarkTheme(gameRecord.isDarkTheme());
				gr.setBackgroundMusic(gameRecord.isBackgroundMusic());
				gr.setUiPrefId(gameRecord.getUiPrefId());
				gr.setPlayList(gameRecord.getPlayList());
				
				return;
			}
		}
		
		_gameRecords.add(gameRecord);
    }

    
    /**
     * Walks backwards so that removing index i does not shift the entries still to be visited.
     * Every profile with a matching name is kept.
     */
    public void deleteOthers(String retainThisUser){
    	for (int i = _gameRecords.size() - 1; i >= 0; i--) {
    		PlayerInfo playerInfo = _gameRecords.get(i);
			if (!playerInfo.getPlayerName().equals(retainThisUser)) {
				_gameRecords.remove(i);
			}
		}
    }

    
    /**
     * PlayerInfo does not override equals, so this removes only this exact object, not another
     * profile with the same name.
     */
    public boolean deleteGameRecord(PlayerInfo playerInfo){
		return _gameRecords.remove(playerInfo);
    }

    
    /**
     * Returns the first profile whose name matches exactly, or null.
     */
    public PlayerInfo retrievePlayerInfo(String name){
		for (PlayerInfo gr : _gameRecords){
			if ( gr.getPlayerName().equals(name) ){
				return gr;
			}
		}
		
		return null;
	}
    
    
	/**
	 * Has a floor of 100: scores 40 and 250 give 250, scores 40 and 90 give 100, and an empty list
	 * gives 100.
	 */
	public int getMaxScore(){
		int maxScore = 100;
		
		for (PlayerInfo gr : _gameRecords){
			if ( maxScore < gr.getScore() ){
				maxScore = gr.getScore();
			}
		}
		
		return maxScore;
	}
}
