package cyvatro.bubble.breaker.device;

/**
 * The screen size and the drawing sizes that follow from it. The bubble size lets the board's 11
 * columns, which overlap by one pixel, fill the width; the other sizes follow the bubble size.
 */
public class DeviceConfig {
	private static final int COLS = 11;

	private static DeviceConfig s_deviceConfig = null;

	private int _width = 320;
	private int _height = 470;
	private int _bubbleSize = 30;

	public static DeviceConfig get() {
		if (s_deviceConfig == null) {
			s_deviceConfig = new DeviceConfig();
		}
		return s_deviceConfig;
	}

	public void saveConfig(int width, int height) {
		_width = width;
		_height = height;
		_bubbleSize = (width + COLS - 1) / COLS;
	}

	public int getWidth() {
		return _width;
	}

	public int getHeight() {
		return _height;
	}

	public int getBubbleSize() {
		return _bubbleSize;
	}

	public int getTextSize() {
		return Math.max(8, _bubbleSize / 2);
	}

	/**
	 * Width of one letter of the monospace text.
	 */
	public int getLetterWidth() {
		return getTextSize() * 3 / 5;
	}

	/**
	 * Distance between two text rows of a table.
	 */
	public int getRowApart() {
		return getTextSize() * 3 / 2;
	}

	public int getStrokeWidth() {
		return Math.max(1, _bubbleSize / 16);
	}

	/**
	 * Left margin of a table's content.
	 */
	public int getContentInitXOffset() {
		return getLetterWidth() / 2;
	}
}
