/*
 * Tests the filter wizard and the filter table in the New and Edit dialogs. The wizard helper
 * opens the wizard from a dialog button, lets a driver set the pages directly through their
 * setters, and presses Finish. styleAt reads the styles the view gives a word by listening to the
 * StyledText's own line style events. The tests check the styles on the highlighted text, the
 * filter table's tick box, Edit and Remove buttons, the config that gets saved, and a popup action
 * that is disabled.
 */
package jp.quadevex.logviewer.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import jp.quadevex.logviewer.Activator;
import jp.quadevex.logviewer.WorkbenchTestCase;
import jp.quadevex.logviewer.dialogs.NewViewerDialog;
import jp.quadevex.logviewer.filters.Filter;
import jp.quadevex.logviewer.filters.PopupFilterAction;
import jp.quadevex.logviewer.views.LogViewerEntry;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class FilterWizardTest extends WorkbenchTestCase {

	private static final RGB RED = new RGB(255, 0, 0);
	private static final RGB YELLOW = new RGB(255, 255, 0);

	/** Opens the filter wizard from the dialog's button and hands its wizard to the driver. */
	private static void wizard(Shell dialog, String button, Consumer<CreateFilterWizard> driver) {
		// The WizardDialog's shell data is the dialog itself, which is how the driver reaches the
		// wizard.
		modal(WizardDialog.class, () -> click(dialog, button), shell -> {
			driver.accept((CreateFilterWizard) ((WizardDialog) shell.getData()).getCurrentPage().getWizard());
			click(shell, "Finish");
		});
	}

	private static KeywordSpecifyPage keyword(CreateFilterWizard wizard) {
		// Pages are looked up by their PAGE_NAME, so tests set them without going through the
		// wizard's Next button.
		return (KeywordSpecifyPage) wizard.getPage(KeywordSpecifyPage.PAGE_NAME);
	}

	private static TextStylePage style(CreateFilterWizard wizard) {
		return (TextStylePage) wizard.getPage(TextStylePage.PAGE_NAME);
	}

	/**
	 * The style that the tab's line style listeners give the word's first character, or null. A listener
	 * added after the view's sees the styles the view set (getStyleRangeAtOffset is null under a listener).
	 */
	private static StyleRange styleAt(LogViewerEntry entry, String word) {
		StyledText styledText = entry.getViewer().getTextWidget();
		// Only the first occurrence of the word counts.
		int offset = styledText.getText().indexOf(word);
		List<StyleRange> styles = new ArrayList<StyleRange>();
		LineStyleListener capture = event -> {
			if (event.styles != null) {
				styles.addAll(Arrays.asList(event.styles));
			}
		};
		styledText.addLineStyleListener(capture);
		// getTextBounds makes the widget lay out the line, which fires the line style listeners,
		// including capture; the redraw is requested first.
		styledText.redrawRange(offset, word.length(), false);
		styledText.getTextBounds(offset, offset);
		styledText.removeLineStyleListener(capture);
		for (StyleRange range : styles) {
			// The range must cover the word's first character: for "ERROR" at offset 2 with length
			// 5, offsets 2 to 6 match.
			if (range.start <= offset && offset < range.start + range.length) {
				return range;
			}
		}
		return null;
	}

	private static void edit(Consumer<Shell> driver) {
		modal(NewViewerDialog.class, () -> Activator.getAction("edit").run(), driver);
	}

	@Test
	void aFilterMadeInTheWizardHighlightsTheMatchedPart() throws Exception {
		Path log = file("hl.log", "x ERROR y\nplain\n");
		openView();
		LogViewerEntry entry = addEntry(log.toString(), shell -> {
			wizard(shell, "Add...", wizard -> {
				// Finish stays disabled until a keyword is set.
				assertFalse(wizard.canFinish());
				keyword(wizard).setKeyword("ERROR");
				assertTrue(wizard.canFinish());
				style(wizard).setForegroundRGB(RED);
				style(wizard).setBackgroundRGB(YELLOW);
				// click toggles the check box and then fires its selection listeners, as a user's
				// click does.
				click(wizard.getShell(), "Bold");
			});
			// Column 1 of the new row shows the filter's pattern.
			assertEquals("ERROR", widgets(shell, Table.class).get(0).getItem(0).getText(1));
		});
		waitFor(() -> text(entry).equals("x ERROR y\nplain\n"));
		StyleRange range = styleAt(entry, "ERROR");
		assertEquals(2, range.start);
		assertEquals(5, range.length);
		assertEquals(RED, range.foreground.getRGB());
		assertEquals(YELLOW, range.background.getRGB());
		assertEquals(SWT.BOLD, range.fontStyle);
		assertNull(styleAt(entry, "x "));
		assertNull(styleAt(entry, "plain"));
	}

	@Test
	void theFilterTableTicksEditsAndRemovesFilters() throws Exception {
		Path log = file("table.log", "x ERROR y\nWARN z\n");
		// The two filters differ only in pattern and font style: ERROR is italic and WARN is
		// normal.
		writeConfig(entry(true, "ERROR", log, filter("ERROR", "ERROR", RED, YELLOW, SWT.ITALIC),
				filter("WARN", "WARN", RED, YELLOW, SWT.NORMAL)));
		openView();
		LogViewerEntry entry = view.getSelectedEntry();
		waitFor(() -> text(entry).equals("x ERROR y\nWARN z\n"));
		Font[] font = new Font[1];
		edit(shell -> {
			Table table = widgets(shell, Table.class).get(0);
			// The font is kept so that the test can check, after the dialog closes, that it was
			// disposed.
			font[0] = table.getItem(0).getFont(1);
			table.setSelection(0);
			modal(WizardDialog.class, () -> click(shell, "Edit..."), wizardShell -> {
				CreateFilterWizard wizard = (CreateFilterWizard) ((WizardDialog) wizardShell.getData()).getCurrentPage().getWizard();
				assertEquals("ERROR", keyword(wizard).getKeyword());
				assertEquals(RED, style(wizard).getForegroundColor().getRGB());
				assertEquals(YELLOW, style(wizard).getBackgroundColor().getRGB());
				assertEquals(SWT.ITALIC, style(wizard).getFontStyle());
				// Cancel leaves the wizard's values unused; the checks above show that replace
				// mode filled in the existing filter's pattern, colours and style.
				click(wizardShell, "Cancel");
			});
			// Untick the first row as a click on its check cell does.
			Rectangle cell = table.getItem(0).getBounds(0);
			Event click = new Event();
			// The event is aimed at the middle of the first cell, where the check box is drawn.
			click.x = cell.x + cell.width / 2;
			click.y = cell.y + cell.height / 2;
			click.button = 1;
			click.count = 1;
			table.notifyListeners(SWT.MouseDown, click);
			assertFalse(((Filter) table.getItem(0).getData()).isEnabled());
			click(shell, "OK");
		});
		// The filter table's fonts go with the dialog.
		assertTrue(font[0].isDisposed());
		// Once unticked, the ERROR filter no longer styles its match, while the WARN filter still
		// does.
		assertNull(styleAt(entry, "ERROR"));
		assertNotNull(styleAt(entry, "WARN"));

		edit(shell -> {
			Table table = widgets(shell, Table.class).get(0);
			table.setSelection(0);
			click(shell, "Remove");
			assertEquals(1, table.getItemCount());
			click(shell, "Remove All");
			assertEquals(0, table.getItemCount());
			click(shell, "Cancel");
		});
		// Both removals were made inside a dialog that was cancelled, so the entry keeps its two
		// filters.
		assertEquals(2, entry.getFilterList().size());
	}

	@Test
	void aDisabledPopupActionOpensNoPopup() {
		Filter filter = new Filter("ERROR");
		PopupFilterAction popup = new PopupFilterAction(page().getWorkbenchWindow().getShell());
		filter.addFilterAction(popup);
		popup.setEnabled(false);
		// A disabled popup opens no dialog, so the opener returns at once; the queued driver is
		// left waiting, and it must then find no MessageDialog shell.
		modal(MessageDialog.class, () -> filter.notifyMatches(null, filter.find("x ERROR y")), shell -> assertNull(shell));
		// Runs the queued check now, while no other dialog is open.
		idle(100);
	}

	@Test
	void editShowsTheEntryReadOnlyAndAppliesNewFilters() throws Exception {
		Path log = file("edit.log", "x ERROR y\nplain\n");
		writeConfig(entry(true, "ERROR", log, filter("ERROR", "ERROR", RED, YELLOW, SWT.BOLD)));
		openView();
		LogViewerEntry entry = view.getSelectedEntry();
		waitFor(() -> text(entry).equals("x ERROR y\nplain\n"));
		edit(shell -> {
			Combo file = widgets(shell, Combo.class).get(0);
			Text interval = widgets(shell, Text.class).get(0);
			Combo encoding = widgets(shell, Combo.class).get(1);
			assertEquals(log.toString(), file.getText());
			assertEquals("1", interval.getText());
			assertEquals("UTF-8", encoding.getText());
			// When editing, the path, interval and encoding are shown but cannot be changed.
			assertFalse(file.getEnabled() || interval.getEnabled() || encoding.getEnabled());
			// The old filter is removed and a new italic one for "plain" is added before OK.
			click(shell, "Remove All");
			wizard(shell, "Add...", wizard -> {
				keyword(wizard).setKeyword("plain");
				click(wizard.getShell(), "Italic");
			});
			click(shell, "OK");
		});
		assertNull(styleAt(entry, "ERROR"));
		assertEquals(SWT.ITALIC, styleAt(entry, "plain").fontStyle);
		String saved = Files.readString(config());
		// The saved config holds only the new pattern.
		assertTrue(saved.contains("pattern=\"plain\"") && !saved.contains("pattern=\"ERROR\""), saved);
	}
}
