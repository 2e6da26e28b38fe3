package cyvatro.bubble.breaker.model;

/**
 * One cell of the board: row, column and the colour index it held when it was read.
 */
public class LocInfo {
	public byte r = 0;
	public byte c = 0;
	public byte color = 0;

	public LocInfo(byte r, byte c, byte color) {
		this.r = r;
		this.c = c;
		this.color = color;
	}
}
