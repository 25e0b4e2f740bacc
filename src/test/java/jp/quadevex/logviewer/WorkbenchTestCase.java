/*
 * Gives the plug-in's UI tests a shared harness that runs on the workbench's UI thread. Each test
 * gets its own temporary directory, and before and after each test the view is closed and the
 * saved config.xml is deleted. Helpers build config.xml in the view's own format, write and append
 * log files, pump the SWT event loop until a condition holds, find and press widgets, and drive
 * modal dialogs by queuing the driver before the blocking call that opens them. openView stores
 * the view, and addEntry and select read it, so those two need openView first.
 */
package jp.quadevex.logviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import jp.quadevex.logviewer.dialogs.NewViewerDialog;
import jp.quadevex.logviewer.views.LogViewerEntry;
import jp.quadevex.logviewer.views.LogViewerView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs on the UI thread of the test workbench: each test starts with the view closed and no config.xml.
 */
public abstract class WorkbenchTestCase {

	protected static final String VIEW_ID = "jp.quadevex.logviewer.views.LogViewerView";

	@TempDir
	protected Path dir;

	protected LogViewerView view;

	/**
	 * Running both before and after each test means a test never starts with tabs or a config left
	 * over from another one.
	 */
	@BeforeEach
	@AfterEach
	void closeViewAndForgetConfig() throws IOException {
		closeView();
		Files.deleteIfExists(config());
	}

	protected static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	protected LogViewerView openView() throws Exception {
		// The field is set here, and addEntry and select read it.
		view = (LogViewerView) page().showView(VIEW_ID);
		return view;
	}

	protected void closeView() {
		IViewPart part = page().findView(VIEW_ID);
		if (part != null) {
			page().hideView(part);
		}
	}

	protected static Path config() {
		// This is the file the view reads on opening and writes on save: the view's CONF_FILE
		// name, under the plug-in's state location.
		return Activator.getDefault().getStateLocation().append(LogViewerView.CONF_FILE).toFile().toPath();
	}

	/** Writes config.xml as the view saves it, from entry elements. */
	protected static void writeConfig(String... entries) throws IOException {
		// The state directory may not exist yet, so it is created before writing.
		Files.createDirectories(config().getParent());
		Files.writeString(config(), "<logViewerEntryList>" + String.join("", entries) + "</logViewerEntryList>");
	}

	protected static String entry(boolean enabled, String name, Path file, String... filters) {
		// Every entry gets interval 1 and encoding UTF-8; for example, entry(true, "ERROR", p)
		// wraps a watchFile named ERROR with path p, followed by any filter elements.
		return "<logViewerEntry enabled=\"" + enabled + "\" interval=\"1\"><filterList><watchFile name=\"" + name
				+ "\" encoding=\"UTF-8\" path=\"" + file + "\"/>" + String.join("", filters) + "</filterList></logViewerEntry>";
	}

	protected static String filter(String name, String pattern, RGB fore, RGB back, int style) {
		// The style is SWT font style bits, so 3 stands for BOLD and ITALIC together.
		return "<filter enabled=\"true\" name=\"" + name + "\" pattern=\"" + pattern + "\"><filterActionList>"
				+ "<textStyleFilterAction enabled=\"true\">" + color("forecolor", fore) + color("bgcolor", back)
				+ "<style enabled=\"true\" style=\"" + style + "\"/></textStyleFilterAction></filterActionList></filter>";
	}

	private static String color(String tag, RGB rgb) {
		return "<" + tag + " enabled=\"true\" red=\"" + rgb.red + "\" green=\"" + rgb.green + "\" blue=\"" + rgb.blue + "\"/>";
	}

	protected Path file(String name, String text) throws IOException {
		return Files.writeString(dir.resolve(name), text);
	}

	protected static void append(Path file, String text) throws IOException {
		Files.writeString(file, text, StandardOpenOption.APPEND);
	}

	protected static String text(LogViewerEntry entry) {
		return entry.getViewer().getTextWidget().getText();
	}

