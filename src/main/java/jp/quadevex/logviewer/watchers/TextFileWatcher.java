package jp.quadevex.logviewer.watchers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.logviewer.util.Util;

import org.eclipse.core.runtime.IStatus;

/**
 * Polls one file on its own thread and sends newly read non-empty lines, plus status markers, to
 * registered listeners.
 */
public class TextFileWatcher implements Runnable {

	private final File watchFile;
	private final long interval;
	private final String encoding;

	private BufferedReader reader = null;
	private final List<TextUpdateListener> textUpdateListenerList;

	volatile boolean continueFlag = true;

	/** The file's length at the last truncation check; a shorter file counts as truncated. */
	private long length = 0;

	/** The thread running this watcher, kept so that dispose can interrupt its sleep. */
	volatile Thread thread;

	public TextFileWatcher(File watchFile) {
		// Defaults to a 1000 ms poll and the platform's default encoding.
		this(watchFile, 1000L, System.getProperty("file.encoding"));
	}

	public TextFileWatcher(File watchFile, long interval, String encoding) {
		// A zero or negative interval falls back to 1000 ms.
		if (interval <= 0) {
			interval = 1000L;
		}
		this.watchFile = watchFile;
		this.interval = interval;
		this.encoding = encoding;

		textUpdateListenerList = new ArrayList<TextUpdateListener>();
	}

	public void run() {
		thread = Thread.currentThread();
		try {
			// Makes "not found" and "can not read" show once per outage; it is set again only
			// after a normal read.
			boolean onetimeFlag = true;

			List<String> appendLine = new ArrayList<String>();
			while (continueFlag) {
				boolean update = false;

				if (watchFile.exists()) {
					if (watchFile.canRead()) {
						// The reader is kept, so each poll continues from where the last one
						// stopped; after a truncation it is opened again from the start.
						if (reader == null) {
							reader = new BufferedReader(new InputStreamReader(new FileInputStream(watchFile), encoding));
						}

						// A zero-length or shortened file (rewritten or rotated) counts as
						// truncated, and every poll adds a marker while it stays empty.
						if (isTruncate()) {
							appendLine.add("=== truncated ===");
							update = true;
							reader.close();
							reader = null;
						} else {
							onetimeFlag = true;

							try {
								for (String line = null; (line = reader.readLine()) != null;) {
									// Empty lines are dropped and do not count as an update.
									if (line.length() > 0) {
										appendLine.add(line);
										update = true;
									}
								}
							} catch (IOException e) {
								Util.log(IStatus.ERROR, "readLine", e);
								// A read error ends the polling loop.
								continueFlag = false;
							}
						}
					} else {
						if (onetimeFlag) {
							appendLine.add("=== " + watchFile.getName() + " can not read. ===");
							update = true;
							onetimeFlag = false;
						}
					}
				} else {
					// A deleted file's reader and length are dropped, so a file created again is read
					// from its start.
					if (reader != null) {
						reader.close();
						reader = null;
					}
					length = 0;
					if (onetimeFlag) {
						appendLine.add("=== " + watchFile.getName() + " is not found. ===");
						update = true;
						onetimeFlag = false;
					}
				}

				if (update) {
					notifyTextUpdate(appendLine);
					// Listeners get this same list, so it is cleared only after they have all
					// returned.
					appendLine.clear();
				}

				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					// An interrupt during the sleep ends polling, and the reader is closed in
					// finally.
					continueFlag = false;
				}
			}
		} catch (Exception e) {
			Util.log(IStatus.ERROR, "TextFileWatcher#run()", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Util.log(IStatus.ERROR, "TextFileWatcher close error.", e);
				}
			}
		}
	}

	private void notifyTextUpdate(final List<String> appendLine) {
		synchronized (textUpdateListenerList) {
			TextUpdateEvent event = new TextUpdateEvent(this, appendLine);
			for (TextUpdateListener l : textUpdateListenerList) {
				l.textUpdated(event);
			}
		}
	}

	public boolean addTextUpdateListener(TextUpdateListener l) {
		synchronized (textUpdateListenerList) {
			return textUpdateListenerList.add(l);
		}
	}

	public boolean removeTextUpdateListener(TextUpdateListener l) {
		synchronized (textUpdateListenerList) {
			return textUpdateListenerList.remove(l);
		}
	}

	private boolean isTruncate() {
		long lastLength = length;
		length = watchFile.length();
		if (length == 0 || length < lastLength) {
			return true;
		} else {
			return false;
		}
	}

	public void dispose() {
		continueFlag = false;
		// dispose runs on the UI thread; a watcher never started has no thread to interrupt.
		if (thread != null) {
			thread.interrupt();
		}
	}

	public long getInterval() {
		return interval;
	}

	public File getWatchFile() {
		return watchFile;
	}
}
