/*
 * Holds one serializable player profile: name and password, overall and daily-game scores, date
 * strings, and UI and sound preferences. The two constructors differ only in how the daily game
 * date is set. Fields left out of the constructors keep their defaults: dark theme and music on,
 * uiPrefId 1, the ALL_MUSIC playlist, and not a valid server player. PersistData copies most of
 * these fields into stored instances when a profile is updated.
 */
package cyvatro.bubble.breaker.persist;

import java.io.Serializable;
import java.util.Date;

import cyvatro.bubble.breaker.util.Formatter;

public class PlayerInfo implements Serializable{
	
    /**
     * getPlayList substitutes this value whenever the stored playlist is null.
     */
    public static final String ALL_MUSIC = "111";

	/**
	 * Kept fixed so that Java serialization still accepts previously written profiles; changing it
	 * makes their deserialization fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -6168789804130786445L;
	
	private String playerName = null;
	private String playerPass = null;
	private int score = 0;
	private int dailyGamescore = 0;
	private int dailyGameMaxscore = 0;

	private String playDate = null;
	private String dailyGameDate = null;
	
	private boolean soundOff = false;
	/**
	 * Backs isOneTapBreakBubbles and setOneTapBreakBubbles; the value is stored exactly as passed,
	 * with no inversion.
	 */
	private boolean oneTapBreakBubbleingOff = false;
	private boolean bubble3D = true;
	private boolean darkTheme = true;
	private boolean backgroundMusic = true;
	private int uiPrefId = 1;
	private boolean validServerPlayer = false;
	
	private String playList = "111";

	
	/**
	 * Sets the daily game date to the same formatted string as the play date.
	 */
	public PlayerInfo(String playerName, String playerPass, int score, boolean soundOff, boolean oneTapBreakBubbles, Date playDate, int dailyGamescore, int dailyGameMaxscore, boolean bubble3D) {
		this.playerName = playerName;
		this.playerPass = playerPass;
		this.score = score;
		this.soundOff = soundOff;
		this.oneTapBreakBubbleingOff = oneTapBreakBubbles;
		this.playDate = Formatter.formatLocalDate(playDate);
		this.dailyGameDate = this.playDate;
		this.dailyGamescore = dailyGamescore;
		this.dailyGameMaxscore = dailyGameMaxscore;
		this.bubble3D = bubble3D;
	}
	
	
	/**
	 * Same as the other constructor, except that the daily game date is taken as the given string
	 * instead of being derived from playDate.
	 */
	public PlayerInfo(String playerName, String playerPass, int score, boolean soundOff, boolean oneTapBreakBubbles, Date playDate, String dailyGameDateAsString, int dailyGamescore, int dailyGameMaxscore, boolean bubble3D) {
		this.playerName = playerName;
		this.playerPass = playerPass;
		this.score = score;
		this.soundOff = soundOff;
		this.oneTapBreakBubbleingOff = oneTapBreakBubbles;
		this.playDate = Formatter.formatLocalDate(playDate);
		this.dailyGameDate = dailyGameDateAsString;
		this.dailyGamescore = dailyGamescore;
		this.dailyGameMaxscore = dailyGameMaxscore;
		this.bubble3D = bubble3D;
	}
	
	
	public String getPlayerName() {
		return playerName;
	}

	
	public void setPlayerName(String playerName) {
		this.playerName = playerName;
	}

	
	public String getPlayerPass() {
		return playerPass;
	}
	
	
	public void setPlayerPass(String playerPass) {
		this.playerPass = playerPass;
	}

	
	public int getScore() {
		return score;
	}

	
	public void setScore(int score) {
		this.score = score;
	}
		
	
	public int getDailyGameScore(){
		return this.dailyGamescore;
	}
	
	
	public void setDailyGameScore(int score){
		this.dailyGamescore = score;
	}
	
	
	public int getDailyGameMaxScore() {
		return dailyGameMaxscore;
	}

	
	public void setDailyGameMaxScore(int dailyGameMaxscore) {
		this.dailyGameMaxscore = dailyGameMaxscore;
	}	
	
	
	public String getPlayDate() {
		return playDate;
	}

	
	public void setPlayDate(String playDate) {
		this.playDate = playDate;
	}

	
	public String getDailyGameDate() {
		return dailyGameDate;
	}

	
	public void setDailyGameDate(String dailyGameDate) {
		this.dailyGameDate = dailyGameDate;
	}

	
	public boolean isSoundOff() {
		return soundOff;
	}

	
	public void setSoundOff(boolean soundOff) {
		this.soundOff = soundOff;
	}

	
	public boolean isOneTapBreakBubbles() {
		return oneTapBreakBubbleingOff;
	}

	
	public void setOneTapBreakBubbles(boolean oneTapBreakBubbles) {
		this.oneTapBreakBubbleingOff = oneTapBreakBubbles;
	}

	
	public boolean is3DBubbles() {
		return bubble3D;
	}

	
	public void set3DBubbles(boolean bubble3D) {
		this.bubble3D = bubble3D;
	}

	
	public boolean isDarkTheme() {
		return darkTheme;
	}

	
	public void setDarkTheme(boolean darkTheme) {
		this.darkTheme = darkTheme;
	}
	

	public boolean isBackgroundMusic() {
		return backgroundMusic;
	}

	
	public void setBackgroundMusic(boolean backgroundMusic) {
		this.backgroundMusic = backgroundMusic;
	}
	

	public int getUiPrefId() {
		return uiPrefId;
	}

	
	public void setUiPrefId(int uiPrefId) {
		this.uiPrefId = uiPrefId;
	}


	public boolean isValidServerPlayer() {
		return validServerPlayer;
	}

	
	public void setValidServerPlayer(boolean validServerPlayer) {
		this.validServerPlayer = validServerPlayer;
	}

	
	/**
	 * Cycles through 1 to 5: from 2 it returns 3, and from 5 it goes to 6 and wraps to 1. A value
	 * set above 5 also wraps to 1, while a value below 1 is only incremented, so -3 returns -2.
	 */
	public int nextUiPrefId() {
		this.uiPrefId++;
		if (this.uiPrefId > 5) {
			this.uiPrefId = 1;
		}
		
		return this.uiPrefId;
	}
			
	
	/**
	 * Writes ALL_MUSIC into the field on first read when it is null, so this getter can change the
	 * object's state.
	 */
	public String getPlayList() {
		if (playList == null) {
			playList = ALL_MUSIC;
		}

		return playList;
	}


	public void setPlayList(String playList) {
		this.playList = playList;
	}
}
