/*
 * Tests the view itself: its toolbar and the config it writes when opened with none, the content
 * description of the selected tab, what happens with a config that cannot be parsed, and a config
 * that is saved and read back. Each test starts with no config.xml; the tests that need saved
 * entries write the XML themselves before opening the view.
 */
package jp.quadevex.logviewer.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.logviewer.Activator;
import jp.quadevex.logviewer.WorkbenchTestCase;
import jp.quadevex.logviewer.filters.Filter;
import jp.quadevex.logviewer.filters.TextStyleFilterAction;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.Test;

class LogViewerViewTest extends WorkbenchTestCase {

	@Test
	void openingTheViewShowsTheToolbarAndWritesAnEmptyConfig() throws Exception {
		// The harness deleted any config.xml beforehand, so the view opens with no saved entries.
		assertTrue(openView() instanceof LogViewerView);
		assertNotNull(view.getTabFolder());
		List<Object> toolbar = new ArrayList<Object>();
		for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
			if (item instanceof ActionContributionItem) {
				toolbar.add(((ActionContributionItem) item).getAction());
			}
		}
		// Each of the five actions must have an icon and must appear among the toolbar's action
		// items.
		for (String name : new String[] { "new", "edit", "remove", "clear", "scrollLock" }) {
			assertNotNull(Activator.getAction(name).getImageDescriptor(), name);
			assertTrue(toolbar.contains(Activator.getAction(name)), name);
		}
		assertEquals("Watch a new log file", Activator.getAction("new").getToolTipText());
		// Opening with no config still writes one, holding an empty entry list.
		assertTrue(Files.readString(config()).contains("<logViewerEntryList/>"));
	}

	@Test
	void selectingATabShowsItsFileInTheDescription() throws Exception {
		openView();
		LogViewerEntry first = addEntry(file("first.log", "1\n").toString());
		addEntry(file("second.log", "2\n").toString());
		// The description is set asynchronously, so the test waits until it names the newer tab
		// before switching tabs.
		waitFor(() -> view.getContentDescription().contains("[ second.log "));
		select(first);
		assertTrue(view.getContentDescription().contains("[ first.log "), view.getContentDescription());
	}

	@Test
	void aConfigThatIsNotWellFormedIsLoggedAndTheViewOpensEmpty() throws Exception {
		// An element that is never closed makes the file not well formed.
		writeConfig("<logViewerEntry");
		List<IStatus> logged = new ArrayList<IStatus>();
		ILogListener listener = (status, plugin) -> logged.add(status);
		// The listener is added before the view opens and removed in finally, so it cannot outlive
		// the test even if opening throws.
		Platform.addLogListener(listener);
		try {
			openView();
		} finally {
			Platform.removeLogListener(listener);
		}
		assertEquals(0, view.getTabFolder().getItemCount());
		// The read error must be logged as an ERROR for the LogViewer plug-in, with this exact
		// message.
		assertTrue(logged.stream().anyMatch(s -> s.getSeverity() == IStatus.ERROR && s.getPlugin().equals("LogViewer")
				&& s.getMessage().equals("config.xml read error.")), logged.toString());
	}

	@Test
	void savedEntriesComeBackWithTheirFiltersWhenTheViewIsOpenedAgain() throws Exception {
		Path on = file("on.log", "an ERROR here\n");
		Path off = file("off.log", "never shown\n");
		// The first entry is enabled and its filter uses style 3, which is BOLD and ITALIC; the
		// second is disabled and has an empty name.
		writeConfig(entry(true, "ERROR", on, filter("errors", "ERROR", new RGB(200, 10, 20), new RGB(250, 240, 100), 3)),
				entry(false, "", off));
		openView();
		// The entries are saved by the view and read back after a reopen, so the view's own writer
		// is checked as well as its reader.
		view.saveEntry();
		closeView();
		openView();

		assertEquals(2, view.getTabFolder().getItemCount());
		LogViewerEntry entry = view.getEntry("ERROR");
		assertEquals("on.log", entry.getTabItem().getText());
		List<Filter> filters = entry.getFilterList();
		assertEquals(1, filters.size());
		assertEquals("errors", filters.get(0).getName());
		assertEquals("ERROR", filters.get(0).getPatternString());
		TextStyleFilterAction action = (TextStyleFilterAction) filters.get(0).getFilterActionList().get(0);
		assertEquals(new RGB(200, 10, 20), action.getForeColor().getRGB());
		assertEquals(new RGB(250, 240, 100), action.getBackColor().getRGB());
		assertEquals(SWT.BOLD | SWT.ITALIC, action.getFontStyle());

		// The disabled entry is found by its empty name.
		LogViewerEntry disabled = view.getEntry("");
		assertEquals("off.log", disabled.getTabItem().getText());
		assertFalse(disabled.isEnabled());
		waitFor(() -> text(entry).contains("an ERROR here"));
		// The enabled tab already shows its file; after another 1.5 seconds of event loop the
		// disabled tab must still be empty.
		idle(1500);
		assertEquals("", text(disabled));
	}
}
