package cyvatro.bubble.breaker.model;

import java.util.ArrayList;
import java.util.Random;

/**
 * The rules of the game on a board of rows x cols cells. A cell holds a colour index, or -1 when
 * it is empty. Plain Java: the game server scores submitted moves with it too.
 */
public class BubbleModel {
	private byte _rows = 0;
	private byte _cols = 0;
	private ArrayList<Byte> _colors = new ArrayList<Byte>();
	private byte[][] _board = null;
	private int[] _bubblesCounter = null;
	private int _gameScore = 0;
	private int _breakingScore = 0;
	private boolean _newlyInitialized = false;
	private String _selectionSequence = "";
	// The cell of the last getConnectedBubble call, whose group desctroyTheConnectedBubbles breaks
	private byte _selectRow = -1;
	private byte _selectCol = -1;

	// One step of undo
	private boolean _restorable = false;
	private byte[][] _boardBk = null;
	private int[] _bubblesCounterBk = null;
	private int _gameScoreBk = 0;
	private String _selectionSequenceBk = "";
	private byte _selectRowBk = -1;
	private byte _selectColBk = -1;

	private Random _random = new Random();

	public BubbleModel(byte rows, byte cols) {
		_rows = rows;
		_cols = cols;
		_board = new byte[rows][cols];
	}

	public void addColor(byte color) {
		_colors.add(color);
	}

	public byte getRows() {
		return _rows;
	}

	public byte getCols() {
		return _cols;
	}

	/**
	 * Fills every cell with one of the added colours at random.
	 */
	public void generateBoard() {
		for (int r = 0; r < _rows; r++) {
			for (int c = 0; c < _cols; c++) {
				_board[r][c] = _colors.get(_random.nextInt(_colors.size()));
			}
		}
		newGame();
	}

	/**
	 * Reads a board given row by row, one digit a cell; any other character is an empty cell.
	 */
	public void setBoard(String board) {
		for (int r = 0; r < _rows; r++) {
			for (int c = 0; c < _cols; c++) {
				_board[r][c] = (byte) Character.digit(board.charAt(r * _cols + c), 10);
			}
		}
		newGame();
	}

	private void newGame() {
		_gameScore = 0;
		_breakingScore = 0;
		_selectionSequence = "";
		_selectRow = -1;
		_selectCol = -1;
		_restorable = false;
		_newlyInitialized = true;
		_bubblesCounter = new int[_colors.size()];
		for (int r = 0; r < _rows; r++) {
			for (int c = 0; c < _cols; c++) {
				if (_board[r][c] != -1) {
					_bubblesCounter[_board[r][c]]++;
				}
			}
		}
	}

	public byte getColor(byte r, byte c) {
		return _board[r][c];
	}

	/**
	 * The cells joined to (r, c) up, down, left or right through its colour, (r, c) first; empty
	 * for an empty cell. The cell of a group of two or more is kept as the selection that
	 * desctroyTheConnectedBubbles breaks, so a lone bubble leaves the framed group selected.
	 */
	public ArrayList<LocInfo> getConnectedBubble(byte r, byte c) {
		ArrayList<LocInfo> connected = new ArrayList<LocInfo>();
		byte color = _board[r][c];
		if (color == -1) {
			return connected;
		}
		boolean[][] seen = new boolean[_rows][_cols];
		seen[r][c] = true;
		connected.add(new LocInfo(r, c, color));
		for (int i = 0; i < connected.size(); i++) {
			LocInfo cell = connected.get(i);
			int[][] neighbours = {{cell.r - 1, cell.c}, {cell.r + 1, cell.c}, {cell.r, cell.c - 1}, {cell.r, cell.c + 1}};
			for (int[] n : neighbours) {
				if (n[0] >= 0 && n[0] < _rows && n[1] >= 0 && n[1] < _cols
						&& !seen[n[0]][n[1]] && _board[n[0]][n[1]] == color) {
					seen[n[0]][n[1]] = true;
					connected.add(new LocInfo((byte) n[0], (byte) n[1], color));
				}
			}
		}
		if (connected.size() > 1) {
			_selectRow = r;
			_selectCol = c;
		}
		return connected;
	}

	/**
	 * n bubbles broken at once are worth n(n-1) points.
	 */
	public int calPoints(int n) {
		return n * (n - 1);
	}

