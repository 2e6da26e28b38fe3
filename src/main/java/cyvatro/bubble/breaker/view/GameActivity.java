/*
 * Runs the game screen. It builds the board view and the button bar, loads the locally stored
 * ranking and player settings, and drives the network game by exchanging short text commands with
 * a game server over a socket. Each server exchange runs on a new background thread started by
 * connectToServer or a sibling method. Replies and errors come back as Messages to the Handler
 * built in createHandler, which dispatches them on the UI thread to the handle methods. Game,
 * board and player state are shared through the GameApplication, AppSettings, PersistData and
 * PersistManager singletons, so each handler changes that shared state and then redraws. A second
 * Handler replays a recorded game step by step for review, and a Timer sends keep-alive lines
 * while the activity is started.
 */
package cyvatro.bubble.breaker.view;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import cyvatro.bubble.breaker.R;
import cyvatro.bubble.breaker.base.AppSettings;
import cyvatro.bubble.breaker.base.AyncSleep;
import cyvatro.bubble.breaker.base.Constants;
import cyvatro.bubble.breaker.base.Literals;
import cyvatro.bubble.breaker.comm.BBInputActionHandler;
import cyvatro.bubble.breaker.device.DeviceConfig;
import cyvatro.bubble.breaker.model.DatedGameInfo;
import cyvatro.bubble.breaker.persist.PersistData;
import cyvatro.bubble.breaker.persist.PlayerInfo;
import cyvatro.bubble.breaker.util.Formatter;
import cyvatro.bubble.breaker.util.MessageUtil;
import cyvatro.bubble.breaker.util.CyvaTroMediaPlayer;
import cyvatro.bubble.breaker.util.PersistManager;
import cyvatro.bubble.breaker.util.ProgressDialogUtil;
import cyvatro.bubble.breaker.util.SocketUtil;

public class GameActivity extends Activity implements OnClickListener {
	private static final int KEEP_ALIVE_INTERVAL = 10000;
	/**
	 * Holds the most recently started server thread; each connect, login or download call
	 * overwrites it.
	 */
	private static Thread s_pdThread = null;
	/**
	 * Set true in onStart and false in onStop, so it tells whether the activity is currently
	 * started.
	 */
	private static boolean s_appActive = false;
	/**
	 * Caches the four-field replay records fetched for yesterday's games, keyed by player name. It
	 * is static so it outlives a recreated activity, and it is cleared whenever a new daily game
	 * arrives.
	 */
	private static Map<String, String[]> yesterdayGameMap = new HashMap<String, String[]>();

	/**
	 * Initial vertical scroll of the game view. It is negative so the board is pushed down. It is
	 * set in createView and reused by the up/down button to return to that position.
	 */
	private int _scrollY;
	private GameView _gameView = null;
	private ImageButton _ibHeart = null;
	private ImageButton _ibUndo = null;
	private ImageButton _ibConnectToggle = null;
	private ImageButton _ibMenu = null;
	private ImageButton _ibUpDown = null;
	/**
	 * Set by loadSettings when no stored settings exist, and read once by onStart to open the
	 * first-install configuration dialog.
	 */
	private boolean _firstTime = false;
	/**
	 * Credentials of a registration in progress. They are non-null only between
	 * createNewServerUser and the welcome or invalid-password reply, and they decide whether those
	 * replies complete or retry a registration.
	 */
	private String tmUserName = null;
	private String tmUserPass = null;
	/**
	 * Receives Messages from background threads. It is created on the UI thread in onCreate, so
	 * its handleMessage runs there.
	 */
	private Handler _handler = null;
	/**
	 * Created in onStart and cancelled in onStop, so keep-alives run only while the activity is
	 * started. A cancelled Timer cannot be reused, which is why onStart builds a new one.
	 */
	private Timer _timer;

	public GameView getGameView() {
		return _gameView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialized first because loadRanking and loadSettings below read stored files through
		// PersistManager.
		PersistManager.initialize(this);
		GameApplication.setGameActivity(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// save device config
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// The screen size must be recorded before createView, which reads the width, row gap and
		// text size back from DeviceConfig.
		DeviceConfig.get().saveConfig(size.x, size.y);
		createView();
		justifyUndoImage();

		// load the records before connecting to server
		loadRanking();
		// Loads or creates the active player. On a first install it sets _firstTime, which onStart
		// reads right after onCreate returns.
		loadSettings();
		ProgressDialogUtil.recover();
		// Created last, so server replies can only be dispatched once the view and buttons exist.
		createHandler();
	}

	private void createHandler() {
		_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Each Message carries a Bundle, and the key present selects the branch. A server
				// reply is recognised by METHOD_KEY, whose value is the reply type, while
				// INPUT_KEY holds its text.
				Bundle data = msg.getData();

				// Reply types are matched by exact string; for example, a bundle whose method is
				// "dbs" goes to handleTodayGameBests. An unknown type is silently ignored.
				if (data.containsKey(BBInputActionHandler.METHOD_KEY)) {
					if (data.get(BBInputActionHandler.METHOD_KEY).equals(
							"invld_pass")) {
						handleInvalidPassword(data.get(
								BBInputActionHandler.INPUT_KEY).toString());
					} else if (data.get(BBInputActionHandler.METHOD_KEY)
							.equals("wlc_msg")) {
						handleWelcomeMessage(data.get(
								BBInputActionHandler.INPUT_KEY).toString());
					} else if (data.get(BBInputActionHandler.METHOD_KEY)
							.equals("dgm")) {
						handleDailyGame(data.get(BBInputActionHandler.INPUT_KEY)
								.toString());
					} else if (data.get(BBInputActionHandler.METHOD_KEY)
							.equals("who")) {
						handleWho(data.get(BBInputActionHandler.INPUT_KEY)
								.toString());
					} else if (data.get(BBInputActionHandler.METHOD_KEY)
							.equals("dbs")) {
						handleTodayGameBests(data.get(
								BBInputActionHandler.INPUT_KEY).toString());
					} else if (data.get(BBInputActionHandler.METHOD_KEY)
							.equals("abs")) {
						handleAllTimeBests(data.get(
								BBInputActionHandler.INPUT_KEY).toString());
					} else if (data.get(BBInputActionHandler.METHOD_KEY)
							.equals("scr")) {
						handleScoreConfirmation(data.get(
								BBInputActionHandler.INPUT_KEY).toString());
					} else if (data.get(BBInputActionHandler.METHOD_KEY)
							.equals("blt")) {
						handleDownloadBltConfirmation(data.get(
								BBInputActionHandler.INPUT_KEY).toString());
					} else if (data.get(BBInputActionHandler.METHOD_KEY)
							.equals("bsc")) {
						handleBetterScore(data.get(
								BBInputActionHandler.INPUT_KEY).toString());
					} else if (data.get(BBInputActionHandler.METHOD_KEY)
							.equals("ybs")) {
						handleYesterdayBests(data.get(
								BBInputActionHandler.INPUT_KEY).toString());
					} else if (data.get(BBInputActionHandler.METHOD_KEY)
							.equals("ybo")) {
						handleYesterdayBestOf(data.get(
								BBInputActionHandler.INPUT_KEY).toString());
					} else if (data.get(BBInputActionHandler.METHOD_KEY)
							.equals("sdc")) {
						handleSocketDisconnected();
					} else if (data.get(BBInputActionHandler.METHOD_KEY)
							.equals("msc_msg")) {
						// The progress dialog is dismissed here before the message is shown, so a
						// server message is not left behind it.
						ProgressDialogUtil.dismiss();
						handleMscMessage(data.get(
								BBInputActionHandler.INPUT_KEY).toString());
					}
				} else if (data.containsKey(Constants.ADD_POINTS)) {
					// Score animation steps arrive as a point value and a count. The
					// END_ADD_POINTS branch below passes zeros.
					_gameView.animateAddingScore(
							data.getInt(Constants.ADD_POINTS),
							data.getLong(Constants.ADD_POINTS_COUNT_NUM));

				} else if (data.containsKey(Constants.END_ADD_POINTS)) {
					_gameView.animateAddingScore(0, 0);

				} else if (data.containsKey(Constants.BREAK_BUBBLE)) {
					_gameView.breakBubble();

				} else if (data.containsKey(Constants.NEWLY_INITAILIZED_BUBBLES)) {
					_gameView.newlyInitializedBubbles();

				} else if (data.containsKey(Constants.EXCEPTION_KEY)) {
					// Starts from the generic error text. If deriving the message or showing the
					// dialog throws, the catch shows whatever errorMsg holds at that point as a
					// long toast, and a failing toast is only logged.
					String errorMsg = getResources().getString(R.string.ERROR);
					try {
						errorMsg = deriveExceptionMessage(data.get(
								Constants.EXCEPTION_KEY).toString());
						ProgressDialogUtil.dismiss();
						HintFDlg.newInstance(
								getResources().getString(R.string.ERROR) + " 8",
								errorMsg, HintFDlg.donothingOk).show(
								getFragmentManager(), "error");
					} catch (Exception e) {
						try {
							Toast.makeText(GameActivity.this, errorMsg,
									Toast.LENGTH_LONG).show();
						} catch (Exception e1) {
							Log.d("BubbleBreaker",
									"GameActivity.handleMessage() exceptioned. "
											+ e1.getMessage());
						}
					}
				} else if (data.containsKey(Constants.DISMISS_KEY)) {
					// A failure to dismiss is ignored, since there may be no progress dialog
					// showing.
					try {
						ProgressDialogUtil.dismiss();
					} catch (Exception e) {
					}
				}
			}
		};

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Pending registration credentials are dropped on every start, so a later reply cannot
		// complete an earlier registration.
		tmUserName = null;
		tmUserPass = null;
		s_appActive = true;

