package cyvatro.bubble.breaker.comm;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * Reads the server's lines until the connection ends, then closes it and reports "sdc".
 */
public class BBInputThread extends Thread {
	private Socket _socket = null;

	public BBInputThread(Socket socket) {
		_socket = socket;
	}

	@Override
	public void run() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(_socket.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				BBInputActionHandler.handle(line);
			}
		} catch (Exception e) {
			// a closed or broken connection ends the thread like the end of the stream
		}
		try {
			_socket.close();
		} catch (Exception e) {
			// already closed
		}
		BBInputActionHandler.handle("sdc");
	}
}
