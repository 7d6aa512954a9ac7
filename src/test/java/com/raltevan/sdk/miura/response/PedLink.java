/*
 * Runs PedStandIn on a daemon thread that serves one connection on a loopback port, then connects
 * to it, so a test writes command frames to out and reads answers from in. The given lines are the
 * cardholder's input, and the device's screen text collects in a buffer that screen() returns.
 */
package com.raltevan.sdk.miura.response;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import standin.PedStandIn;

/** A loopback link to the PED stand-in, its cardholder's lines scripted and its screen kept. */
class PedLink {

	final InputStream in;
	final OutputStream out;
	private final ByteArrayOutputStream screen = new ByteArrayOutputStream();

	PedLink(int battery, String... cardholderLines) throws Exception {
		// Port 0 takes any free port. Binding here, before the client socket below connects,
		// queues that connect without racing the thread's accept.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final PedStandIn device = new PedStandIn(new BufferedReader(new StringReader(String.join("\n", cardholderLines) + "\n")),
				new PrintStream(screen, true), battery);
		Thread thread = new Thread(() -> {
			try (ServerSocket listening = server) {
				device.serve(listening.accept());
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
		in = socket.getInputStream();
		out = socket.getOutputStream();
	}

	PedLink(String... cardholderLines) throws Exception {
		this(100, cardholderLines);
	}

	String screen() {
		return screen.toString();
	}
}
