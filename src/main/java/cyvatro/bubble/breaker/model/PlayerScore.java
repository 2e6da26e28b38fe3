package cyvatro.bubble.breaker.model;

/**
 * One row of the online tables: a player's name, score and how often the player finished first,
 * second and third in a daily game.
 */
public class PlayerScore {
	public String name = null;
	public int score = 0;
	public int topCount = 0;
	public int top2Count = 0;
	public int top3Count = 0;

	public PlayerScore(String name, int score, int top1Count, int top2Count, int top3Count) {
		this.name = name;
		this.score = score;
		this.topCount = top1Count;
		this.top2Count = top2Count;
		this.top3Count = top3Count;
	}
}