	/**
	 * Breaks the group of the selected cell when it holds two bubbles or more and returns its
	 * points, else 0. The bubbles above fall into the gaps, and empty columns close up to the
	 * right.
	 */
	public int desctroyTheConnectedBubbles() {
		if (_selectRow < 0 || _selectCol < 0) {
			return 0;
		}
		byte row = _selectRow;
		byte col = _selectCol;
		ArrayList<LocInfo> connected = getConnectedBubble(row, col);
		_selectRow = -1;
		_selectCol = -1;
		if (connected.size() < 2) {
			return 0;
		}
		for (LocInfo cell : connected) {
			_board[cell.r][cell.c] = -1;
		}
		_bubblesCounter[connected.get(0).color] -= connected.size();

		// Fall: each column keeps its bubbles in order, packed down to the bottom row
		for (int c = 0; c < _cols; c++) {
			int to = _rows - 1;
			for (int r = _rows - 1; r >= 0; r--) {
				if (_board[r][c] != -1) {
					byte color = _board[r][c];
					_board[r][c] = -1;
					_board[to--][c] = color;
				}
			}
		}
		// Close up: the columns that still hold bubbles move right, keeping their order
		int toCol = _cols - 1;
		for (int c = _cols - 1; c >= 0; c--) {
			if (_board[_rows - 1][c] != -1) {
				for (int r = 0; r < _rows; r++) {
					byte color = _board[r][c];
					_board[r][c] = -1;
					_board[r][toCol] = color;
				}
				toCol--;
			}
		}

		int points = calPoints(connected.size());
		_gameScore += points;
		_breakingScore += points;
		_selectionSequence += (_selectionSequence.length() == 0 ? "" : ".") + row + "." + col;
		return points;
	}

	/**
	 * True when no two neighbouring cells hold the same colour.
	 */
	public boolean isGameOver() {
		for (int r = 0; r < _rows; r++) {
			for (int c = 0; c < _cols; c++) {
				byte color = _board[r][c];
				if (color != -1 && ((r + 1 < _rows && _board[r + 1][c] == color)
						|| (c + 1 < _cols && _board[r][c + 1] == color))) {
					return false;
				}
			}
		}
		return true;
	}

	public byte countTopEmptyRows() {
		byte rows = 0;
		for (int r = 0; r < _rows; r++) {
			for (int c = 0; c < _cols; c++) {
				if (_board[r][c] != -1) {
					return rows;
				}
			}
			rows++;
		}
		return rows;
	}

	/**
	 * Bubbles left of each colour, by colour index.
	 */
	public int[] getBubblesCounter() {
		return _bubblesCounter;
	}

	public int getGameScore() {
		return _gameScore;
	}

	public int getBreakingScore() {
		return _breakingScore;
	}

	public void setBreakingScore(int breakingScore) {
		_breakingScore = breakingScore;
	}

	public boolean isNewlyInitialized() {
		return _newlyInitialized;
	}

	public void setNewlyInitialized(boolean newlyInitialized) {
		_newlyInitialized = newlyInitialized;
	}

	/**
	 * Keeps the board, score, counters, moves and selected cell, for one restore.
	 */
	public void backup() {
		_boardBk = copy(_board);
		_bubblesCounterBk = _bubblesCounter.clone();
		_gameScoreBk = _gameScore;
		_selectionSequenceBk = _selectionSequence;
		_selectRowBk = _selectRow;
		_selectColBk = _selectCol;
		_restorable = true;
	}

	/**
	 * Brings back the last backup once; false when there is none.
	 */
	public boolean restore() {
		if (!_restorable) {
			return false;
		}
		_board = copy(_boardBk);
		_bubblesCounter = _bubblesCounterBk.clone();
		_gameScore = _gameScoreBk;
		_breakingScore = 0;
		_selectionSequence = _selectionSequenceBk;
		_restorable = false;
		return true;
	}

	public boolean isRestorable() {
		return _restorable;
	}

	public byte getSelectRowBk() {
		return _selectRowBk;
	}

	public byte getSelectColBk() {
		return _selectColBk;
	}

	/**
	 * Row and column of each break in turn, all joined by dots: "row.col.row.col...".
	 */
	public String getSelectionSequence() {
		return _selectionSequence;
	}

	private byte[][] copy(byte[][] board) {
		byte[][] copy = new byte[board.length][];
		for (int r = 0; r < board.length; r++) {
			copy[r] = board[r].clone();
		}
		return copy;
	}
}
