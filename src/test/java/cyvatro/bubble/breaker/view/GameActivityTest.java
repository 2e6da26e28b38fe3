/*
 * Drives the game screen under Robolectric through GameDriver, as a player would, for everything
 * that needs no server: the first start, local games, undo, trackball and drag input, the menu's
 * dialogs and the profile settings. The checks read state back from GameApplication's model and
 * game state, and read what is on storage through PersistManager's files, so each test sees both
 * the screen and what was saved. Before a tap that should break, the tests sleep 410 ms to wait
 * out GameView's 400 ms between breaks.
 */
package cyvatro.bubble.breaker.view;

import static cyvatro.bubble.breaker.view.GameDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cyvatro.bubble.breaker.R;
import cyvatro.bubble.breaker.base.AppSettings;
import cyvatro.bubble.breaker.model.BubbleModel;
import cyvatro.bubble.breaker.persist.PersistData;
import cyvatro.bubble.breaker.persist.PlayerInfo;
import cyvatro.bubble.breaker.util.PersistManager;
import cyvatro.bubble.breaker.util.ProgressDialogUtil;
import cyvatro.bubble.breaker.util.SocketUtil;

/** The jobs that need no server: start, local games, buttons, dialogs and what is saved. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	/**
	 * Resets the static socket and progress-dialog helpers after each test. Their static state
	 * outlives the activity and would otherwise carry into the next test.
	 */
	@After
	public void tearDown() {
		SocketUtil.nullifySocket();
		ProgressDialogUtil.dismiss();
	}

	private static PlayerInfo player() {
		return AppSettings.get().getActivePlayerInfo();
	}

	/**
	 * Reads the ranking as saved on storage rather than the in-memory list, so an assertion on it
	 * proves the ranking was written.
	 */
	@SuppressWarnings("unchecked")
	private static ArrayList<PlayerInfo> savedRanking() {
		return (ArrayList<PlayerInfo>) PersistManager.get().retrieve("ranking.ser");
	}

	private static PlayerInfo savedSettings() {
		return (PlayerInfo) PersistManager.get().retrieve("settings.ser");
	}

	/**
	 * The settings menu item opens a dialog under the same "configFdlg" tag as the first-run
	 * profile dialog.
	 */
	private static ConfigFDlg settings(GameActivity activity) {
		popup(activity, R.id.settings);
		return (ConfigFDlg) dialog(activity, "configFdlg");
	}

	/**
	 * Types the name and password into the dialog and clicks the given button. Every save and
	 * delete attempt below is made this way.
	 */
	private static void enter(GameActivity activity, DialogFragment dialog, int button, String name, String pass) {
		((EditText) dialog.getView().findViewById(R.id.userName)).setText(name);
		((EditText) dialog.getView().findViewById(R.id.userPassword)).setText(pass);
		click(activity, dialog.getView().findViewById(button));
	}

	/**
	 * Returns the hint1 text of the dialog tagged "error", which holds that dialog's message.
	 */
	private static String lastError(GameActivity activity) {
		return text(dialog(activity, "error"), R.id.hint1);
	}

	@Test
	public void firstStartMakesTheBoardSavesAProfileAndAsksForNameAndPassword() {
		GameActivity activity = launch();
		BubbleModel model = GameApplication.getBubbleModel();
		assertEquals(13, model.getRows());
		assertEquals(11, model.getCols());
		int bubbles = 0;
		for (int count : model.getBubblesCounter()) {
			bubbles += count;
		}
		// 13 x 11 = 143, so a new board has every cell filled.
		assertEquals(143, bubbles);
		for (int id : new int[] {R.id.menu_id, R.id.connect_toggle_id, R.id.updown_id, R.id.heart_id}) {
			assertNotNull(((ImageButton) activity.findViewById(id)).getDrawable());
		}
		assertNotNull(undoButton(activity).getDrawable());

		assertEquals(player().getPlayerName(), savedSettings().getPlayerName());
		assertEquals(1, savedRanking().size());
		DialogFragment profile = dialog(activity, "configFdlg");
		assertTrue(profile.getDialog().isShowing());
		assertEquals(string(R.string.CREATE_NAME_PASS_NOW), text(profile, R.id.message));
		assertEquals(View.GONE, profile.getView().findViewById(R.id.soundOn).getVisibility());
		// On the first start the dialog hides the sound option and disables delete.
		assertFalse(profile.getView().findViewById(R.id.delete).isEnabled());
	}

	@Test
	public void profileDialogRefusesBadNamesAndPasswords() {
		GameActivity activity = launch();
		DialogFragment profile = dialog(activity, "configFdlg");
		// Name checks come first. A 13-letter name, a dot or a blank is refused with a password
		// given; the last two cases pass the name checks and fail on the password.
		String[][] cases = {
				{"", "pw", string(R.string.MESSAGE_INVALID_NAME)},
				{"ThirteenChars", "pw", "Name should not be longer than 12 letters"},
				{"a.b", "pw", string(R.string.MESSAGE_CONTAIN_DOT_OR_BLANK)},
				{"a b", "pw", string(R.string.MESSAGE_CONTAIN_DOT_OR_BLANK)},
				{"Anna", "ThirteenChars", "Password should not be longer than 12 letters"},
				{"Anna", "", string(R.string.MESSAGE_INVALID_PASS)},
		};
		for (String[] c : cases) {
			enter(activity, profile, R.id.save, c[0], c[1]);
			assertEquals(c[0] + "/" + c[1], c[2], lastError(activity));
		}
		assertTrue(profile.getDialog().isShowing());
		// No bad entry closes the dialog or opens a connection.
		assertTrue(SocketUtil.isDisonnected());
	}

	@Test
	public void localGameFramesBreaksAndRanksItsBestScore() throws Exception {
		GameActivity activity = launch();
		player().setScore(0);
		// A record of 99999 makes the player's finished game rank second, so the ranking order can
		// be checked.
		PersistData.get().addUpdateGameRecord(new PlayerInfo("Best", "pw", 99999, false, false, new Date(), 0, 0, true));
		popup(activity, R.id.localGame);
		GameState state = GameApplication.getGameState();
		BubbleModel model = GameApplication.getBubbleModel();
		assertTrue(state._localGame);
		assertEquals(0, model.getGameScore());

		int[] cell = group(model);
		byte color = model.getColor((byte) cell[0], (byte) cell[1]);
		int size = model.getConnectedBubble((byte) cell[0], (byte) cell[1]).size();
		int left = model.getBubblesCounter()[color];
		// The first tap only frames the group. The second tap on the same cell, after 410 ms,
		// breaks it and scores size*(size-1), for example 12 for a group of 4.
		tap(activity, cell[0], cell[1]);
		assertEquals(size, state._prevConnectedBubbles.size());
		assertEquals(0, model.getGameScore());
		Thread.sleep(410);
		tap(activity, cell[0], cell[1]);
		assertEquals(size * (size - 1), model.getGameScore());
		assertEquals(left - size, model.getBubblesCounter()[color]);
		assertEquals("the score animates up", size * (size - 1), model.getBreakingScore());
		// The breaking score equals the points right after the break and is back to 0 once the
		// looper has run for 1.1 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(0, model.getBreakingScore());

		finishGame(activity);
		assertTrue(model.isGameOver());
		// After the last break, the player's score becomes the game's score. The ranking saved on
		// storage then lists Best (99999) first and the player second.
		assertEquals(model.getGameScore(), player().getScore());
		ArrayList<PlayerInfo> ranking = savedRanking();
		assertEquals("Best", ranking.get(0).getPlayerName());
		assertEquals(player().getPlayerName(), ranking.get(1).getPlayerName());
		assertEquals(model.getGameScore(), ranking.get(1).getScore());
	}

	@Test
	public void undoBringsBackTheLastBreakOnce() throws Exception {
		GameActivity activity = launch();
		popup(activity, R.id.localGame);
		BubbleModel model = GameApplication.getBubbleModel();
		// Undo shows only while a backup exists: it is hidden at the start, shown after a break
		// and hidden again after use.
		assertEquals(View.INVISIBLE, undoButton(activity).getVisibility());
		String before = board(model);
		int[] cell = group(model);
		breakByTaps(activity, cell[0], cell[1]);
		assertNotEquals(before, board(model));
		assertEquals(View.VISIBLE, undoButton(activity).getVisibility());

		click(activity, undoButton(activity));
		assertEquals(before, board(model));
		assertEquals(0, model.getGameScore());
		assertEquals(View.INVISIBLE, undoButton(activity).getVisibility());
		assertNull(dialog(activity, "error"));

		click(activity, undoButton(activity));
		// A second undo, with no backup left, shows this error instead.
		assertEquals("Undo can only be applied to the last 'break' operation.", lastError(activity));
	}

	@Test
	public void trackballMovesTheFrameAndAClickOrOneTapBreaks() throws Exception {
		GameActivity activity = launch();
		popup(activity, R.id.localGame);
		GameState state = GameApplication.getGameState();
		BubbleModel model = GameApplication.getBubbleModel();
		GameView view = activity.getGameView();
		int[] cell = group(model);
		player().setOneTapBreakBubbles(true);
		long now = SystemClock.uptimeMillis();
		// Moves the frame one cell per event, columns first (x is the column, y the row). A frame
		// is drawn after each event so the view takes in the move.
		while (state._trackBallX != cell[1] || state._trackBallY != cell[0]) {
			float dx = Integer.signum(cell[1] - state._trackBallX);
			float dy = dx != 0 ? 0 : Integer.signum(cell[0] - state._trackBallY);
			view.dispatchTrackballEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, dx, dy, 0));
			frame(activity);
		}
		// Reaching the group's cell frames the group.
		assertNotNull(state._prevConnectedBubbles);
		Thread.sleep(410);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		frame(activity);
		// Framing by trackball does not break, even with one tap on and the 400 ms past; a click
		// on the view then does.
		assertEquals("a trackball move does not break, even with one tap", 0, model.getGameScore());
		click(activity, view);
		assertTrue(model.getGameScore() > 0);

		int score = model.getGameScore();
		cell = group(model);
		Thread.sleep(410);
		// With one tap on, a tap breaks only after the looper runs. The score is unchanged right
		// after the tap and higher once the looper has run for 300 ms.
		tap(activity, cell[0], cell[1]);
		assertEquals(score, model.getGameScore());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		frame(activity);
		assertTrue(model.getGameScore() > score);
	}

	@Test
	public void dragScrollsAndUpDownRecentresThenStartsTheNextGame() throws Exception {
		GameActivity activity = launch();
		popup(activity, R.id.localGame);
		GameView view = activity.getGameView();
		int centred = view.getScrollY();
		touch(view, MotionEvent.ACTION_DOWN, 100, 300);
		touch(view, MotionEvent.ACTION_MOVE, 100, 200);
		touch(view, MotionEvent.ACTION_UP, 100, 200);
		// Dragging up by 100 px raises the scroll offset by 100 px, and up/down then brings it
		// back to the centred offset.
		assertEquals(centred + 100, view.getScrollY());

		View upDown = activity.findViewById(R.id.updown_id);
		click(activity, upDown);
		assertEquals(centred, view.getScrollY());

		finishGame(activity);
		BubbleModel model = GameApplication.getBubbleModel();
		assertTrue(model.isGameOver());
		// Once the game is over, up/down starts a new local game with a score of 0.
		click(activity, activity.findViewById(R.id.updown_id));
		assertFalse(model.isGameOver());
		assertEquals(0, model.getGameScore());
		assertTrue(GameApplication.getGameState()._localGame);
	}

	@Test
	public void heartSwitchesToTheNextBubbleSetAndSavesIt() {
		GameActivity activity = launch();
		// The heart moves the bubble set from 1 to 2 and saves the change to the settings file at
		// once.
		assertEquals(1, player().getUiPrefId());
		click(activity, activity.findViewById(R.id.heart_id));
		assertEquals(2, player().getUiPrefId());
		assertEquals(2, savedSettings().getUiPrefId());
	}

	@Test
	public void settingsSaveTogglesAndSwitchOrCreateProfiles() {
		GameActivity activity = launch();
		String first = player().getPlayerName();
		ConfigFDlg dialog = settings(activity);
		assertEquals(string(R.string.SETTING_MESSAGE), text(dialog, R.id.message));
		((CheckBox) dialog.getView().findViewById(R.id.soundOn)).setChecked(false);
		((CheckBox) dialog.getView().findViewById(R.id.darkTheme)).setChecked(false);
		((CheckBox) dialog.getView().findViewById(R.id.oneTabBreakBubble)).setChecked(true);
		((CheckBox) dialog.getView().findViewById(R.id.backgroundMusic)).setChecked(false);
		// Saving the active name with an empty password is accepted and stores the toggles set
		// above.
		enter(activity, dialog, R.id.save, first, "");
		assertTrue(savedSettings().isSoundOff());
		assertFalse(savedSettings().isDarkTheme());
		assertTrue(savedSettings().isOneTapBreakBubbles());

		// A new name with a password creates a second profile, makes it active and starts a local
		// game.
		enter(activity, settings(activity), R.id.save, "Anna", "secret");
		assertEquals("Anna", savedSettings().getPlayerName());
		assertFalse(savedSettings().isDarkTheme());
		assertFalse(savedSettings().isBackgroundMusic());
		assertEquals(2, savedRanking().size());
		assertTrue("a new profile starts a local game", GameApplication.getGameState()._localGame);

		// Switching back with a wrong password keeps Anna active, and the dialog stays open. The
		// first profile's password, which is its own name, then switches back.
		enter(activity, settings(activity), R.id.save, first, "wrong");
		assertEquals(string(R.string.INCORRECT_PASSWORD), lastError(activity));
		assertEquals("Anna", player().getPlayerName());
		enter(activity, dialog(activity, "configFdlg"), R.id.save, first, first);
		assertEquals(first, player().getPlayerName());
		assertEquals(first, savedSettings().getPlayerName());
	}

	@Test
	public void deleteRefusesUnknownWrongAndLastProfiles() {
		GameActivity activity = launch();
		String first = player().getPlayerName();
		ConfigFDlg dialog = settings(activity);
		// The last profile cannot be deleted, and the dialog stays open for the next attempt.
		enter(activity, dialog, R.id.delete, first, first);
		assertEquals(string(R.string.DELETE_LAST_NOT_ALLOW), lastError(activity));
		enter(activity, dialog, R.id.delete, "Nobody", "pw");
		assertEquals("Player not found", lastError(activity));

		enter(activity, dialog, R.id.save, "Anna", "secret");
		dialog = settings(activity);
		enter(activity, dialog, R.id.delete, first, "wrong");
		assertEquals(string(R.string.INCORRECT_PASSWORD), lastError(activity));
		// Deleting the first profile with its password, which is its own name, leaves Anna alone
		// in the saved ranking and still active.
		enter(activity, dialog, R.id.delete, first, first);
		assertEquals(1, savedRanking().size());
		assertEquals("Anna", savedRanking().get(0).getPlayerName());
		assertEquals("Anna", player().getPlayerName());
	}

	@Test
	public void selectMusicSavesThePlayList() {
		GameActivity activity = launch();
		popup(activity, R.id.selectMusic);
		DialogFragment music = dialog(activity, "selectMusicFDlg");
		// The song starts checked. Unchecking it and saving gives the play list "101", saves it
		// and closes the dialog.
		assertTrue(((CheckBox) music.getView().findViewById(R.id.tringCongSonHaTrang)).isChecked());
		((CheckBox) music.getView().findViewById(R.id.tringCongSonHaTrang)).setChecked(false);
		click(activity, music.getView().findViewById(R.id.save));
		assertEquals("101", player().getPlayList());
		assertEquals("101", savedSettings().getPlayList());
		assertFalse(music.isAdded());
	}

	@Test
	public void helpAndAboutShowTheirTexts() {
		GameActivity activity = launch();
		popup(activity, R.id.helpInfo);
		DialogFragment help = dialog(activity, "about");
		assertTrue(help instanceof HelpAndInfo);
		assertEquals(string(R.string.MENU_DOWNLOAD), text(help, R.id.titleText));
		assertEquals(string(R.string.ABOUT_TEXT), text(help, R.id.hint1));
		click(activity, help.getView().findViewById(R.id.ok));
		assertNull(dialog(activity, "about"));

		// Menu item 3 opens a HintFDlg with the About title, under the same "about" tag that the
		// help dialog used.
		shadowOf(activity).clickMenuItem(3);
		DialogFragment about = dialog(activity, "about");
		assertTrue(about instanceof HintFDlg);
		assertEquals(string(R.string.ABOUT), text(about, R.id.titleText));
	}

	@Test
	public void profilesScoresAndSettingsSurviveARestart() {
		GameActivity activity = launch();
		String name = player().getPlayerName();
		click(activity, activity.findViewById(R.id.heart_id));
		enter(activity, settings(activity), R.id.save, "Anna", "secret");
		// launch then builds a new activity, so only what was saved carries over.
		activity.finish();

		GameActivity restarted = launch();
		assertNull("no first-run dialog", dialog(restarted, "configFdlg"));
		assertEquals("Anna", player().getPlayerName());
		assertEquals(2, PersistData.get().retrieveGameRecords().size());
		assertNotNull(PersistData.get().retrievePlayerInfo(name));
		// The first profile keeps its own bubble set 2 while Anna is active, so the setting is
		// stored for each profile.
		assertEquals(2, PersistData.get().retrievePlayerInfo(name).getUiPrefId());
	}
}
