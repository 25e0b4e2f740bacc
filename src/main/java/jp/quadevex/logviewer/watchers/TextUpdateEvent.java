/*
 * Carries a batch of appended lines to listeners; getAppendLine returns a fresh copy on each call,
 * so edits to a returned list never reach the stored one.
 */
package jp.quadevex.logviewer.watchers;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class TextUpdateEvent extends EventObject {

	private static final long serialVersionUID = 7129172739117465433L;

	private final List<String> appendLine;

	public TextUpdateEvent(Object source, List<String> appendLine) {
		super(source);
		this.appendLine = appendLine;
	}

	public List<String> getAppendLine() {
		return new ArrayList<String>(appendLine);
	}
}
