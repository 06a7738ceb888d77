/*
 * Only prints each received message as "server MESSAGE"; every other event is ignored.
 */
package org.obnenex.stubs;

import java.net.InetSocketAddress;
import java.net.URI;

import java.util.function.Consumer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.obnenex.connection.websocket.WebSocketTransfer;

/**
 * Stand-in for the server that receives the sensor data, which can't be had here: a WebSocket
 * server at the address of the system property obnenex.server (ws://localhost:8887 when unset)
 * that prints each message it receives as one line, "server MESSAGE".
 */
public class StubServer extends WebSocketServer {
	private final Consumer<String> out;

	/** out takes each line that the server prints */
	public StubServer(Consumer<String> out) {
		this(WebSocketTransfer.getServer(), out);
	}

	private StubServer(URI uri, Consumer<String> out) {
		super(new InetSocketAddress(uri.getHost(), uri.getPort()));
		this.out = out;
		setReuseAddr(true);
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		out.accept("server " + message);
	}

	@Override
	public void onError(WebSocket conn, Exception e) {
		e.printStackTrace();
	}

	@Override
	public void onStart() {
	}

	public static void main(String[] args) {
		new StubServer(System.out::println).start();
	}
}
