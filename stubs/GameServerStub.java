/*
 * A stand-in for the game server, not the real one: a plain server on 127.0.0.1 that speaks the
 * game's line protocol so that the online jobs can run on this machine. It keeps nothing on disk.
 *
 * Start: mvn -q compile && java -cp target/classes stubs/GameServerStub.java [minimum client version]
 * Console: "nextday" turns today's results into yesterday's and makes a new board;
 *          "msg <text>" sends a server message to every player.
 */
package cyvatro.bubble.breaker.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import cyvatro.bubble.breaker.base.Constants;
import cyvatro.bubble.breaker.model.BubbleModel;

public class GameServerStub {
	private static final int ROWS = 13;
	private static final int COLS = 11;
	private static final int COLORS = 5;

	/** A player's best game of one day. */
	private static class Result {
		final String name;
		final int score;
		final String moves;

		Result(String name, int score, String moves) {
			this.name = name;
			this.score = score;
			this.moves = moves;
		}
	}

	private final int _minVersion;
	private ServerSocket _serverSocket = null;
	private Thread _acceptor = null;
	private final List<Session> _sessions = new ArrayList<Session>();
	private final Map<String, String> _passwords = new HashMap<String, String>();
	private final Map<String, int[]> _stars = new HashMap<String, int[]>();
	private final Map<String, Integer> _allTimeBests = new HashMap<String, Integer>();
	private final Map<String, Result> _today = new HashMap<String, Result>();
	private List<Result> _yesterday = new ArrayList<Result>();
	private String _yesterdayBoard = "";
	private String _date = today();
	private String _board = newBoard();

	public GameServerStub(int minVersion) {
		_minVersion = minVersion;
	}

