/*
 * Holds one daily-game leaderboard entry: the fields inherited from PlayerScore plus the date
 * string that entry belongs to.
 */
package cyvatro.bubble.breaker.persist;

import cyvatro.bubble.breaker.model.PlayerScore;

public class DailyGameRecord extends PlayerScore {
	public String dateAsString = "";

	
	public DailyGameRecord (String name, int score, int top1Count, int top2Count, int top3Count, String date) {
		super (name, score, top1Count, top2Count, top3Count);
		// Writes the inherited fields directly, with top1Count going into topCount; date may be
		// null, which is what PersistData's loaders pass.
		this.name = name;
		this.score = score;
		this.topCount = top1Count;
		this.top2Count = top2Count;
		this.top3Count = top3Count;
		this.dateAsString = date;
	}
}
