/*
 * Shared comparator that orders profiles by score, highest first.
 */
package cyvatro.bubble.breaker.persist;

import java.util.Comparator;

public	class PlayerInfoComparator implements Comparator<PlayerInfo> {
	
	private static PlayerInfoComparator s_playerComparator = null;

	
	public static PlayerInfoComparator get(){
		if (s_playerComparator == null){
			s_playerComparator = new PlayerInfoComparator();
		}
		return s_playerComparator;
	}
	
	
	/**
	 * With scores 300 (first) and 120 (second), the result is 120 - 300 < 0, so the 300 profile
	 * sorts first.
	 */
	public int compare (PlayerInfo playerInfo1, PlayerInfo playerInfo2) {
			return playerInfo2.getScore() - playerInfo1.getScore();
	}
}