	/** Runs the event loop until the condition holds, for at most ten seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		Display display = Display.getCurrent();
		// After ten seconds the loop calls fail, which throws, so a condition that never holds
		// ends the test instead of hanging it.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// readAndDispatch returns false when no event is waiting; the 20 ms sleep then keeps
			// the loop from spinning while runnables posted from other threads wait to be run.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					fail(e);
				}
			}
		}
	}

	/** Lets the event loop run for the given time. */
	protected static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// This condition only holds once the time is up, so idle(1500) pumps events for about 1.5
		// seconds; anything over ten seconds would fail with the timeout.
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/**
	 * Search is depth-first with the root before its children, in getChildren order, so get(0) on
	 * the result means the first such widget in that order.
	 */
	protected static <W extends Control> List<W> widgets(Control root, Class<W> type) {
		List<W> found = new ArrayList<W>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				found.addAll(widgets(child, type));
			}
		}
		return found;
	}

	protected static void click(Control root, String text) {
		for (Button button : widgets(root, Button.class)) {
			// Mnemonic ampersands are stripped, so a button labelled "&OK" matches "OK"; only the
			// first match is pressed.
			if (button.getText().replace("&", "").equals(text)) {
				// notifyListeners does not change a check box's state, so it is toggled first, as
				// a real click would do.
				if ((button.getStyle() & SWT.CHECK) != 0) {
					button.setSelection(!button.getSelection());
				}
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		fail("no button " + text);
	}

	/**
	 * Queues the driver for the dialog of the given type, then calls the opener, which blocks until the
	 * dialog closes. A driver that fails closes the dialog, and the failure is thrown here.
	 */
	protected static void modal(Class<?> type, Runnable opener, Consumer<Shell> driver) {
		Display display = Display.getCurrent();
		Throwable[] failure = new Throwable[1];
		// The runnable is queued before the opener blocks, so it runs from the dialog's own event
		// loop once the dialog is showing. It takes the last shell whose data is of the given
		// type, or null if none exists.
		display.asyncExec(() -> {
			Shell shell = null;
			for (Shell candidate : display.getShells()) {
				if (type.isInstance(candidate.getData())) {
					shell = candidate;
				}
			}
			try {
				driver.accept(shell);
			} catch (Throwable t) {
				failure[0] = t;
				// Closing the shell lets the opener's blocking call return; without it the test
				// would hang on the dialog.
				if (shell != null && !shell.isDisposed()) {
					shell.close();
				}
			}
		});
		opener.run();
		// The failure was caught inside the event loop, so it is rethrown here on the test's own
		// path after the dialog has closed.
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	protected LogViewerEntry addEntry(String path) {
		return addEntry(path, shell -> {
		});
	}

	/**
	 * Adds a watched file through the New action and its dialog, where fill sets the other fields, and
	 * returns the new tab's entry.
	 */
	protected LogViewerEntry addEntry(String path, Consumer<Shell> fill) {
		int tabs = view.getTabFolder().getItemCount();
		// The first Combo in widget order takes the path; fill runs after that and before OK.
		modal(NewViewerDialog.class, () -> Activator.getAction("new").run(), shell -> {
			widgets(shell, Combo.class).get(0).setText(path);
			fill.accept(shell);
			click(shell, "OK");
		});
		// The new tab is expected to be the selected one, so the selected entry is returned.
		assertEquals(tabs + 1, view.getTabFolder().getItemCount());
		return view.getSelectedEntry();
	}

	/** Selects the entry's tab as a user's click does, so that the tab folder's listeners run. */
	protected void select(LogViewerEntry entry) {
		CTabFolder folder = view.getTabFolder();
		// setSelection alone sends no Selection event, so the event is sent by hand with its item
		// set to the tab.
		folder.setSelection(entry.getTabItem());
		Event event = new Event();
		event.item = entry.getTabItem();
		folder.notifyListeners(SWT.Selection, event);
	}
}
