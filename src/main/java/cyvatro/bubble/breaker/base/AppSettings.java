/*
 * Keeps the currently active player profile in one lazily created shared instance, which callers
 * reach through get() to set and read it.
 */
package cyvatro.bubble.breaker.base;

import cyvatro.bubble.breaker.persist.PlayerInfo;

public class AppSettings {
	/**
	 * Stays null until setActivePlayerInfo is first called.
	 */
	private PlayerInfo _activePlayerInfo = null;
	
	private static AppSettings s_appSettings = null;
	
	public static AppSettings get(){
		if(s_appSettings == null){
			s_appSettings = new AppSettings();
		}
		
		return s_appSettings;
	}
	
	public PlayerInfo getActivePlayerInfo(){
		return _activePlayerInfo;
	}
	
	public void setActivePlayerInfo(PlayerInfo settings){
		_activePlayerInfo = settings;
	}
}
