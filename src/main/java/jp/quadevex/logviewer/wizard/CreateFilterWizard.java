/*
 * Steps through a keyword page, an action chooser page and a text style page. On finish it builds
 * a new Filter from the keyword and, when the style choice is made, attaches a
 * TextStyleFilterAction whose colors are made from the chosen RGB values. Callers read the result
 * through getFilter once the dialog closes.
 */
package jp.quadevex.logviewer.wizard;

import jp.quadevex.logviewer.filters.Filter;
import jp.quadevex.logviewer.filters.FilterAction;
import jp.quadevex.logviewer.filters.TextStyleFilterAction;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public class CreateFilterWizard extends Wizard {

	private final boolean replaceMode;
	private Filter filter;

	private KeywordSpecifyPage keywordPage;
	private FilterActionChooserPage filterPage;
	private TextStylePage stylePage;

	public CreateFilterWizard(Filter filter) {
		// A given filter only changes the title and pre-fills the pages; finish still builds a new
		// Filter rather than editing that one.
		this.replaceMode = filter != null;
		if (replaceMode) {
			setWindowTitle(Messages.getString("CreateFilterWizard.0")); //$NON-NLS-1$
		} else {
			setWindowTitle(Messages.getString("CreateFilterWizard.1")); //$NON-NLS-1$
		}
		initPages(filter);
	}

	protected void initPages(Filter filter) {
		keywordPage = new KeywordSpecifyPage(filter);
		filterPage = new FilterActionChooserPage(filter);
		stylePage = new TextStylePage(filter);

		addPage(keywordPage);
		addPage(filterPage);
		addPage(stylePage);
	}

	@Override
	public boolean performFinish() {
		String keyword = keywordPage.getKeyword();
		// canFinish already blocks an empty keyword; returning false here keeps the dialog open if
		// finish is reached anyway.
		if (keyword == null || keyword.equals("")) { //$NON-NLS-1$
			MessageDialog
					.openError(getShell(), "error", "keyword is empty."); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}

		filter = new Filter(keyword);

		FilterActionChooserPage.SELECTED selected = filterPage.getSelectedFilterAction();
		// Only STYLE attaches an action; a POPUP choice yields a filter with no actions.
		switch (selected) {
		case STYLE:
			int fontStyle = stylePage.getFontStyle();

			// Black text on white is used when the style page has no color chosen.
			RGB foregroundRGB = new RGB(0, 0, 0);
			RGB backgroundRGB = new RGB(255, 255, 255);

			if (stylePage.getForegroundColor() != null) {
				foregroundRGB = stylePage.getForegroundColor().getRGB();
			}

			if (stylePage.getBackgroundColor() != null) {
				backgroundRGB = stylePage.getBackgroundColor().getRGB();
			}

			// New Color objects are made from the RGB values on this shell's display, so the
			// action holds its own instances.
			Color foregroundColor = new Color(getShell().getDisplay(),
					foregroundRGB);
			Color backgroundColor = new Color(getShell().getDisplay(),
					backgroundRGB);

			FilterAction filterAction = new TextStyleFilterAction(
					foregroundColor, backgroundColor, fontStyle);
			filter.addFilterAction(filterAction);
			break;
		}

		return true;
	}

	@Override
	public boolean canFinish() {
		boolean judge = false;
		String keyword = keywordPage.getKeyword();
		if (keyword != null && !keyword.equals("")) { //$NON-NLS-1$
			judge = true;
		}
		return judge;
	}

	/**
	 * Disposes all three pages. Since filter is set only by a finish that passes the keyword
	 * check, getFilter returns null after a cancel.
	 */
	@Override
	public boolean performCancel() {
		keywordPage.dispose();
		filterPage.dispose();
		stylePage.dispose();
		return super.performCancel();
	}

	public Filter getFilter() {
		return filter;
	}
}
