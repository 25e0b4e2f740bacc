/*
 * Checks the view's toolbar actions, each fetched by name from Activator.getAction and run as a
 * click on it would. New is driven through its dialog, Remove through its confirmation dialog, and
 * Clear and Scroll Lock are run directly. The checks look at the tabs, the text they show and the
 * saved config.xml.
 */
package jp.quadevex.logviewer.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.quadevex.logviewer.Activator;
import jp.quadevex.logviewer.WorkbenchTestCase;
import jp.quadevex.logviewer.dialogs.NewViewerDialog;
import jp.quadevex.logviewer.views.LogViewerEntry;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class ActionsTest extends WorkbenchTestCase {

	@Test
	void newOpensATabThatShowsTheFileAndSavesTheEntry() throws Exception {
		Path log = file("app.log", "first\nsecond\n");
		openView();
		// The second Combo is the encoding field; the value set here must reach config.xml.
		LogViewerEntry entry = addEntry(log.toString(), shell -> widgets(shell, Combo.class).get(1).setText("UTF-8"));
		assertEquals("app.log", entry.getTabItem().getText());
		// The file's text reaches the tab only through the event loop, so the test polls for it.
		waitFor(() -> text(entry).equals("first\nsecond\n"));
		String saved = Files.readString(config());
		assertTrue(saved.contains("path=\"" + log + "\""), saved);
		assertTrue(saved.contains("encoding=\"UTF-8\""), saved);
	}

	@Test
	void pastedTextThatIsNotDigitsStaysOutOfTheInterval() throws Exception {
		openView();
		addEntry(file("paste.log", "p\n").toString(), shell -> {
			Text interval = widgets(shell, Text.class).get(0);
			Clipboard clipboard = new Clipboard(shell.getDisplay());
			// The clipboard is loaded with non-digit text before the paste into the interval
			// field.
			clipboard.setContents(new Object[] { "xy" }, new Transfer[] { TextTransfer.getInstance() });
			clipboard.dispose();
			// The caret goes after the default "1"; if the paste were accepted the field would
			// read "1xy".
			interval.setSelection(1);
			interval.paste();
			assertEquals("1", interval.getText());
		});
	}

	@Test
	void anEmptyPathLeavesTheDialogOpenAndAddsNothing() throws Exception {
		openView();
		modal(NewViewerDialog.class, () -> Activator.getAction("new").run(), shell -> {
			// With no path, OK must leave the shell open; Cancel then closes it so the opener can
			// return.
			click(shell, "OK");
			assertFalse(shell.isDisposed());
			click(shell, "Cancel");
		});
		assertEquals(0, view.getTabFolder().getItemCount());
	}

	@Test
	void aDatePatternOpensTodaysFileAndIsKeptInTheConfig() throws Exception {
		// This is the name the ${yyyyMMdd} placeholder should resolve to today.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		file("app-" + today + ".log", "dated\n");
		openView();
		String pattern = dir.resolve("app-${yyyyMMdd}.log").toString();
		LogViewerEntry entry = addEntry(pattern);
		assertEquals("app-" + today + ".log", entry.getTabItem().getText());
		waitFor(() -> text(entry).equals("dated\n"));
		// The config keeps the pattern with its placeholder, not today's resolved file name.
		assertTrue(Files.readString(config()).contains("path=\"" + pattern + "\""));
	}

	@Test
	void removeAsksFirstAndClosesOnlyTheSelectedTab() throws Exception {
		openView();
		LogViewerEntry kept = addEntry(file("kept.log", "k\n").toString());
		LogViewerEntry removed = addEntry(file("removed.log", "r\n").toString());

		// The last entry added is the selected one; answering No keeps both tabs.
		modal(MessageDialog.class, () -> Activator.getAction("remove").run(), shell -> click(shell, "No"));
		assertEquals(2, view.getTabFolder().getItemCount());

		modal(MessageDialog.class, () -> Activator.getAction("remove").run(), shell -> click(shell, "Yes"));
		assertEquals(1, view.getTabFolder().getItemCount());
		assertTrue(removed.getTabItem().isDisposed());
		// After the selected tab is removed, the remaining one becomes the selection.
		assertEquals(kept, view.getSelectedEntry());
		String saved = Files.readString(config());
		assertTrue(saved.contains("kept.log") && !saved.contains("removed.log"), saved);
	}

	@Test
	void clearEmptiesTheTabAndTailingGoesOn() throws Exception {
		Path log = file("clear.log", "old\n");
		openView();
		LogViewerEntry entry = addEntry(log.toString());
		waitFor(() -> text(entry).equals("old\n"));
		Activator.getAction("clear").run();
		// Clear empties the text at once, with no event loop needed.
		assertEquals("", text(entry));
		append(log, "new\n");
		// The text ends up as exactly "new\n", so the old line is not read again after the clear;
		// reading goes on from where it stopped.
		waitFor(() -> text(entry).equals("new\n"));
	}

	@Test
	void scrollLockTogglesTheSelectedTabAndFollowsTheSelection() throws Exception {
		openView();
		LogViewerEntry first = addEntry(file("a.log", "a\n").toString());
		LogViewerEntry second = addEntry(file("b.log", "b\n").toString());
		Action scrollLock = Activator.getAction("scrollLock");
		// Scroll Lock acts on the selected tab, which is the second one added.
		scrollLock.run();
		assertFalse(second.isScroll());
		assertTrue(scrollLock.isChecked());

		// The button's checked state follows the scroll state of whichever tab is selected.
		select(first);
		assertTrue(first.isScroll());
		assertFalse(scrollLock.isChecked());
		select(second);
		assertTrue(scrollLock.isChecked());
	}
}
