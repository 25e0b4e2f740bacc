/*
 * Callback through which a watcher hands over each batch of new lines.
 */
package jp.quadevex.logviewer.watchers;

import java.util.EventListener;

public interface TextUpdateListener extends EventListener {
	void textUpdated(final TextUpdateEvent e);
}
