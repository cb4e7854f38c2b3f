/*
 * A single shared scheduler that starts each pushed connection on a new thread while fewer than
 * MAX_CONNECTIONS are running, and queues the rest in arrival order. All public methods
 * synchronize on the one instance, so the queue and the active list only change under that lock.
 * Only didComplete removes from the active list, so a connection that never reports completion
 * keeps its slot forever.
 */
package com.tordator.android.networking;

import java.util.ArrayList;

/**
 * Runs each pushed HttpConnection on a thread of its own, at most MAX_CONNECTIONS at a time. A
 * connection pushed while all are busy waits in the queue until a running one completes; clear()
 * drops those still waiting.
 */
public class ConnectionManager {

	public static final int MAX_CONNECTIONS = 5;

	private static ConnectionManager instance;

	private ArrayList<HttpConnection> active = new ArrayList<HttpConnection>();
	private ArrayList<HttpConnection> queue = new ArrayList<HttpConnection>();

	public static synchronized ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}

	public synchronized void push(HttpConnection connection) {
		queue.add(connection);
		// Each push starts at most one connection, the head of the queue. With five active, a
		// sixth push only queues and waits for a didComplete.
		if (active.size() < MAX_CONNECTIONS) {
			startNext();
		}
	}

	public synchronized void didComplete(HttpConnection connection) {
		// Completion frees a slot and at once fills it from the queue, so the running count stays
		// at the cap while work is waiting. clear() empties only the queue and leaves running
		// threads alone.
		active.remove(connection);
		startNext();
	}

	public synchronized void clear() {
		queue.clear();
	}

	/**
	 * Called only from synchronized methods, so it runs under the instance lock.
	 */
	private void startNext() {
		if (!queue.isEmpty()) {
			HttpConnection next = queue.remove(0);
			active.add(next);
			new Thread(next).start();
		}
	}
}