	public static void main(String[] args) throws IOException {
		GameServerStub server = new GameServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		server.start();
		System.out.println("Game server stand-in on 127.0.0.1:" + Constants.SERVER_PORT + " (nextday, msg <text>)");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null) {
			if (line.trim().equals("nextday")) {
				server.nextDay();
				System.out.println("new day");
			} else if (line.startsWith("msg ")) {
				server.broadcast("msc_msg " + line.substring(4));
			}
		}
	}

	public void start() throws IOException {
		_serverSocket = new ServerSocket();
		_serverSocket.setReuseAddress(true);
		_serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Constants.SERVER_PORT));
		_acceptor = new Thread(() -> {
			try {
				while (true) {
					new Session(_serverSocket.accept()).start();
				}
			} catch (IOException e) {
				// the server socket was closed
			}
		});
		_acceptor.setDaemon(true);
		_acceptor.start();
	}

	public void stop() throws IOException, InterruptedException {
		_serverSocket.close();
		// the port is free only once the blocked accept has returned
		_acceptor.join();
		for (Session session : sessions()) {
			session.close();
		}
	}

	/** Today's results become yesterday's, the first three get a star each, and a new board is made. */
	public synchronized void nextDay() {
		_yesterday = sorted(new ArrayList<Result>(_today.values()));
		for (int i = 0; i < Math.min(3, _yesterday.size()); i++) {
			stars(_yesterday.get(i).name)[i]++;
		}
		_yesterdayBoard = _board;
		_today.clear();
		_board = newBoard();
		_date = today();
	}

	/** Sends a line to every player. */
	public void broadcast(String line) {
		sendToAll(line, null);
	}

	private void sendToAll(String line, Session except) {
		for (Session session : sessions()) {
			if (session != except && session._name != null) {
				session.send(line);
			}
		}
	}

	private synchronized List<Session> sessions() {
		return new ArrayList<Session>(_sessions);
	}

	private static String today() {
		SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date());
	}

	private static String newBoard() {
		Random random = new Random();
		StringBuilder board = new StringBuilder();
		for (int i = 0; i < ROWS * COLS; i++) {
			board.append(random.nextInt(COLORS));
		}
		return board.toString();
	}

	private static List<Result> sorted(List<Result> results) {
		results.sort((a, b) -> b.score - a.score);
		return results;
	}

	private int[] stars(String name) {
		return _stars.computeIfAbsent(name, n -> new int[3]);
	}

	private String row(String name, int score) {
		int[] stars = stars(name);
		return name + " " + score + " " + stars[0] + " " + stars[1] + " " + stars[2];
	}

	private int todayScore(String name) {
		Result result = _today.get(name);
		return result == null ? 0 : result.score;
	}

	private int todaysBest() {
		int best = 0;
		for (Result result : _today.values()) {
			best = Math.max(best, result.score);
		}
		return best;
	}

	/**
	 * Plays the moves on today's board; -1 when a move cannot be read or breaks nothing, or when
	 * the game is not over after the last one.
	 */
	private int score(String moves) {
		BubbleModel model = new BubbleModel((byte) ROWS, (byte) COLS);
		for (int color = 0; color < COLORS; color++) {
			model.addColor((byte) color);
		}
		model.setBoard(_board);
		try {
			String[] cells = moves.split("[.]");
			if (moves.isEmpty() || cells.length % 2 != 0) {
				return -1;
			}
			for (int i = 0; i < cells.length; i += 2) {
				model.getConnectedBubble(Byte.parseByte(cells[i]), Byte.parseByte(cells[i + 1]));
				if (model.desctroyTheConnectedBubbles() == 0) {
					return -1;
				}
			}
		} catch (RuntimeException e) {
			return -1;
		}
		return model.isGameOver() ? model.getGameScore() : -1;
	}

	/** Answers one command of a logged-in player; null when there is no answer. */
	private synchronized String answer(Session session, String line) {
		if (!_date.equals(today())) {
			nextDay();
		}
		String name = session._name;
		int dot = line.indexOf('.');
		String command = dot < 0 ? line : line.substring(0, dot);
		String argument = dot < 0 ? "" : line.substring(dot + 1);
		StringBuilder data = new StringBuilder();
		switch (command) {
		case "dgm":
			return "dgm " + _date + "." + _board + "." + todaysBest() + "." + todayScore(name);
		case "dbs":
			for (Result result : sorted(new ArrayList<Result>(_today.values()))) {
				data.append(data.length() == 0 ? "" : ".").append(row(result.name, result.score));
			}
			return "dbs " + data;
		case "who":
			List<Session> online = sessions();
			data.append(online.size());
			for (Session other : online) {
				data.append(".").append(row(other._name, todayScore(other._name)));
			}
			return "who " + data;
		case "ybs":
			for (Result result : _yesterday) {
				data.append(data.length() == 0 ? "" : ".").append(result.name).append(" ").append(result.score);
			}
			return "ybs " + data;
		case "abs":
			List<Result> bests = new ArrayList<Result>();
			for (Map.Entry<String, Integer> best : _allTimeBests.entrySet()) {
				bests.add(new Result(best.getKey(), best.getValue(), ""));
			}
			for (Result result : sorted(bests)) {
				data.append(data.length() == 0 ? "" : ".").append(result.name).append(" ").append(result.score);
			}
			return "abs " + data;
		case "scr":
			int score = score(argument);
			if (score < 0) {
				return "scr";
			}
			if (score > todayScore(name)) {
				_today.put(name, new Result(name, score, argument));
				_allTimeBests.merge(name, score, Math::max);
				sendToAll("bsc " + row(name, score), session);
			}
			return "scr " + todayScore(name) + "." + todaysBest();
		case "ybo":
			for (Result result : _yesterday) {
				if (result.name.equals(argument)) {
					return "ybo " + result.name + " " + _yesterdayBoard + " " + result.moves + " " + result.score;
				}
			}
			return "ybo";
		default:
			return null; // "@@@" keeps the connection alive, and anything else is not answered
		}
	}

	/** Checks a login line "name.pass.version"; the answer, and whether the player may go on. */
	private synchronized String login(Session session, String line) {
		String[] parts = line.split("[.]");
		if (parts.length != 3 || parts[0].isEmpty()) {
			return null;
		}
		int version;
		try {
			version = Integer.parseInt(parts[2]);
		} catch (NumberFormatException e) {
			return null;
		}
		if (version < _minVersion) {
			return "msc_msg " + Constants.NEED_NEW_CLIENT;
		}
		String known = _passwords.putIfAbsent(parts[0], parts[1]);
		if (known != null && !known.equals(parts[1])) {
			return "invld_pass";
		}
		session._name = parts[0];
		_sessions.add(session);
		return "wlc_msg Welcome " + parts[0];
	}

	private class Session extends Thread {
		private final Socket _socket;
		private PrintStream _out = null;
		private volatile String _name = null;

		Session(Socket socket) {
			_socket = socket;
			setDaemon(true);
		}

		synchronized void send(String line) {
			_out.print(line + "\n");
			_out.flush();
		}

		void close() {
			try {
				_socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		@Override
		public void run() {
			try {
				_out = new PrintStream(_socket.getOutputStream(), false, "UTF-8");
				BufferedReader in = new BufferedReader(new InputStreamReader(_socket.getInputStream(), "UTF-8"));
				String line = in.readLine();
				String welcome = line == null ? null : login(this, line);
				if (welcome != null) {
					send(welcome);
				}
				while (_name != null && (line = in.readLine()) != null && !line.equals("qui")) {
					String answer = answer(this, line);
					if (answer != null) {
						send(answer);
					}
				}
			} catch (IOException e) {
				// the player went away
			} finally {
				synchronized (GameServerStub.this) {
					_sessions.remove(this);
				}
				close();
			}
		}
	}
}
