/*
 * Holds a single TCP connection to the game server. The host comes from a system property and
 * falls back to Constants.SERVER_HOST. Incoming data is read by a BBInputThread, and callers write
 * through ps(). A failed connect closes whatever was opened and throws a generic Exception with a
 * localized message. nullifySocket closes and clears the connection.
 */
package cyvatro.bubble.breaker.util;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import cyvatro.bubble.breaker.R;
import cyvatro.bubble.breaker.base.Constants;
import cyvatro.bubble.breaker.comm.BBInputThread;
import cyvatro.bubble.breaker.view.GameApplication;

public class SocketUtil
{

	private static Socket s_socket = null;

	private static PrintStream s_ps = null;

	private static BBInputThread s_inputThread = null;

	/**
	 * Null until connectToServer succeeds, and again after a failure or nullifySocket.
	 */
	public static PrintStream ps()
	{
		return s_ps;
	}

	/**
	 * The server's host: the system property bb.server.host, by default Constants.SERVER_HOST.
	 */
	public static final String SERVER_HOST_PROPERTY = "bb.server.host";

	public static void connectToServer() throws Throwable
	{
		try
		{
			InetSocketAddress inetSocketAddress = new InetSocketAddress(System.getProperty(SERVER_HOST_PROPERTY, Constants.SERVER_HOST), Constants.SERVER_PORT);
			s_socket = new Socket();
			// Bounded by Constants.SOCKET_TIMEOUT, so an unreachable host fails instead of
			// blocking indefinitely.
			s_socket.connect(inetSocketAddress, Constants.SOCKET_TIMEOUT);
			s_inputThread = new BBInputThread(s_socket);
			s_ps = new PrintStream(s_socket.getOutputStream());
			// The reader is started last, so if obtaining the output stream throws, no thread is
			// running.
			s_inputThread.start();
		}
		catch (Throwable e)
		{
			if (s_inputThread != null)
			{
				s_inputThread = null;
			}
			if (s_socket != null)
			{
				try
				{
					if (s_ps != null)
					{
						s_ps.close();
					}
					s_socket.close();
				}
				catch (IOException e1)
				{
					
				}
			}
			s_ps = null;
			s_socket = null;
			// The original Throwable is not attached, so callers see only the localized message.
			throw new Exception(GameApplication.getGameActivity().getResources().getString(R.string.ERROR_FAILED_TO_CONNECT));
		}
	}

	public static void nullifySocket()
	{
		try
		{
			if (s_ps != null)
			{
				s_ps.close();
			}
			if (s_socket != null)
			{
				s_socket.close();
			}
		}
		catch (Exception e)
		{
		}
		// Cleared even if closing throws, so isDisonnected then reports true.
		s_ps = null;
		s_socket = null;

	}

	public static boolean isDisonnected()
	{
		return s_socket == null || s_socket.isClosed();
	}
}
