/*
 * Runs the app's online features under Robolectric against a GameServerStub that each test starts
 * on Constants.SERVER_PORT, driving GameActivity through the GameDriver helpers and waiting on
 * shared app state such as AppSettings, GameApplication's game state, PersistData and SocketUtil.
 * Player opens a second raw-socket client, so server-side effects like broadcasts, star counts and
 * yesterday's results are created through the same protocol the app uses. Some tests replace the
 * server field with a new one in the middle of the test. tearDown stops whichever server is
 * current and then resets the static socket and the progress dialog, so the next test's fresh
 * server and app start without that leftover state.
 */
package cyvatro.bubble.breaker.view;

import static cyvatro.bubble.breaker.view.GameDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.graphics.RectF;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cyvatro.bubble.breaker.R;
import cyvatro.bubble.breaker.base.AppSettings;
import cyvatro.bubble.breaker.base.Constants;
import cyvatro.bubble.breaker.model.BubbleModel;
import cyvatro.bubble.breaker.model.DatedGameInfo;
import cyvatro.bubble.breaker.model.PlayerScore;
import cyvatro.bubble.breaker.persist.PersistData;
import cyvatro.bubble.breaker.persist.PlayerInfo;
import cyvatro.bubble.breaker.stubs.GameServerStub;
import cyvatro.bubble.breaker.util.Formatter;
import cyvatro.bubble.breaker.util.PersistManager;
import cyvatro.bubble.breaker.util.ProgressDialogUtil;
import cyvatro.bubble.breaker.util.SocketUtil;

