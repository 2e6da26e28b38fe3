/*
 * Checks BubbleModel's rules on small hand-made boards, each given row by row as colour digits.
 * The tests cover which cells join a group, scoring, how a break makes bubbles fall and columns
 * close up to the right, game over, one-step undo, and whether the recorded move sequence replays
 * a random game to the same end. Each break follows the model's call order: getConnectedBubble
 * selects a cell, then desctroyTheConnectedBubbles breaks that cell's group.
 */
package cyvatro.bubble.breaker.model;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

public class BubbleModelTest {

	/** A 3 x 4 board with colours 0-4, given row by row. */
	private static BubbleModel board(String rows) {
		BubbleModel model = new BubbleModel((byte) 3, (byte) 4);
		// Five colours, 0 to 4, give the counter array an entry for every digit these boards use,
		// including 4.
		for (byte color = 0; color < 5; color++) {
			model.addColor(color);
		}
		model.setBoard(rows);
		return model;
	}

	/**
	 * Writes the board as rows joined by '/', with '-' for an empty cell, so a whole board can be
	 * compared in one assertion.
	 */
	private static String cells(BubbleModel model) {
		StringBuilder cells = new StringBuilder();
		for (byte r = 0; r < model.getRows(); r++) {
			for (byte c = 0; c < model.getCols(); c++) {
				byte color = model.getColor(r, c);
				cells.append(color < 0 ? "-" : String.valueOf(color));
			}
			cells.append(r + 1 < model.getRows() ? "/" : "");
		}
		return cells.toString();
	}

	@Test
	public void groupJoinsSameColourUpDownLeftRightOnly() {
		// The group of (0,0) is (0,0), (0,1) and (1,1). (2,0) also holds 0, but it touches (1,1)
		// only diagonally.
		BubbleModel model = board("0012" + "1013" + "0140");
		ArrayList<LocInfo> group = model.getConnectedBubble((byte) 0, (byte) 0);
		assertEquals(3, group.size());
		assertEquals(0, group.get(0).r);
		assertEquals(0, group.get(0).c);
		for (LocInfo cell : group) {
			assertEquals(0, cell.color);
			assertTrue(cell.r <= 1 && cell.c <= 1);
		}
		assertEquals("diagonal is no neighbour", 1, model.getConnectedBubble((byte) 2, (byte) 0).size());
		assertEquals(6, model.calPoints(3));
		assertEquals(0, model.calPoints(1));
	}

	@Test
	public void breakScoresFallsAndClosesUpColumns() {
		// Column 1 holds only 3s. Breaking it scores 3*2 = 6 and empties column 1, and column 0
		// closes up to the right, giving -211/-011/-112.
		BubbleModel model = board("2311" + "0311" + "1312");
		model.getConnectedBubble((byte) 1, (byte) 1);
		assertEquals(6, model.desctroyTheConnectedBubbles());
		assertEquals("-211/-011/-112", cells(model));
		assertEquals(6, model.getGameScore());
		assertEquals(6, model.getBreakingScore());
		assertEquals(0, model.getBubblesCounter()[3]);
		assertEquals("1.1", model.getSelectionSequence());

		// (0,2) is read on the board as it stands after the first break. Its six 1s score 6*5 =
		// 30, and the 2 and 0 left in column 1 fall and move right into column 2.
		model.getConnectedBubble((byte) 0, (byte) 2);
		assertEquals(30, model.desctroyTheConnectedBubbles());
		assertEquals("----/--2-/--02", cells(model));
		assertEquals(36, model.getGameScore());
		assertEquals(0, model.getBubblesCounter()[1]);
		assertEquals(2, model.getBubblesCounter()[2]);
		// The sequence records each break's cell as it stood at that moment, not on the start
		// board.
		assertEquals("1.1.0.2", model.getSelectionSequence());
		assertEquals(1, model.countTopEmptyRows());
		assertTrue(model.isGameOver());
		assertEquals("an empty cell has no group", 0, model.getConnectedBubble((byte) 0, (byte) 0).size());
	}

