package cyvatro.bubble.breaker.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import cyvatro.bubble.breaker.R;
import cyvatro.bubble.breaker.model.BubbleModel;

/**
 * Test helper: plays the host's part (main looper, drawing the window, media info) and the
 * player's (taps, clicks, menus).
 */
final class GameDriver {

	static GameActivity launch() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		frame(activity);
		return activity;
	}

	/** Runs the main looper and draws the window, as a device does after invalidate(). */
	static void frame(GameActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		View window = activity.getWindow().getDecorView();
		window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits, while the looper runs, up to ten seconds for what other threads post. */
	static void waitFor(GameActivity activity, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			frame(activity);
		}
		assertTrue(done.getAsBoolean());
	}

	static void tap(GameActivity activity, int r, int c) {
		GameView view = activity.getGameView();
		int step = GameView.BUBBLE_SIZE - 1;
		float x = c * step + step / 2 - view.getScrollX();
		float y = r * step + step / 2 - view.getScrollY();
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		frame(activity);
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, action, x, y, 0));
	}

	static void click(GameActivity activity, View button) {
		button.performClick();
		frame(activity);
	}

	/** The undo button, the one image button without an id. */
	static ImageButton undoButton(GameActivity activity) {
		ViewGroup layout = (ViewGroup) activity.getGameView().getParent();
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof ImageButton && layout.getChildAt(i).getId() == View.NO_ID) {
				return (ImageButton) layout.getChildAt(i);
			}
		}
		return null;
	}

	/** Opens the menu button's popup and picks one of its items. */
	static void popup(GameActivity activity, int item) {
		click(activity, activity.findViewById(R.id.menu_id));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		click(activity, popup.getContentView().findViewById(item));
	}

	static DialogFragment dialog(GameActivity activity, String tag) {
		activity.getFragmentManager().executePendingTransactions();
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
	}

	static String text(DialogFragment dialog, int id) {
		return ((TextView) dialog.getView().findViewById(id)).getText().toString();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The board row by row, a digit a bubble and '-' an empty cell. */
	static String board(BubbleModel model) {
		StringBuilder board = new StringBuilder();
		for (byte r = 0; r < model.getRows(); r++) {
			for (byte c = 0; c < model.getCols(); c++) {
				board.append(model.getColor(r, c) < 0 ? "-" : String.valueOf(model.getColor(r, c)));
			}
		}
		return board.toString();
	}

	/** A 13 x 11 model of the game's five colours on the given board. */
	static BubbleModel model(String board) {
		BubbleModel model = new BubbleModel((byte) 13, (byte) 11);
		for (byte color = 0; color < 5; color++) {
			model.addColor(color);
		}
		model.setBoard(board);
		return model;
	}

	/** A cell of a group of two or more, searched from the bottom row; null when there is none. */
	static int[] group(BubbleModel model) {
		for (byte r = (byte) (model.getRows() - 1); r >= 0; r--) {
			for (byte c = 0; c < model.getCols(); c++) {
				if (model.getColor(r, c) >= 0 && model.getConnectedBubble(r, c).size() > 1) {
					return new int[] {r, c};
				}
			}
		}
		return null;
	}

	/**
	 * Plays the game with the model's own rules until one break is left, then makes that last
	 * break by tapping the group twice, as a player would.
	 */
	static void finishGame(GameActivity activity) throws InterruptedException {
		BubbleModel model = GameApplication.getBubbleModel();
		while (true) {
			int[] cell = group(model);
			BubbleModel next = model(board(model));
			next.getConnectedBubble((byte) cell[0], (byte) cell[1]);
			next.desctroyTheConnectedBubbles();
			if (next.isGameOver()) {
				breakByTaps(activity, cell[0], cell[1]);
				return;
			}
			model.getConnectedBubble((byte) cell[0], (byte) cell[1]);
			model.desctroyTheConnectedBubbles();
		}
	}

	/** Frames the group, waits out GameView's 400 ms between breaks, and breaks it. */
	static void breakByTaps(GameActivity activity, int r, int c) throws InterruptedException {
		tap(activity, r, c);
		Thread.sleep(410);
		tap(activity, r, c);
	}
}
