/*
 * The frame loop runs with no throttling until another thread calls setRunning(false); the
 * volatile flag makes that write visible to this thread. running starts false, so setRunning(true)
 * must come before start() or run() returns at once.
 */
package com.tordator.samsung.en.components;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Draws a NewsBarView while running: each frame locks the view's surface canvas, calls doDraw with
 * the milliseconds since the last frame, and posts the canvas.
 */
public class ViewThread extends Thread {

	private NewsBarView view;
	private SurfaceHolder holder;
	private volatile boolean running = false;

	public ViewThread(NewsBarView view) {
		this.view = view;
		this.holder = view.getHolder();
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void run() {
		long lastTime = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			Canvas canvas = holder.lockCanvas();
			// lockCanvas gives null while the surface is not ready. That pass draws nothing, but
			// lastTime still advances, so the next elapsed time is measured from this pass.
			if (canvas != null) {
				try {
					view.doDraw(now - lastTime, canvas);
				} finally {
					holder.unlockCanvasAndPost(canvas);
				}
			}
			lastTime = now;
		}
	}
}