	@Test
	public void aLoneBubbleBreaksNothingAndKeepsTheFramedGroup() {
		BubbleModel model = board("0012" + "3413" + "2140");
		// Selects the two 0s of the top row. Probing the lone 0 at (2,3) afterwards leaves that
		// selection in place.
		model.getConnectedBubble((byte) 0, (byte) 0);
		assertEquals(1, model.getConnectedBubble((byte) 2, (byte) 3).size());
		assertEquals(2, model.desctroyTheConnectedBubbles());
		assertEquals("--12/3413/2140", cells(model));
		// desctroyTheConnectedBubbles clears the selection, so a second call without a new
		// getConnectedBubble scores 0.
		assertEquals("a group breaks once", 0, model.desctroyTheConnectedBubbles());
		assertEquals(2, model.getGameScore());
	}

	@Test
	public void gameIsOverWhenNoTwoNeighboursShareAColour() {
		// Each row is the one above shifted left by one cell, so no cell matches its right or
		// lower neighbour.
		assertTrue(board("0123" + "1230" + "2301").isGameOver());
		assertFalse("vertical pair", board("0123" + "1234" + "2304").isGameOver());
		assertFalse("horizontal pair", board("0123" + "1200" + "2341").isGameOver());
	}

	@Test
	public void undoRestoresOneBreakOnly() {
		BubbleModel model = board("2311" + "0311" + "1312");
		assertFalse(model.isRestorable());
		assertFalse(model.restore());
		// backup runs after the selection, so it keeps (1,1) as the backed-up selected cell.
		model.getConnectedBubble((byte) 1, (byte) 1);
		model.backup();
		model.desctroyTheConnectedBubbles();
		assertEquals(1, model.getSelectRowBk());
		assertEquals(1, model.getSelectColBk());
		assertTrue(model.restore());
		assertEquals("2311/0311/1312", cells(model));
		assertEquals(0, model.getGameScore());
		assertEquals(3, model.getBubblesCounter()[3]);
		assertEquals("", model.getSelectionSequence());
		assertFalse(model.restore());
	}

	@Test
	public void selectionSequenceReplaysTheSameGame() {
		BubbleModel game = new BubbleModel((byte) 13, (byte) 11);
		for (byte color = 0; color < 5; color++) {
			game.addColor(color);
		}
		game.generateBoard();
		assertTrue(game.isNewlyInitialized());
		String start = "";
		for (byte r = 0; r < 13; r++) {
			for (byte c = 0; c < 11; c++) {
				start += game.getColor(r, c);
			}
		}
		// Plays greedily. After each break the scan restarts from the bottom row, because the
		// board has changed.
		while (!game.isGameOver()) {
			outer:
			for (byte r = 12; r >= 0; r--) {
				for (byte c = 0; c < 11; c++) {
					if (game.getConnectedBubble(r, c).size() > 1) {
						game.desctroyTheConnectedBubbles();
						break outer;
					}
				}
			}
		}
		BubbleModel replay = new BubbleModel((byte) 13, (byte) 11);
		for (byte color = 0; color < 5; color++) {
			replay.addColor(color);
		}
		replay.setBoard(start);
		// The sequence holds pairs of row then column. Each pair is selected and broken in order
		// on a fresh model of the start board.
		String[] moves = game.getSelectionSequence().split("[.]");
		for (int i = 0; i < moves.length; i += 2) {
			replay.getConnectedBubble(Byte.parseByte(moves[i]), Byte.parseByte(moves[i + 1]));
			replay.desctroyTheConnectedBubbles();
		}
		assertTrue(replay.isGameOver());
		assertEquals(game.getGameScore(), replay.getGameScore());
		assertArrayEquals(game.getBubblesCounter(), replay.getBubblesCounter());
	}
}