/** The online jobs, against the game server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest {
	/**
	 * Reassigned by tests that restart the server, so tearDown stops the one that is running at
	 * the end.
	 */
	private GameServerStub server = null;

	/** Another player, on a plain socket. */
	private static class Player implements AutoCloseable {
		private final Socket socket;
		private final PrintStream out;
		private final BufferedReader in;

		Player(String name, String pass) throws IOException {
			socket = new Socket("127.0.0.1", Constants.SERVER_PORT);
			out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			// The login line is "name.pass.version", and 8 equals the minimum version startServer
			// builds with, so the login passes unless the name is already held with another
			// password.
			out.println(name + "." + pass + ".8");
			assertTrue(in.readLine().startsWith("wlc_msg"));
		}

		/** Sends a line and returns the data of the first answer with that method. */
		String ask(String line, String method) throws IOException {
			out.println(line);
			String answer;
			// Skips lines the server pushes in between, such as bsc or msc_msg, and accepts only
			// the bare method or the method followed by a space, so "scr" does not match "scrX".
			do {
				answer = in.readLine();
			} while (!answer.equals(method) && !answer.startsWith(method + " "));
			// For example, "scr 120.300" with method "scr" gives "120.300", and a bare "scr" (a
			// rejected score) gives "".
			return answer.length() > method.length() ? answer.substring(method.length() + 1) : "";
		}

		/** Plays today's board to its end and submits it; the moves. */
		String playToday() throws IOException {
			// The dgm data is "date.board.best.own", so field 1 after the dot split is the board
			// string.
			BubbleModel model = model(ask("dgm", "dgm").split("[.]")[1]);
			// Keeps breaking the cell that group returns until it returns null, then submits the
			// whole selection sequence.
			for (int[] cell = group(model); cell != null; cell = group(model)) {
				model.getConnectedBubble((byte) cell[0], (byte) cell[1]);
				model.desctroyTheConnectedBubbles();
			}
			// An accepted score is answered "scr own.best", so field 0 is the stored score; a
			// rejected one yields "" and fails this assertion.
			assertEquals(model.getGameScore() + "", ask("scr." + model.getSelectionSequence(), "scr").split("[.]")[0]);
			return model.getSelectionSequence();
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	@Before
	public void startServer() throws IOException {
		// A minimum version of 8 admits Player logins; anOldClientIsToldToUpdateAndOkClosesTheGame
		// raises it to 9.
		server = new GameServerStub(8);
		server.start();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		// Clears the app's static connection so the next test's launch does not reuse a socket to
		// the server that was just stopped.
		SocketUtil.nullifySocket();
		ProgressDialogUtil.dismiss();
		Thread.sleep(50);
	}

	private static PlayerInfo player() {
		return AppSettings.get().getActivePlayerInfo();
	}

	private static DatedGameInfo daily() {
		return GameApplication.getGameState()._datedGameInfo;
	}

	private static String today() {
		return Formatter.formatDate(new Date());
	}

	private static int toggleImage(GameActivity activity) {
		// Compares by the drawable's source resource id, which is btnconnect or btndisconnect in
		// these tests.
		return shadowOf(((ImageButton) activity.findViewById(R.id.connect_toggle_id)).getDrawable()).getCreatedFromResId();
	}

	/** The first-run profile dialog registers name and password on the server. */
	private static void register(GameActivity activity, String name, String pass) {
		// "configFdlg" is the tag under which the profile dialog is shown.
		DialogFragment profile = dialog(activity, "configFdlg");
		((EditText) profile.getView().findViewById(R.id.userName)).setText(name);
		((EditText) profile.getView().findViewById(R.id.userPassword)).setText(pass);
		click(activity, profile.getView().findViewById(R.id.save));
	}

	private static GameActivity registered(String name) throws Exception {
		GameActivity activity = launch();
		register(activity, name, "pw");
		// A daily game dated today means registration and the board download have both completed.
		waitFor(activity, () -> today().equals(daily().dateAsString));
		return activity;
	}

	@Test
	public void firstRunRegistersKeepsThatProfileAloneAndDownloadsTheDailyGame() throws Exception {
		GameActivity activity = registered("Anna");
		assertFalse(GameApplication.getGameState()._localGame);
		assertEquals(daily().bubblesInfo, board(GameApplication.getBubbleModel()));
		assertEquals(1, PersistData.get().retrieveGameRecords().size());
		PlayerInfo saved = (PlayerInfo) PersistManager.get().retrieve("settings.ser");
		assertEquals("Anna", saved.getPlayerName());
		assertTrue(saved.isValidServerPlayer());
		assertEquals(today(), saved.getDailyGameDate());
		assertEquals(R.drawable.btnconnect, toggleImage(activity));
	}

	@Test
	public void aNameTakenWithAnotherPasswordAsksForTheProfileAgain() throws Exception {
		// Holding "Anna" with another password first makes the app's "pw" login get invld_pass;
		// the socket stays open until the try block ends.
		try (Player taken = new Player("Anna", "other")) {
			GameActivity activity = launch();
			register(activity, "Anna", "pw");
			// The checks are ordered so that the dialog, then its view, exists before its text is
			// read.
			waitFor(activity, () -> dialog(activity, "configFdlg") != null
					&& dialog(activity, "configFdlg").getView() != null
					&& text(dialog(activity, "configFdlg"), R.id.message).equals(string(R.string.RECREATE_USER_NOW)));
			assertNotEquals("Anna", player().getPlayerName());
		}
	}

	/** Bob plays today's board; then the day ends, so his game is yesterday's best. */
	private String bobPlaysAndTheDayEnds(Player bob) throws IOException {
		String moves = bob.playToday();
		// nextDay ranks today's results into yesterday's list and adds one to stars[0] for the top
		// scorer, here Bob.
		server.nextDay();
		return moves;
	}

	@Test
	public void connectLoadsTheOnlineTablesAndDisconnectQuits() throws Exception {
		try (Player bob = new Player("Bob", "pw")) {
			bobPlaysAndTheDayEnds(bob);
			GameActivity activity = launch();
			click(activity, activity.findViewById(R.id.connect_toggle_id));
			// Two online players means Bob plus the app; after the day change Bob appears once in
			// yesterday's records and once in todayAbs, while today's daily records are empty.
			waitFor(activity, () -> daily().totalOnlinePlayers == 2 && daily().todayAbs.size() == 1
					&& PersistData.get().getYesterdayGameRecords().size() == 1);
			assertEquals(R.drawable.btnconnect, toggleImage(activity));
			assertEquals("Bob", PersistData.get().getYesterdayGameRecords().get(0).name);
			assertEquals("Bob", daily().todayAbs.get(0).name);
			assertEquals(0, PersistData.get().getDailyGameRecords().size());
			// The online list order is not fixed, so whichever entry is Bob's is picked.
			PlayerScore online = daily().onlinePlayers.get(0).name.equals("Bob") ? daily().onlinePlayers.get(0) : daily().onlinePlayers.get(1);
			assertEquals("Bob", online.name);
			assertEquals("yesterday's first gets a star", 1, online.topCount);

			click(activity, activity.findViewById(R.id.connect_toggle_id));
			waitFor(activity, SocketUtil::isDisonnected);
			assertEquals(R.drawable.btndisconnect, toggleImage(activity));
			long end = System.currentTimeMillis() + 5000;
			// The server drops the app's session only after reading qui on its own thread, so this
			// polls for up to 5 seconds. "1.Bob 0 1 0 0" means one player online, Bob with today's
			// score 0 and star counts 1, 0, 0.
			while (!bob.ask("who", "who").equals("1.Bob 0 1 0 0") && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertEquals("the server saw qui", "1.Bob 0 1 0 0", bob.ask("who", "who"));
		}
	}

	@Test
	public void dailyGameSubmitsABetterScoreAndToastsALowerOne() throws Exception {
		GameActivity activity = registered("Anna");
		BubbleModel model = GameApplication.getBubbleModel();
		finishGame(activity);
		int score = model.getGameScore();
		// Waiting until the active profile holds exactly this score shows that the server accepted
		// the submission.
		waitFor(activity, () -> player().getDailyGameScore() == score);
		assertEquals(score, ((PlayerInfo) PersistManager.get().retrieve("settings.ser")).getDailyGameScore());
		assertEquals(score, daily().todaysBest);
		assertEquals(string(R.string.SUBMITTED_SCORE), ShadowToast.getTextOfLatestToast());

		// Reopening the daily game loads the same board; finishing it again gives the same score,
		// which does not beat the stored one, so LOWER_SCORE is expected.
		popup(activity, R.id.dailyGame);
		assertEquals(daily().bubblesInfo, board(model));
		finishGame(activity);
		assertEquals(score, model.getGameScore());
		assertEquals(string(R.string.LOWER_SCORE), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aScoreTheServerCannotReplayGetsItsErrorAndTheGameAgain() throws Exception {
		GameActivity activity = registered("Anna");
		String board = daily().bubblesInfo;
		// The server gets a new board, so the moves played on the old one fail its replay and it
		// answers a bare "scr", which the app reports as INVALID_SCORE_DATA.
		server.nextDay();
		finishGame(activity);
		waitFor(activity, () -> dialog(activity, "error") != null);
		assertEquals(string(R.string.INVALID_SCORE_DATA), text(dialog(activity, "error"), R.id.hint1));
		click(activity, dialog(activity, "error").getView().findViewById(R.id.ok));
		// After OK, the app downloads the server's new board, so the test waits for bubblesInfo to
		// change.
		waitFor(activity, () -> !board.equals(daily().bubblesInfo));
		assertEquals(daily().bubblesInfo, board(GameApplication.getBubbleModel()));
		assertEquals(0, player().getDailyGameScore());
	}

	@Test
	public void anotherPlayersBetterScoreUpdatesTodaysTables() throws Exception {
		try (Player bob = new Player("Bob", "pw")) {
			GameActivity activity = registered("Anna");
			// The server forwards bsc only to logged-in sessions other than the sender, so both
			// players must be online before Bob submits.
			waitFor(activity, () -> daily().onlinePlayers.size() == 2);
			bob.playToday();
			waitFor(activity, () -> PersistData.get().getDailyGameRecords().size() == 1);
			int bobsScore = PersistData.get().getDailyGameRecords().get(0).score;
			assertEquals("Bob", PersistData.get().getDailyGameRecords().get(0).name);
			assertTrue(bobsScore > 0);
			PlayerScore first = daily().onlinePlayers.get(0);
			assertEquals("Bob", first.name);
			assertEquals(bobsScore, first.score);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void tappingYesterdaysBoxedScoreReplaysThatGame() throws Exception {
		try (Player bob = new Player("Bob", "pw")) {
			// The moves alternate row and column, so elements 0 and 1 are Bob's first move.
			String[] moves = bobPlaysAndTheDayEnds(bob).split("[.]");
			// ask leaves "Bob board moves score" separated by spaces, so element 1 is yesterday's
			// board.
			BubbleModel expected = model(bob.ask("ybo.Bob", "ybo").split(" ")[1]);
			GameActivity activity = registered("Anna");
			waitFor(activity, () -> PersistData.get().getYesterdayGameRecords().size() == 1);
			// A frame is drawn before the private box map is read through reflection.
			frame(activity);
			GameView view = activity.getGameView();
			Field boxes = GameView.class.getDeclaredField("yesterdayPlayerCoordinateMap");
			boxes.setAccessible(true);
			RectF box = ((Map<String, RectF>) boxes.get(view)).get("Bob");
			// Shifts the box centre by half of the horizontal space left beside a board
			// 11*BUBBLE_SIZE-10 wide; for example, with BUBBLE_SIZE 90 in a 1080-wide view,
			// (1080-980)/2 adds 50. The y value is corrected for the view's scroll.
			int x = (int) box.centerX() + (view.getWidth() - (11 * GameView.BUBBLE_SIZE - 10)) / 2;
			touch(view, android.view.MotionEvent.ACTION_DOWN, x, box.centerY() - view.getScrollY());
			touch(view, android.view.MotionEvent.ACTION_UP, x, box.centerY() - view.getScrollY());
			waitFor(activity, () -> GameApplication.getGameState()._review);
			BubbleModel model = GameApplication.getBubbleModel();
			assertEquals(board(expected), board(model));
			assertEquals("Bob", daily().yesterdayGamePlayer);

			Thread.sleep(410);
			// Idles the looper at most twice, 3000 ms and then one playback step, rendering after
			// each, until the first move has been marked; the next step then breaks it.
			for (int step = 0; step < 2 && !model.isGameOver(); step++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step == 0 ? 3000 : daily().playbackSpeed));
				frame(activity);
			}
			assertNotNull("the first move is framed", GameApplication.getGameState()._prevConnectedBubbles);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(daily().playbackSpeed));
			frame(activity);
			// Applying Bob's first move to the expected model gives the board the replay should
			// show after one move.
			expected.getConnectedBubble(Byte.parseByte(moves[0]), Byte.parseByte(moves[1]));
			expected.desctroyTheConnectedBubbles();
			assertEquals("the first move is broken", board(expected), board(model));
		}
	}

	@Test
	public void serverMessageAndRefusedLoginShowTheirDialogs() throws Exception {
		GameActivity activity = registered("Anna");
		// msc_msg is broadcast only to logged-in sessions, so the app's connection receives it and
		// shows it in the "message" dialog.
		server.broadcast("msc_msg The server restarts at noon.");
		waitFor(activity, () -> dialog(activity, "message") != null);
		assertEquals(string(R.string.SERVER_MESSAGE), text(dialog(activity, "message"), R.id.titleText));
		assertEquals("The server restarts at noon.", text(dialog(activity, "message"), R.id.hint1));

		// a new server forgets Anna, and somebody else takes the name
		server.stop();
		// A new server starts with no known passwords, and stopping the old one ends the app's
		// connection.
		server = new GameServerStub(8);
		server.start();
		waitFor(activity, SocketUtil::isDisonnected);
		// Player takes "Anna" with another password first, so the app's reconnect gets invld_pass,
		// shown as SERVER_INVALID_PASS formatted with the name.
		try (Player other = new Player("Anna", "other")) {
			click(activity, activity.findViewById(R.id.connect_toggle_id));
			waitFor(activity, () -> dialog(activity, "error") != null);
			assertEquals(String.format(string(R.string.SERVER_INVALID_PASS), "Anna"), text(dialog(activity, "error"), R.id.hint1));
		}
	}

	@Test
	public void anOldClientIsToldToUpdateAndOkClosesTheGame() throws Exception {
		server.stop();
		// With a minimum version of 9, the test expects the app's login to be refused with
		// NEED_NEW_CLIENT; only OK is enabled, and it finishes the activity.
		server = new GameServerStub(9);
		server.start();
		GameActivity activity = launch();
		click(activity, activity.findViewById(R.id.connect_toggle_id));
		waitFor(activity, () -> dialog(activity, "error") != null);
		assertEquals(string(R.string.NEED_NEW_CLIENT), text(dialog(activity, "error"), R.id.hint1));
		assertFalse(dialog(activity, "error").getView().findViewById(R.id.cancel).isEnabled());
		click(activity, dialog(activity, "error").getView().findViewById(R.id.ok));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theEndOfTheConnectionShowsDisconnectedAndAMissingServerAnError() throws Exception {
		GameActivity activity = registered("Anna");
		assertEquals(R.drawable.btnconnect, toggleImage(activity));
		// Stopping the server closes the app's session, so the toggle turns to btndisconnect. A
		// later connect finds nothing listening on the port and shows ERROR_FAILED_TO_CONNECT.
		server.stop();
		waitFor(activity, () -> toggleImage(activity) == R.drawable.btndisconnect);
		assertTrue(SocketUtil.isDisonnected());

		click(activity, activity.findViewById(R.id.connect_toggle_id));
		waitFor(activity, () -> dialog(activity, "error") != null);
		assertEquals(string(R.string.ERROR_FAILED_TO_CONNECT), text(dialog(activity, "error"), R.id.hint1));
	}
}
