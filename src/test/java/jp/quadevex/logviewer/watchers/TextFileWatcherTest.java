/*
 * Tests how a watched file's changes reach its tab: appended lines, truncation, replacement by a
 * shorter file, deletion and re-creation, a file that never exists, and stopping the watcher
 * thread on Remove. Every test adds its file through the New dialog and then polls the tab's text,
 * since that text only arrives through the event loop. The expected marker lines show how each
 * case appears in the tab.
 */
package jp.quadevex.logviewer.watchers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import jp.quadevex.logviewer.Activator;
import jp.quadevex.logviewer.WorkbenchTestCase;
import jp.quadevex.logviewer.views.LogViewerEntry;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class TextFileWatcherTest extends WorkbenchTestCase {

	@Test
	void appendedLinesShowUpAndEmptyLinesAreDropped() throws Exception {
		Path log = file("tail.log", "one\n");
		openView();
		LogViewerEntry entry = addEntry(log.toString());
		waitFor(() -> text(entry).equals("one\n"));
		// "one\n" plus "two\n\nthree\n" is 4 + 11 = 15 bytes; the blank line is left out of the
		// text but still counts in the size shown.
		append(log, "two\n\nthree\n");
		waitFor(() -> text(entry).equals("one\ntwo\nthree\n"));
		assertTrue(view.getContentDescription().contains("[ tail.log "), view.getContentDescription());
		assertTrue(view.getContentDescription().contains("Size : 15 bytes"), view.getContentDescription());
	}

	@Test
	void linesWrittenAfterATruncationShowWhole() throws Exception {
		Path log = file("second.log", "alpha one\nbeta two\n");
		openView();
		LogViewerEntry entry = addEntry(log.toString());
		waitFor(() -> text(entry).equals("alpha one\nbeta two\n"));
		// Emptying the file keeps the old text and adds a truncation marker line.
		Files.write(log, new byte[0]);
		waitFor(() -> text(entry).endsWith("=== truncated ===\n"));
		append(log, "gamma three after truncate\n");
		// The leading newline shows that the new line starts on a line of its own, after the
		// marker.
		waitFor(() -> text(entry).endsWith("\ngamma three after truncate\n"));
	}

	@Test
	void aFileRotatedToAShorterOneIsReadFromItsStart() throws Exception {
		Path log = file("rotated.log", "alpha one\nbeta two\n");
		openView();
		LogViewerEntry entry = addEntry(log.toString());
		waitFor(() -> text(entry).equals("alpha one\nbeta two\n"));
		// The replacement has 4 bytes where the old file had 19, so it is treated like a
		// truncation and read from offset 0.
		Files.move(file("next.log", "new\n"), log, StandardCopyOption.REPLACE_EXISTING);
		waitFor(() -> text(entry).endsWith("beta two\n=== truncated ===\nnew\n"));
	}

	@Test
	void aDeletedFileCreatedAgainIsReadFromItsStart() throws Exception {
		Path log = file("gone.log", "a\n");
		openView();
		LogViewerEntry entry = addEntry(log.toString());
		waitFor(() -> text(entry).equals("a\n"));
		Files.delete(log);
		waitFor(() -> text(entry).endsWith("=== gone.log is not found. ===\n"));
		// The new file is longer than the old 2 bytes, yet it is still read from its start, after
		// the not-found marker.
		Files.writeString(log, "created again, longer than before\n");
		waitFor(() -> text(entry).endsWith("not found. ===\ncreated again, longer than before\n"));
	}

	@Test
	void aMissingFileIsReportedOnce() throws Exception {
		openView();
		LogViewerEntry entry = addEntry(dir.resolve("missing.log").toString());
		waitFor(() -> text(entry).equals("=== missing.log is not found. ===\n"));
		// Several more intervals pass, and the not-found line still appears only once.
		idle(1500);
		assertEquals("=== missing.log is not found. ===\n", text(entry));
	}

	@Test
	void removeEndsTheWatcherThreadAndLeavesTheUiThreadAlone() throws Exception {
		Path log = file("slow.log", "x\n");
		openView();
		// A long interval: the thread ends at once only if its sleep is interrupted.
		LogViewerEntry entry = addEntry(log.toString(), shell -> widgets(shell, Text.class).get(0).setText("60"));
		waitFor(() -> text(entry).equals("x\n"));
		// The test sits in the watcher's package, so it can read the thread field directly.
		Thread watcherThread = entry.getWatcher().thread;

		modal(MessageDialog.class, () -> Activator.getAction("remove").run(), shell -> click(shell, "Yes"));
		// Thread.interrupted clears the flag as it reads it; the check shows that Remove did not
		// interrupt the UI thread.
		assertFalse(Thread.interrupted());
		// The 3-second join is far shorter than the 60-second interval, so the thread only ends in
		// time if its sleep is cut short.
		watcherThread.join(3000);
		assertFalse(watcherThread.isAlive());
		assertTrue(entry.getTabItem().isDisposed());
	}
}