		// A first install opens the setup dialog instead of downloading a game.
		if (_firstTime) {
			_firstTime = false;
			DialogFragment configFDlg = ConfigFDlg.newInstance(ConfigFDlg.INIT_INSTALL);
			configFDlg.show(getFragmentManager(), "configFdlg");
		} else {
			// The review flag is read and cleared before deciding, so a replay that was running
			// when the activity stopped is not resumed. A network game then either downloads
			// today's game, when the stored one is from another day, or restarts the daily game if
			// a review was interrupted.
			boolean review = GameApplication.getGameState()._review;
			GameApplication.getGameState()._review = false;
			if (!GameApplication.getGameState()._localGame) {
				if (!GameApplication.getGameState()._datedGameInfo.dateAsString
						.equals(Formatter.formatDate(new Date()))) {
					connectToServer("dgm",
							getResources().getString(
									R.string.DAILY_GAME_DOWNLOAD));
				} else if (review) {
					newDailyGame();
				}
			}
		}

		CyvaTroMediaPlayer.playBackgroundMusic(this);

		_timer = new Timer();
		// The keep-alive runs first after one minute and then every four minutes, on the Timer's
		// own thread.
		_timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				keepAlive();
			}

		}, 1 * 60 * 1000, 4 * 60 * 1000);

	}

	@Override
	protected void onStop() {
		// Cancelled before the activity stops; onStart builds a replacement.
		if (_timer != null)
			_timer.cancel();
		s_appActive = false;
		CyvaTroMediaPlayer.stopPlayBackgroundMusic();
		// A configuration change such as rotation keeps the socket, so the recreated activity
		// stays connected. A real stop drops the connection and shows the disconnected icon.
		if (!isChangingConfigurations()) {
			_ibConnectToggle.setImageResource(R.drawable.btndisconnect);
			SocketUtil.nullifySocket();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Removes any pending review playback step, so the replay runnable does not run after the
		// activity is destroyed.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	@SuppressWarnings("unchecked")
	private void loadRanking() {

		// The ranking is stored as a serialized ArrayList of PlayerInfo. The cast is unchecked,
		// and whatever retrieve returns is handed to PersistData as it is.
		ArrayList<PlayerInfo> records = (ArrayList<PlayerInfo>) PersistManager
				.get().retrieve(Constants.RANKING_FILE);

		PersistData.get().setGameRecords(records);

		// Redraws so the game view shows the loaded records.
		_gameView.invalidate();
	}

	private void loadSettings() {
		PlayerInfo playerInfo = (PlayerInfo) PersistManager.get().retrieve(
				Constants.SETTINGS_FILE);

		// No stored settings means a first install. A random name is generated and used as both
		// player name and password, a matching ranking entry is added, and both files are saved at
		// once so the next launch skips this branch.
		if (playerInfo == null) {
			_firstTime = true;
			String newPlayerName = getInitialPlayer();
			playerInfo = new PlayerInfo(newPlayerName,
					newPlayerName,
					Constants.PLAYER_INIT_SCORE,
					false,
					false,
					new Date(),
					0,
					0,
					true
					);

			// A separate PlayerInfo instance is built for the ranking, so the settings object and
			// the ranking entry are different objects; the two differ only in the fifth argument.
			PersistData.get().addUpdateGameRecord(
					new PlayerInfo(newPlayerName, newPlayerName, Constants.PLAYER_INIT_SCORE, false,
							true, new Date(), 0, 0, true));

			PersistManager.get().save(Constants.SETTINGS_FILE, playerInfo);
			PersistManager.get().save(Constants.RANKING_FILE,
					PersistData.get().retrieveGameRecords());
		}

		AppSettings.get().setActivePlayerInfo(playerInfo);

	}

	private String getInitialPlayer() {
		String[] colornames = { "Blue", "Aqua", "Azure", "Beige", "Bisque",
				"Black", "DarkBlue", "DarkRed", "LightRed", "Brown", "Coral",
				"Crimson", "Gold", "Gray", "Grey", "Green", "HoneyDew",
				"HotPink", "Indigo", "Ivory", "Khaki", "Lavender", "Lime",
				"Linen", "Magenta", "Maroon", "Moccasin", "Navy", "OldLace",
				"Olive", "Orange", "Orchid", "Peru", "Pink", "Plum", "Purple",
				"Red", "LightRed", "DarkRed", "Salmon", "SeaGreen", "SeaShell",
				"Sienna", "Silver", "SkyBlue", "Tan", "Teal", "Thistle",
				"Tomato", "Violet", "Wheat", "White", "Yellow", "Apple",
				"Banana", "Grape", "Cherry", "Cantalop", "Durian", "Pine",
				"Olive", "Lemon", "Parsimon", "Apricot", "Oak", "Mangos",
				"Pear", "Peach", "Date", "Pecan", "Almond", "Raisin" };

		// The two random draws are independent, and Math.random() * 1000 stays below 1000, so num
		// ranges from 0 to 999. With 72 names, draws of 0.5234 and 0.0421 give index 523.4 % 72 =
		// 19 (Ivory) and number 42, so the name is Ivory42.
		int idx = (int) ((Math.random() * 1000) % colornames.length);
		int num = (int) ((Math.random() * 1000) % 1000);
		return colornames[idx] + num;
	}

	private void createView() {
		// Rebuilt from scratch for each new game, so every button and layout rule is recreated.
		// The view reads the shared bubble model and game state.
		_gameView = new GameView(GameActivity.this,
				GameApplication.getBubbleModel(),
				GameApplication.getGameState());

		RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		bgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// A plain black view, added first so it sits behind the game view at the top of the
		// layout.
		View view = new View(GameActivity.this);
		view.setBackgroundColor(Color.BLACK);

		RelativeLayout layout = new RelativeLayout(GameActivity.this);
		layout.addView(view, bgParams);

		RelativeLayout.LayoutParams gvParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		gvParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		gvParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layout.addView(_gameView, gvParams);

		RelativeLayout.LayoutParams ibHeartParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ibHeartParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		ibHeartParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		_ibMenu = new ImageButton(GameActivity.this);
		_ibMenu.setPadding(0, 0, 0, 0);
		// Ids are set on the buttons that other buttons are positioned against; the LEFT_OF and
		// RIGHT_OF rules refer to these ids.
		_ibMenu.setId(R.id.menu_id);
		_ibMenu.setImageResource(R.drawable.menu);
		_ibMenu.setBackgroundColor(Color.TRANSPARENT);
		_ibMenu.setFocusableInTouchMode(true);
		_ibMenu.setFocusable(false);
		_ibMenu.setOnClickListener(this);

		RelativeLayout.LayoutParams ibMenuParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ibMenuParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		ibMenuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.addView(_ibMenu, ibMenuParams);

		RelativeLayout.LayoutParams ibConnectToggleParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		_ibConnectToggle = new ImageButton(GameActivity.this);
		_ibConnectToggle.setPadding(0, 0, 0, 0);
		_ibConnectToggle.setId(R.id.connect_toggle_id);
		// The icon reflects the socket state at build time, since the view is rebuilt on every new
		// game.
		if (isDisonnected()) {
			_ibConnectToggle.setImageResource(R.drawable.btndisconnect);
		} else {
			_ibConnectToggle.setImageResource(R.drawable.btnconnect);
		}
		layout.addView(_ibConnectToggle, ibConnectToggleParams);

		_ibConnectToggle.setBackgroundColor(Color.TRANSPARENT);

		// These rules are added after addView but still apply, because the layout keeps this same
		// params object and reads it when laying out.
		ibConnectToggleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		ibConnectToggleParams.addRule(RelativeLayout.LEFT_OF, _ibMenu.getId());

		_ibConnectToggle.setOnClickListener(this);
		_ibConnectToggle.setFocusableInTouchMode(true);
		_ibConnectToggle.setFocusable(false);

		RelativeLayout.LayoutParams ibUpDownParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ibUpDownParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The bottom row from right to left is menu, connect toggle and up/down; heart sits at the
		// bottom left with undo to its right.
		ibUpDownParams.addRule(RelativeLayout.LEFT_OF, _ibConnectToggle.getId());

		_ibUpDown = new ImageButton(GameActivity.this);
		_ibUpDown.setId(R.id.updown_id);
		_ibUpDown.setPadding(0, 0, 0, 0);
		_ibUpDown.setImageResource(R.drawable.updown);
		_ibUpDown.setBackgroundColor(Color.TRANSPARENT);

		layout.addView(_ibUpDown, ibUpDownParams);

		_ibUpDown.setOnClickListener(this);
		_ibUpDown.setFocusableInTouchMode(true);
		_ibUpDown.setFocusable(false);

		_ibHeart = new ImageButton(GameActivity.this);
		_ibHeart.setId(R.id.heart_id);
		_ibHeart.setPadding(0, 0, 0, 0);
		_ibHeart.setImageResource(R.drawable.heart);
		_ibHeart.setBackgroundColor(Color.TRANSPARENT);

		layout.addView(_ibHeart, ibHeartParams);
		_ibHeart.setFocusableInTouchMode(true);
		_ibHeart.setFocusable(false);
		_ibHeart.setOnClickListener(this);

		RelativeLayout.LayoutParams ibUndoParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ibUndoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		ibUndoParams.addRule(RelativeLayout.RIGHT_OF, _ibHeart.getId());

		// Undo gets no id because no other view is positioned against it.
		_ibUndo = new ImageButton(GameActivity.this);
		_ibUndo.setPadding(0, 0, 0, 0);
		_ibUndo.setImageResource(R.drawable.undo);
		_ibUndo.setBackgroundColor(Color.TRANSPARENT);

		layout.addView(_ibUndo, ibUndoParams);

		_ibUndo.setFocusableInTouchMode(true);
		_ibUndo.setFocusable(false);
		_ibUndo.setOnClickListener(this);

		// Without a restorable snapshot the undo button is hidden. Otherwise a finished,
		// unsubmitted network game flashes it ten times.
		if (!GameApplication.getBubbleModel().isRestorable()) {
			disableUndo();
		} else {
			// only flash in network mode
			if (GameApplication.getBubbleModel().isGameOver()
					&& !GameApplication.getGameState()._localGame
					&& !GameApplication.getGameState()._submittedScore) {
				_ibUndo.clearAnimation();
				flash(_ibUndo, 10);
			}
		}

		setContentView(layout);
		// Negative, so the content moves down by two row gaps plus one text height; for a row gap
		// of 20 and a text size of 30 this is -70.
		_scrollY = 0 - (2 * DeviceConfig.get().getRowApart())
				- DeviceConfig.get().getTextSize();
		// Horizontal offset that centers the board, corrected by (cols - 1)

		int scrollX = -((DeviceConfig.get().getWidth()
				- GameApplication.getBubbleModel().getCols()
				* GameView.BUBBLE_SIZE + GameApplication.getBubbleModel()
				.getCols() - 1) / 2);
		// With a width of 720, 10 columns and a bubble size of 64, the horizontal offset is -((720
		// - 640 + 10 - 1) / 2) = -(89 / 2) = -44 in integer division. Both offsets are applied
		// together, and then empty top rows are scrolled away.
		_gameView.scrollBy(scrollX, _scrollY);
		_gameView.scrollOffTopEmptyRows();
	}

	public void newGameViewState() {
		// reset clears the game state, so the game mode and the downloaded daily game info are
		// saved first and put back. Without this a new game would lose today's board and date.
		boolean localGame = GameApplication.getGameState()._localGame;
		DatedGameInfo datedGameInfo = GameApplication.getGameState()._datedGameInfo;
		GameApplication.getGameState().reset();
		GameApplication.getGameState()._localGame = localGame;
		GameApplication.getGameState()._datedGameInfo = datedGameInfo;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// The order arguments 0, 1, 3, 2, 4 place local game before the download entry. The
		// connect item has order 0, which onPrepareOptionsMenu relies on when it takes item 0.
		menu.add(0, Constants.MENU_CONNECT_DISCONNECT, 0, R.string.MENU_CONNECT).setIcon(R.drawable.discnt);
		menu.add(0, Constants.MENU_DAILY_GAME, 1, R.string.MENU_DAILY_GAME).setIcon(R.drawable.dailygm);
		menu.add(0, Constants.MENU_DOWNLOAD, 3, R.string.MENU_DOWNLOAD).setIcon(R.drawable.download);
		menu.add(0, Constants.MENU_LOCAL_GAME, 2, R.string.MENU_LOCAL_GAME).setIcon(
				R.drawable.bbicon48);
		menu.add(0, Constants.MENU_SETTINGS, 4, R.string.MENU_SETTINGS).setIcon(R.drawable.setting);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rewritten each time the menu opens, so the icon and title match the current socket
		// state.
		MenuItem item = menu.getItem(0);
		if (isDisonnected()) {
			item.setIcon(R.drawable.discnt);
			item.setTitle(R.string.MENU_CONNECT);
		} else {
			item.setIcon(R.drawable.connect);
			item.setTitle(R.string.MENU_DISCONNECT);
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case Constants.MENU_DAILY_GAME:
			dailyGame();
			break;
		case Constants.MENU_LOCAL_GAME:
			newLocalGame();
			break;
		// This menu id opens the About text dialog.
		case Constants.MENU_DOWNLOAD:
			HintFDlg.newInstance(
					getResources().getString(R.string.ABOUT),
					getResources().getString(R.string.ABOUT_TEXT),
					HintFDlg.donothingOk).show(getFragmentManager(),
					"about");
			break;
		case Constants.MENU_SETTINGS:
			showConfigDialog();
			break;
		case Constants.MENU_CONNECT_DISCONNECT: {
			connectOrDisconnect(item);
		}
			break;
		default:
			handled = false;
		}

		return handled;
	}

	public void newLocalGame() {
		// Review is switched off before the view is rebuilt, so flash and enableUndo behave as in
		// a normal game. The server connection is dropped last.
		GameApplication.getGameState()._localGame = true;
		GameApplication.getGameState()._review = false;
		newGameViewState();
		getLocalGame();
		createView();
		justifyUndoImage();
		disconnectFromServer();
	}

	private void newDailyGame() {
		// When a review replay is running, its pending step is cancelled and the new game waits
		// until the AyncSleep task, given 1000L, finishes. Any exception starts the game
		// immediately instead.
		boolean review = GameApplication.getGameState()._review;
		GameApplication.getGameState()._review = false;
		try {
			if (review) {
				if (handler != null && runnable != null) {
					handler.removeCallbacks(runnable);
					(new AyncSleep<Void>() {
						@Override
						public void absPostExecute(Boolean errorCode,
								Activity activity) {
							newDailyGameMain();
						}
					}).execute(this, new Long[] { 1000L });
				} else {
					newDailyGameMain();
				}
			} else { // forward directly
				newDailyGameMain();
			}
		} catch (Exception e1) {
			newDailyGameMain();
		}
	}

	private void newDailyGameMain() {
		// Sets network mode, then loads the board from the stored daily game info before
		// rebuilding the view.
		GameApplication.getGameState()._localGame = false;
		newGameViewState();
		getDailyGame();
		createView();
		justifyUndoImage();
	}

	private void newReviewGame(String[] playerYesterdayGameInfo) {
		GameApplication.getGameState()._localGame = false;
		// Review mode is set before the view is built, so flash and enableUndo skip the undo
		// button. The first playback step runs 3000 ms later.
		GameApplication.getGameState()._review = true;
		newGameViewState();
		getReviewGame(playerYesterdayGameInfo);
		createView();
		justifyUndoImage();
		handler.postDelayed(runnable, 3000);

	}

	private void keepAlive() {
		// Each keep-alive runs on a new thread. A write happens only while connected, and any
		// failure is swallowed, so a dropped connection does not stop the Timer.
		Thread thread = new Thread() {

			public void run() {
				try {
					if (!isDisonnected()) {
						SocketUtil.ps().println("@@@");
					}
				} catch (Throwable t) {
				}
			}

		};

		thread.start();
	}

	/**
	 * Used as the OK action of the invalid-score dialog: pressing OK downloads the daily game
	 * again.
	 */
	private HintFDlg.HintFdlgCallback downloadDailyGameOk = new HintFDlg.HintFdlgCallback() {
		@Override
		public void ok() {
			connectToServer("dgm", getResources()
					.getString(R.string.DAILY_GAME_DOWNLOAD));
		}
	};

	private void getReviewGame(String[] playerYesterdayGameInfo) {
		// moves are dot separated row/column pairs
		String moves = playerYesterdayGameInfo[2];
		String[] mvs = moves.split("[.]");
		List<Point> moveList = new ArrayList<Point>();
		for (int p = 0; p < mvs.length; p += 2) {
			int first = Integer.parseInt(mvs[p]);
			int second = Integer.parseInt(mvs[p + 1]);
			moveList.add(new Point(first, second));
		}

		GameApplication.getBubbleModel().setBoard(playerYesterdayGameInfo[1]);
		// Player, moves and score go into the shared dated game info, which the playback runnable
		// reads.
		GameApplication.getGameState()._datedGameInfo.yesterdayGamePlayer = playerYesterdayGameInfo[0];
		GameApplication.getGameState()._datedGameInfo.yesterdayGameMoves = moveList;
		GameApplication.getGameState()._datedGameInfo.yesterdayGameScore = Integer
				.parseInt(playerYesterdayGameInfo[3]);

		// playback starts with the first selection
		GameApplication.getGameState()._datedGameInfo.playIndex = 0;
		GameApplication.getGameState()._datedGameInfo.selection = true;

	}

	private void getLocalGame() {
		GameApplication.getBubbleModel().generateBoard();
	}

	/**
	 * Loads the downloaded board, then keeps the player's daily score in step with the game's
	 * date.
	 */
	private void getDailyGame() {
		GameApplication.getBubbleModel().setBoard(
				GameApplication.getGameState()._datedGameInfo.bubblesInfo);

		// Setting the best score at the time.
		AppSettings.get().getActivePlayerInfo()
				.setDailyGameMaxScore(
						GameApplication.getGameState()._datedGameInfo.todaysBest);

		// A new daily game date resets the player's daily score.
		if (!AppSettings.get().getActivePlayerInfo().getDailyGameDate()
				.equals(GameApplication.getGameState()._datedGameInfo.dateAsString)) {
			AppSettings
					.get()
					.getActivePlayerInfo()
					.setDailyGameDate(
							GameApplication.getGameState()._datedGameInfo.dateAsString);
			AppSettings.get().getActivePlayerInfo().setDailyGameScore(0);
			AppSettings
					.get()
					.getActivePlayerInfo()
					.setDailyGameMaxScore(
							GameApplication.getGameState()._datedGameInfo.todaysBest);
			PersistManager.get().saveSettingsAndRanking();
		}

		// A player with no daily score who has not been validated by the server triggers a quiet
		// reconnect. The socket is dropped, callback "" asks for the lists, and NO_MESSAGE
		// suppresses the progress dialog.
		if (AppSettings.get().getActivePlayerInfo().getDailyGameScore() == 0
				&& !AppSettings.get().getActivePlayerInfo()
						.isValidServerPlayer()) {
			SocketUtil.nullifySocket();
			connectToServer("", "NO_MESSAGE"); // who and dbs
		}
	}

	private void showConfigDialog() {
		DialogFragment configFDlg = ConfigFDlg.newInstance(ConfigFDlg.NORMAL);
		configFDlg.show(getFragmentManager(), "configFdlg");

	}

	private void selectMusic() {
		DialogFragment selectMusicFDlg = SelectMusicFDlg.newInstance(SelectMusicFDlg.NORMAL);
		selectMusicFDlg.show(getFragmentManager(), "selectMusicFDlg");

	}

	/**
	 * Fades the button from invisible to visible over 250 ms and back, repeating. A repeat count
	 * of 10 gives 11 fades, about 2.75 s. It is skipped during review, so a replayed game never
	 * flashes.
	 */
	private void flash(ImageButton button, int repeatCount) {
		if (!GameApplication.getGameState()._review) {
			Animation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(250); // You can manage the blinking time with this
									// parameter
			anim.setStartOffset(20);
			anim.setRepeatMode(Animation.REVERSE);
			anim.setRepeatCount(repeatCount);
			button.startAnimation(anim);
		}
	}

	/**
	 * Each bar button is identified by reference. The numeric suffixes on the error titles tell
	 * which path produced the error.
	 */
	public void onClick(View v) {
		try {
			if (v == _ibMenu) {

				LayoutInflater layoutInflater = (LayoutInflater) this
						.getSystemService(LAYOUT_INFLATER_SERVICE);
				View popupView = layoutInflater.inflate(
						R.layout.popup_menu, null);
				
				// A dark-to-light vertical gradient used as the popup background.
				int[] colors = { Color.parseColor("#111111"),
						Color.parseColor("#cccccc") };
				GradientDrawable drawable = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM, colors);
				popupView.setBackgroundDrawable(drawable);

				// The true argument makes the popup focusable. It is held in a final local so each
				// item listener can dismiss it after acting.
				final PopupWindow pw = new PopupWindow(popupView,
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						true);

				// Anchored at the bottom right of the game view, raised by the menu button's
				// height and shifted by a fifteenth of its width.
				pw.showAtLocation(_gameView, Gravity.BOTTOM | Gravity.RIGHT,
						_ibMenu.getWidth() / 15, _ibMenu.getHeight());

				View dailyGame = popupView.findViewById(R.id.dailyGame);

				dailyGame.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						dailyGame();
						pw.dismiss();

					}
				});
				
				View localGame = popupView.findViewById(R.id.localGame);

				localGame.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						newLocalGame();
						pw.dismiss();
					}
				});
				
				View helpInfo = popupView.findViewById(R.id.helpInfo);

				helpInfo.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						HelpAndInfo.newInstance(
								getResources().getString(R.string.MENU_DOWNLOAD),
								getResources().getString(R.string.ABOUT_TEXT)
								).show(getFragmentManager(),
								"about");
						
						pw.dismiss();

					}
				});
				
				View settings = popupView.findViewById(R.id.settings);

				settings.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						showConfigDialog();
						pw.dismiss();

					}
				});	
				
				View selectMusic = popupView.findViewById(R.id.selectMusic);

				selectMusic.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						selectMusic();
						pw.dismiss();

					}
				});

			} else if (v == _ibConnectToggle) {
				// When disconnected, callback "" logs in and requests the lists; when connected,
				// the quit command is sent.
				if (isDisonnected()) {
					connectToServer("", null); // who and dbs
				} else {
					disconnectFromServer();
				}
			} else if (v == _ibHeart) {
				// Steps the player's UI preference, persists it and redraws.
				AppSettings.get().getActivePlayerInfo().nextUiPrefId();
				PersistManager.get().saveSettingsAndRanking();
				GameApplication.getGameActivity().getGameView()
						.invalidateRefreshOnly();
			} else if (v == _ibUpDown) {
				// A press while the view is still marked as newly centred, once the game is over,
				// starts the next game of the same kind. Any other press re-centres the board and
				// sets that mark.
				if (_gameView.isNewlyCentered()
						&& GameApplication.getBubbleModel().isGameOver()) {
					if (GameApplication.getGameState()._localGame) {
						newLocalGame();
					} else {
						dailyGame();
					}
				} else {
					// Scrolls by the difference to the stored start, landing on _scrollY: from a
					// scrollY of 300 with _scrollY at -70, it scrolls by -370.
					_gameView.scrollBy(0, -_gameView.getScrollY() + _scrollY);
					_gameView.scrollOffTopEmptyRows();
					_gameView.setNewlyCentered(true);
				}

			} else if (v == _ibUndo) {

				// once the game is over the button submits the daily score
				try {
					// Once the game is over the button no longer undoes: a local game does
					// nothing, and a network game submits its score and returns. The error paths
					// tagged 2 and 3 do not return, so the restore below is still attempted.
					if (GameApplication.getBubbleModel().isGameOver()) {
						if (GameApplication.getGameState()._localGame) {
							return;
						}
						try {
							submitDailyGameScore();
							return;
						} catch (Exception e) {
							try {
								String errorMsg = Literals.ERROR_NETWORK;
								errorMsg = deriveExceptionMessage(errorMsg);
								HintFDlg.newInstance(
										getResources().getString(R.string.ERROR)
												+ " 1", errorMsg,
										HintFDlg.donothingOk).show(
										getFragmentManager(),
										"error");
								return;
							} catch (Exception e1) {
								String errorMsg = Literals.ERROR_NETWORK;
								errorMsg = deriveExceptionMessage(errorMsg);
								HintFDlg.newInstance(
										getResources().getString(
												R.string.ERROR)
												+ " 2", errorMsg,
										HintFDlg.donothingOk).show(
										getFragmentManager(),
										"error");
							}
						}
					}
				} catch (Exception e) {
					String errorMsg = Literals.ERROR_NETWORK;
					errorMsg = deriveExceptionMessage(errorMsg);
					HintFDlg.newInstance(
							getResources().getString(R.string.ERROR) + " 3",
							errorMsg, HintFDlg.donothingOk).show(
							getFragmentManager(),
							"error");
				}

				// Restores the last saved move; false means no snapshot exists yet.
				if (!_gameView.restore()) {
					String errorMsg = Literals.NOT_YET_BACKUP;
					HintFDlg.newInstance(
							getResources().getString(R.string.ERROR) + " 4",
							errorMsg, HintFDlg.donothingOk).show(
							getFragmentManager(),
							"error");
				} else {

					_gameView.invalidateRefreshOnly();
				}
			}
		} catch (Exception e) {
			String errorMsg = Literals.ERROR_NETWORK;
			errorMsg = deriveExceptionMessage(errorMsg);
			HintFDlg.newInstance(
					getResources().getString(R.string.ERROR) + " 5", errorMsg,
					HintFDlg.donothingOk).show(getFragmentManager(),
					"error");

		}
	}

	/**
	 * Replaces a connection failure, recognised by the socket error text or the server host name,
	 * with the localized failed-to-connect message. Any other text, including null, is returned
	 * unchanged.
	 */
	private String deriveExceptionMessage(String e) {
		String errorMsg = e;
		if (e != null && (e.contains("failed to connect to") || e.contains(Constants.SERVER_HOST))) {
			errorMsg = getResources().getString(R.string.ERROR_FAILED_TO_CONNECT);
		}
		return errorMsg;
	}

	private void submitDailyGameScore() {
		// A replayed game is never submitted, and the review flag is cleared either way.
		if (!GameApplication.getGameState()._review) {
			connectToServer("scr", null);
		}
		GameApplication.getGameState()._review = false;
	}

	/**
	 * Sets the undo button's role after each rebuild. For a finished network game it compares the
	 * game score with the stored daily score. With a stored 1200 and a game of 1500, the button
	 * becomes a flashing submit button and the score is submitted automatically once, guarded by
	 * _autoSubmittingInProgress. With a game of 1100, a lower-score toast is shown once and the
	 * button is hidden.
	 */
	public void justifyUndoImage() {
		if (GameApplication.getBubbleModel().isGameOver()) {
			// A finished replay is marked as submitted, so it is neither flashed nor sent.
			if (GameApplication.getGameState()._review) {
				GameApplication.getGameState()._review = false;
				GameApplication.getGameState()._submittedScore = true;
			} else if (!GameApplication.getGameState()._localGame
					&& (AppSettings.get().getActivePlayerInfo()
							.getDailyGameScore() < GameApplication
							.getBubbleModel().getGameScore())) {
				_ibUndo.clearAnimation();
				flash(_ibUndo, 10);
				_ibUndo.setImageResource(R.drawable.submit);
				// If the score was already submitted, the button is hidden again right after the
				// image swap.
				if (GameApplication.getGameState()._submittedScore) {
					disableUndo();
				} else if (!GameApplication.getGameState()._autoSubmittingInProgress) {
					GameApplication.getGameState()._autoSubmittingInProgress = true;
					submitDailyGameScore();
				}
			} else if (!GameApplication.getGameState()._localGame
					&& !GameApplication.getGameState()._submittedScore) {
				Toast.makeText(this,
						getResources().getString(R.string.LOWER_SCORE),
						Toast.LENGTH_SHORT).show();
				GameApplication.getGameState()._submittedScore = true;
				disableUndo();
			} else {
				disableUndo();
			}
		} else {
			// An ongoing game always shows the undo image, replacing a submit image left from the
			// previous game.
			_ibUndo.setImageResource(R.drawable.undo);
		}
	}

	public void enableUndo() {
		// The undo button stays hidden during a replay.
		if (!GameApplication.getGameState()._review) {
			_ibUndo.setVisibility(ImageButton.VISIBLE);
		}
	}

	public void disableUndo() {
		// Clearing the animation stops a flash started by flash before the button is hidden.
		_ibUndo.clearAnimation();
		_ibUndo.setVisibility(ImageButton.INVISIBLE);
	}

	public boolean isDisonnected() {
		return SocketUtil.isDisonnected();
	}

	/**
	 * Only the icon changes here. connectToServer logs in again on the next request.
	 */
	private void handleSocketDisconnected() {
		_ibConnectToggle.setImageResource(R.drawable.btndisconnect);

	}

	/**
	 * Drops the connection first. During a registration the setup dialog reopens in RECREATE_USER
	 * mode. Otherwise an error naming the active player is shown, or, if that dialog cannot be
	 * shown, a toast appears and the activity finishes.
	 */
	public void handleInvalidPassword(String data) {
		disconnectFromServer();
		ProgressDialogUtil.dismiss();

		if (tmUserName != null) {
			createNewServerUserFailureHandler(tmUserName, tmUserPass);
		} else {
			String errorMsg = String.format(
					getResources().getString(R.string.SERVER_INVALID_PASS),
					AppSettings.get().getActivePlayerInfo().getPlayerName());
			try {
				HintFDlg.newInstance(
						getResources().getString(R.string.ERROR), errorMsg,
						HintFDlg.donothingOk).show(getFragmentManager(),
						"error");
			} catch (Exception e) {
				try {
					toastMessage(getResources().getString(
							R.string.APP_STATUS_CORRUPTED));
					finish();
				} catch (Exception e1) {
					Log.d("BubbleBreaker",
							"GameActivity.handleInvalidPassword. "
									+ e1.getMessage());
				}
			}
		}
	}

	/**
	 * Marks the player as a valid server player, shows the connected icon and completes a pending
	 * registration.
	 */
	public void handleWelcomeMessage(String data) {
		ProgressDialogUtil.dismiss();

		AppSettings.get().getActivePlayerInfo().setValidServerPlayer(true);
		_ibConnectToggle.setImageResource(R.drawable.btnconnect);

		if (tmUserName != null) {
			createNewServerUserSuccessHandler(tmUserName, tmUserPass);
		}
	}

	public void handleMscMessage(String data) {
		ProgressDialogUtil.dismiss();
		// A null text becomes empty, so the comparison below cannot throw.
		data = (data == null ? "" : data);
		String displayInfo = data;
		// The new-client reply uses downloadNewClientOk, whose OK drops the socket and closes the
		// activity. Any other text is shown as a server message, and a toast replaces either
		// dialog if it cannot be shown.
		if (data.equals(Constants.NEED_NEW_CLIENT)) {
			displayInfo = getResources().getString(R.string.NEED_NEW_CLIENT);
			try {
				HintFDlg.newInstance(
						getResources().getString(R.string.ERROR), displayInfo,
						downloadNewClientOk, true).show(getFragmentManager(),
						"error");
			} catch (Exception e) {
				try {
					toastMessage(displayInfo);
				} catch (Exception e1) {
					Log.d("BubbleBreaker",
							"GameActivity.handleMscMessage(needNewClient) exceptioned. "
									+ e1.getMessage());
				}
			}
		} else {
			try {
				HintFDlg.newInstance(getResources().getString(R.string.SERVER_MESSAGE),
						displayInfo, HintFDlg.donothingOk, true).show(
						getFragmentManager(),
						"message");
			} catch (Exception e) {
				try {
					toastMessage(displayInfo);
				} catch (Exception e2) {
					Log.d("BubbleBreaker",
							"GameActivity.handleMscMessage(needNewClient) exceptioned. "
									+ e2.getMessage());
				}
			}
		}
	}

	private void toastMessage(String displayInfo) {
		// A centred long toast, used when a dialog cannot be shown.
		Toast t = Toast.makeText(GameActivity.this, displayInfo,
				Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}

	public void handleDailyGame(String data) {
		ProgressDialogUtil.dismiss();

		// A new daily game makes the cached replays of yesterday's games stale.
		yesterdayGameMap.clear();
		String[] values = data.split("[.]");

		// A reply with any other field count is ignored apart from the dialog dismissal, and
		// non-integer numeric fields throw from parseInt. With third and fourth fields of 1500 and
		// 900, today's best becomes 1500 and the player's daily score becomes 900.
		if (values != null && values.length == 4) { // date.bubbles.todaysBest.dailyGameScore
			// 1. Setting the date of the daily game.
			GameApplication.getGameState()._datedGameInfo.dateAsString = values[0];

			// 2. Setting the bubble info of the daily game.
			GameApplication.getGameState()._datedGameInfo.bubblesInfo = values[1];

			// 3. Setting the todays best score for display.
			GameApplication.getGameState()._datedGameInfo.todaysBest = Integer
					.parseInt(values[2]);

			// 4. Setting the player's daily game score.
			AppSettings.get().getActivePlayerInfo()
					.setDailyGameScore(Integer.parseInt(values[3]));

			// 5. A new daily game date is stored with the server's score for that date.
			if (!AppSettings.get().getActivePlayerInfo().getDailyGameDate()
					.equals(values[0])) {
				AppSettings.get().getActivePlayerInfo().setDailyGameDate(values[0]);
				AppSettings.get().getActivePlayerInfo().setDailyGameScore(Integer.parseInt(values[3]));
			}
			AppSettings.get().getActivePlayerInfo()
					.setDailyGameMaxScore(Integer.parseInt(values[2]));
			// Persisted before the game starts, so the new date and scores survive a restart.
			PersistManager.get().saveSettingsAndRanking();

			// Starts the daily game, cancelling a running review first.
			newDailyGame();
		}
	}

	/**
	 * Passes the dot-separated entries of today's best list to PersistData and redraws; null is
	 * ignored. The next two handlers follow the same pattern for yesterday's and all-time lists.
	 */
	public void handleTodayGameBests(String data) {
		if (data != null) {
			String[] users = data.split("[.]");
			if (users != null && users.length > 0) {
				PersistData.get().loadDailyGameRecords(users);
				_gameView.invalidateRefreshOnly();
			}
		}
	}

	public void handleYesterdayBests(String data) {
		if (data != null) {
			String[] users = data.split("[.]");
			if (users != null && users.length > 0) {
				PersistData.get().loadYesterdayGameRecords(users);
				_gameView.invalidateRefreshOnly();
			}
		}
	}

	/**
	 * Expects player, board, moves and score separated by spaces. The record is cached by player
	 * name, so replaying that player again needs no server call, and then the replay starts; any
	 * other field count is ignored.
	 */
	public void handleYesterdayBestOf(String data) {
		ProgressDialogUtil.dismiss();
		if (data != null) {
			String[] playerYesterdayGameInfo = data.split("[ ]");
			if (playerYesterdayGameInfo.length == 4) {
				yesterdayGameMap.put(playerYesterdayGameInfo[0],
						playerYesterdayGameInfo);
				newReviewGame(playerYesterdayGameInfo);
			}
		}
	}

	public void handleAllTimeBests(String data) {
		if (data != null) {
			String[] users = data.split("[.]");
			if (users != null && users.length > 0) {
				PersistData.get().loadAbsRecords(users);
				_gameView.invalidateRefreshOnly();
			}
		}
	}

	public void handleBetterScore(String data) {
		if (data != null) {
			// Expects five space-separated fields: a player name followed by four integers. The
			// first integer is also that player's score in the online list.
			String[] gameInfo = data.split("[ ]");
			if (gameInfo != null && gameInfo.length == 5) {
				// 1. update the daily game records
				PersistData.get().updateDailyGameRecords(gameInfo[0],
						Integer.parseInt(gameInfo[1]),
						Integer.parseInt(gameInfo[2]),
						Integer.parseInt(gameInfo[3]),
						Integer.parseInt(gameInfo[4]));

				// 2. update the online player list
				PersistData.get().updateOnlinePlayerList(gameInfo[0],
						Integer.parseInt(gameInfo[1]));

				// 3. redraw
				_gameView.invalidateRefreshOnly();
			}
		}
	}

	public void handleWho(String data) {
		if (data != null) {
			// Any non-null list shows the connected icon, even an empty one.
			_ibConnectToggle.setImageResource(R.drawable.btnconnect);
			String[] users = data.split("[.]");
			if (users != null && users.length > 0) {
				PersistData.get().loadOnlinePlayers(users);
				_gameView.invalidateRefreshOnly();
			}
		}
	}

	public void handleScoreConfirmation(String data) {
		ProgressDialogUtil.dismiss();
		// An empty reply shows the invalid-score message, and the dialog's OK downloads the daily
		// game again through downloadDailyGameOk.
		if (data.equals("")) {
			HintFDlg.newInstance(
					getResources().getString(R.string.ERROR),
					getResources().getString(R.string.INVALID_SCORE_DATA),
					downloadDailyGameOk).show(getFragmentManager(),
					"error");
		} else {

			String[] values = data.split("[.]");
			// Expects "score.max". The stored score is replaced when the stored date is not today,
			// or when it is today and the new score is higher. With 1200 stored today, a reply of
			// 1500.1800 stores 1500 and max 1800, while 1000.1800 keeps 1200. The date is set to
			// today either way.
			if (values != null && values.length == 2) {
				String todayAsString = Formatter.formatDate(new Date());
				int currentDailyScore = AppSettings.get()
						.getActivePlayerInfo().getDailyGameScore();
				int newDailyScore = Integer.parseInt(values[0]);
				
				if (!todayAsString.equals(AppSettings.get()
						.getActivePlayerInfo().getDailyGameDate())
						|| (todayAsString.equals(AppSettings.get()
								.getActivePlayerInfo().getDailyGameDate()) && currentDailyScore < newDailyScore)) {
					AppSettings.get().getActivePlayerInfo()
							.setDailyGameScore(newDailyScore);
					AppSettings.get().getActivePlayerInfo().setDailyGameMaxScore(Integer.parseInt(values[1]));
				}
				AppSettings.get().getActivePlayerInfo()
						.setDailyGameDate(todayAsString);

				PersistManager.get().saveSettingsAndRanking();

				// Submission is final for this game: undo is hidden, and _submittedScore stops
				// justifyUndoImage from submitting again.
				disableUndo();
				GameApplication.getGameState()._submittedScore = true;
				// Today's best shown on the board is raised locally, without waiting for a new
				// list.
				if (GameApplication.getGameState()._datedGameInfo.todaysBest < newDailyScore) {
					GameApplication.getGameState()._datedGameInfo.todaysBest = newDailyScore;
				}
				PersistData.get().updatePlayerScoreInOnlineMemberList(newDailyScore);

				_gameView.invalidateRefreshOnly();
				Toast.makeText(this,
						getResources().getString(R.string.SUBMITTED_SCORE),
						Toast.LENGTH_SHORT).show();

			}
		}

	}

	/**
	 * Shows the APP_VERSION text under the error title, whatever the reply contains.
	 */
	public void handleDownloadBltConfirmation(String data) {
		ProgressDialogUtil.dismiss();
		HintFDlg.newInstance(getResources().getString(R.string.ERROR),
				Literals.APP_VERSION, HintFDlg.donothingOk).show(
				getFragmentManager(),
				"error");
	}

	/**
	 * Background threads post their results through this handler.
	 */
	public Handler getHandler() {
		return _handler;
	}

	// User registration
	public void createNewServerUser(String userName, String lpPass) {
		// Stored for the login thread and for the reply handlers that finish or retry the
		// registration.
		tmUserName = userName;
		tmUserPass = lpPass;
		validateNewPlayerNameOnServer();
	}

	private void createNewServerUserFailureHandler(String userName,
			String lpPass) {
		// Clears the pending credentials before reopening setup, so the next reply is not treated
		// as part of this attempt.
		tmUserName = null;
		tmUserPass = null;

		DialogFragment configFDlg = ConfigFDlg.newInstance(ConfigFDlg.RECREATE_USER);
		configFDlg.show(getFragmentManager(), "configFdlg");

	}

	private void createNewServerUserSuccessHandler(String userName, String lpPass) {
		tmUserName = null;
		tmUserPass = null;

		// Two equal PlayerInfo objects are built, so the active settings and the ranking entry can
		// change independently; both are marked as valid server players.
		PlayerInfo updatedAppSettingsPlayerInfo = new PlayerInfo(userName,
				lpPass,
				Constants.PLAYER_INIT_SCORE,
				false,
				false,
				new Date(),
				0,
				0,
				true
				);
		updatedAppSettingsPlayerInfo.setValidServerPlayer(true);

		PlayerInfo updatedRankingPlayerInfo = new PlayerInfo(userName,
				lpPass,
				Constants.PLAYER_INIT_SCORE,
				false,
				false,
				new Date(),
				0,
				0,
				true
				);

		updatedRankingPlayerInfo.setValidServerPlayer(true);
		PersistData.get().addUpdateGameRecord(updatedRankingPlayerInfo);
		AppSettings.get().setActivePlayerInfo(updatedAppSettingsPlayerInfo);

		// Only the active player is kept in the records.
		PersistData.get().deleteOthers(userName);

		// Both files are written before the daily game download, so the new account is stored even
		// if the download fails.
		PersistManager.get().save(Constants.SETTINGS_FILE,
				AppSettings.get().getActivePlayerInfo());
		PersistManager.get().save(Constants.RANKING_FILE,
				PersistData.get().retrieveGameRecords());

		// Registration ends by downloading today's game over the connection that was just
		// validated.
		connectToServer("dgm", getResources()
				.getString(R.string.DAILY_GAME_DOWNLOAD));
	}

	private HintFDlg.HintFdlgCallback downloadNewClientOk = new HintFDlg.HintFdlgCallback() {
		@Override
		public void ok() {
			// Drops the connection and closes the activity.
			SocketUtil.nullifySocket();
			finish();
		}
	};

	public void dailyGame() {
		// A daily game is downloaded only when the stored one is from another day; otherwise
		// today's stored board is restarted locally.
		if (!GameApplication.getGameState()._datedGameInfo.dateAsString
				.equals(Formatter.formatDate(new Date()))) {
			connectToServer("dgm", getResources()
					.getString(R.string.DAILY_GAME_DOWNLOAD));
		} else {
			newDailyGame();
		}
	}

	private void downloadBlt() {
		// Requires an open connection; unlike connectToServer, it does not log in first. A write
		// failure is posted to the handler as an exception message.
		if (isDisonnected()) {
			HintFDlg.newInstance(getResources().getString(R.string.ERROR),
					Literals.DOWNLOAD_BLT_WHILE_DISCONNECTED,
					HintFDlg.donothingOk).show(getFragmentManager(), "error");
		} else {
			ProgressDialogUtil.show(Literals.REQUEST_BLT);
			s_pdThread = new Thread() {
				public void run() {
					try {
						SocketUtil.ps().println("blt");
					} catch (Exception e) {
						_handler.sendMessage(MessageUtil
								.createExceptionMessage(e.getMessage()));
					}

				}

			};
			s_pdThread.start();
		}
	}

	private void connectOrDisconnect(MenuItem item) {
		// Same action as the connect toggle button. A failure to start the request shows the error
		// tagged 6.
		if (isDisonnected()) {
			try {
				connectToServer("", null); // who and dbs
			} catch (Exception e) {
				String errorMsg = Literals.ERROR_NETWORK;
				errorMsg = deriveExceptionMessage(errorMsg);
				HintFDlg.newInstance(getResources().getString(R.string.ERROR)+ " 6",
						errorMsg, HintFDlg.donothingOk).show(
						getFragmentManager(),
						"error");
			}
		} else {
			disconnectFromServer();
		}

	}

	private void validateNewPlayerNameOnServer() {
		// Always drops the current socket and logs in with the pending registration credentials
		// rather than the active player's. The welcome or invalid-password reply then finishes or
		// retries the registration.
		ProgressDialogUtil.show(getResources().getString(
				R.string.CONNECTING_TO_SERVER));
		Date now = new Date();
		s_pdThread = new Thread(String.valueOf(now.getTime())) {
			public void run() {
				try {
					SocketUtil.nullifySocket();
					SocketUtil.connectToServer();
					SocketUtil.ps()
							.println(
									tmUserName
											+ "."
											+ tmUserPass
											+ ".8");
				} catch (Throwable t) {
					_handler.sendMessage(MessageUtil
							.createExceptionMessage(t.getMessage()));
				}
			}

		};

		s_pdThread.start();
	}

	/**
	 * Passes no player name; only the ybo command uses one.
	 */
	public void connectToServer(String callback, String pdMessage) {
		connectToServer(callback, pdMessage, null);
	}

	public void connectToServer(String callback, String pdMessage,
			String playerName) {
		// NO_MESSAGE suppresses the progress dialog, and a null message shows the default
		// connecting text.
		if (!"NO_MESSAGE".equals(pdMessage)) {
			ProgressDialogUtil.show((pdMessage == null ? getResources()
					.getString(R.string.CONNECTING_TO_SERVER) : pdMessage));
		}
		Date now = new Date();
		// the thread name carries the command
		s_pdThread = new Thread(callback + now.getTime()) {

			// Logs in first when disconnected, using the active player's name and password, then
			// sends the requested command. The command is recovered from the thread name, which is
			// the callback plus the current milliseconds: callback "scr" at 12345 gives "scr12345"
			// and takes the scr branch, while callback "" gives digits only, so no prefix branch
			// matches.
			public void run() {
				try {
					if (isDisonnected()) {
						SocketUtil.connectToServer();
						SocketUtil.ps().println(
								AppSettings.get().getActivePlayerInfo().getPlayerName()
										+ "."
										+ AppSettings.get().getActivePlayerInfo().getPlayerPass() + ".8");

					}

					// An empty callback requests the list updates. The yesterday and all-time
					// lists are requested only when the stored daily game is not from today, and
					// in a local game the daily game is requested as well; a dgm reply to that
					// request goes to handleDailyGame, which starts the daily game.
					if (callback.equals("")) {
						SocketUtil.ps().println("dbs");
						SocketUtil.ps().println("who");
						if (!GameApplication.getGameState()._datedGameInfo.dateAsString
								.equals(Formatter.formatDate(new Date()))) {
							SocketUtil.ps().println("ybs");
							SocketUtil.ps().println("abs");
						}
						
						if ( GameApplication.getGameState()._localGame) {
							SocketUtil.ps().println("dgm");
						}
					} 

					if (getName().startsWith("dgm")) {
						SocketUtil.ps().println("dbs");
						SocketUtil.ps().println("who");
						if (!GameApplication.getGameState()._datedGameInfo.dateAsString
								.equals(Formatter.formatDate(new Date()))) {
							SocketUtil.ps().println("ybs");
							SocketUtil.ps().println("abs");
						}

						SocketUtil.ps().println("dgm");
					} else if (getName().startsWith("scr")) {
						// Sends the move sequence of the finished game, then asks for today's best
						// list so the board can show the new ranking.
						SocketUtil.ps().println(
								"scr"
										+ "."
										+ GameApplication.getBubbleModel()
												.getSelectionSequence());

						SocketUtil.ps().println("dbs");

					} else if (getName().startsWith("ybo")) {
						SocketUtil.ps().println(
								"ybo" + "." + playerName);
					} else if (getName().startsWith("abs")) {
						SocketUtil.ps().println("abs");
					} else if (getName().startsWith("qui")) {
						// The socket is dropped right after the quit line, and the dismiss message
						// closes any progress dialog on the UI thread.
						SocketUtil.ps().println("qui");
						SocketUtil.nullifySocket();
						_handler.sendMessage(MessageUtil.createDismissMessage());
					} else if (getName().startsWith(
							"blt")) {
						SocketUtil.ps().println("blt");
					}

				} catch (Throwable t) {
					// Any failure, including a failed connect, reaches the UI thread as an
					// exception message, where deriveExceptionMessage turns connection errors into
					// the failed-to-connect text.
					_handler.sendMessage(MessageUtil
							.createExceptionMessage(t.getMessage()));
				}

			}

		};

		s_pdThread.start();
	}

	/**
	 * Separate from _handler: it only schedules the review playback runnable and carries no
	 * messages.
	 */
	private Handler handler = new Handler();

	// Replays the reviewed game, alternating selection and break steps.
	private Runnable runnable = new Runnable() {
		public void run() {

			// Each tick does one half-step. A selection tick selects the move at playIndex, and
			// the next tick breaks it and advances the index. For moves (3,4),(0,1) the ticks are
			// select (3,4), break, select (0,1), break. Ticking stops once review is off or the
			// game is over.
			if (GameApplication.getGameState()._review
					&& !GameApplication.getBubbleModel().isGameOver()) {
				if (GameApplication.getGameState()._datedGameInfo.selection) {
					// Past the last recorded move, a selection tick selects nothing, but the flag
					// still flips.
					if (GameApplication.getGameState()._datedGameInfo.playIndex < GameApplication
							.getGameState()._datedGameInfo.yesterdayGameMoves
							.size()) {
						Point p = GameApplication.getGameState()._datedGameInfo.yesterdayGameMoves
								.get(GameApplication.getGameState()._datedGameInfo.playIndex);
						_gameView.selectBubbles((byte) p.x, (byte) p.y);
					}
				} else {
					_gameView.breakBubble();
					GameApplication.getGameState()._datedGameInfo.playIndex++;
				}
				GameApplication.getGameState()._datedGameInfo.selection = !GameApplication
						.getGameState()._datedGameInfo.selection;

				if (!GameApplication.getBubbleModel().isGameOver()) {
					// Reschedules itself at the stored playback speed until the board reports game
					// over.
					handler.postDelayed(this,
							GameApplication.getGameState()._datedGameInfo.playbackSpeed);
				}
			}
		}
	};

	public void loadingYesterdayGameBestPlayBy(String playerName) {

		// Uses the cached replay when present. Otherwise it asks the server, and a ybo reply goes
		// to handleYesterdayBestOf, which caches it and starts the replay.
		String[] playerYesterdayGameInfo = yesterdayGameMap.get(playerName);

		if (playerYesterdayGameInfo == null) {
			connectToServer("ybo", null, playerName);
		} else {
			newReviewGame(playerYesterdayGameInfo);
		}

	}

	public void disconnectFromServer() {
		// Sends the quit command without a progress dialog and switches the icon immediately,
		// without waiting for the socket to close.
		if (!isDisonnected()) {
			connectToServer("qui", "NO_MESSAGE");
			_ibConnectToggle.setImageResource(R.drawable.btndisconnect);
		}
	}

	/**
	 * Two-button dialog listener: the negative button shows the APP_VERSION text, and the positive
	 * one requests the download through connectToServer with callback "blt".
	 */
	private DialogInterface.OnClickListener _downloadBltGameHandler = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			switch (whichButton) {
			case DialogInterface.BUTTON_NEGATIVE:
				HintFDlg.newInstance(
						getResources().getString(R.string.ERROR) + " 11",
						Literals.APP_VERSION, HintFDlg.donothingOk)
						.show(getFragmentManager(),
								"error");
				break;

			case DialogInterface.BUTTON_POSITIVE:
				connectToServer("blt", null);
				break;

			}
		}
	};

}
