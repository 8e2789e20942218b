package se.vitamin.ui;

/** Canvas that can show a Window over itself; the window gets the keys until it is done or closed. */
public abstract class Canvas extends javax.microedition.lcdui.Canvas {

	/** The window shown over the canvas, or null. */
	protected Window window;

	public void showWindow(Window w) {
		w.closed = false;
		window = w;
		w.activate();
		// repaint a few times for the window's opening animation
		new Thread() {
			public void run() {
				for (int i = 0; i < 10 && window != null; i++) {
					repaint();
					try {
						Thread.sleep(40);
					} catch (InterruptedException e) {
					}
				}
			}
		}.start();
	}

	public void closeWindow() {
		window = null;
		repaint();
	}

	/** Key handling of the canvas itself, when no window is shown. */
	protected abstract boolean handleKeyDown(int keyCode);

	protected void keyPressed(int keyCode) {
		Window w = window;
		if (w == null) {
			handleKeyDown(keyCode);
		} else {
			w.handleKeyDown(keyCode);
			if (w.isDone() || w.closed)
				closeWindow();
		}
		repaint();
	}

	protected void keyReleased(int keyCode) {
		if (window != null)
			window.handleKeyUp(keyCode);
	}

	protected void keyRepeated(int keyCode) {
		if (window != null)
			window.handleLongPress(keyCode);
	}
}
