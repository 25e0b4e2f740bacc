/*
 * Shows a text field for the filter's keyword with a group of hint labels below it. When given an
 * existing filter, the field starts with that filter's pattern. The page always counts as complete
 * and leads to the action chooser page.
 */
package jp.quadevex.logviewer.wizard;

import jp.quadevex.logviewer.Activator;
import jp.quadevex.logviewer.filters.Filter;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class KeywordSpecifyPage extends WizardPage {

	public static final String PAGE_NAME = "keyword";
	private Text keywordText;

	private final boolean replaceMode;
	private Filter filter;

	public KeywordSpecifyPage(Filter filter) {
		super(
				PAGE_NAME,
				Messages.getString("KeywordSpecifyPage.1"), Activator.createImageDescriptor("icons/enable/filter_wiz.png")); //$NON-NLS-1$
		this.replaceMode = filter != null;
		this.filter = filter;
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		setControl(composite);

		createKeywordRow(composite);
		createKeywordHintRow(composite);
	}

	/**
	 * Sets the two-column grid on the shared composite, so it must run before
	 * createKeywordHintRow, whose group spans both columns.
	 */
	private void createKeywordRow(Composite composite) {
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 20;
		composite.setLayout(layout);

		Label keywordLabel = new Label(composite, SWT.NONE);
		keywordLabel.setText(Messages.getString("KeywordSpecifyPage.3"));

		GridData gridData = new GridData();
		gridData.widthHint = 250;

		keywordText = new Text(composite, SWT.BORDER);
		keywordText.setLayoutData(gridData);
		// In replace mode the field starts with the current pattern so the user edits it rather
		// than retyping it.
		if (replaceMode) {
			keywordText.setText(filter.getPatternString());
		}
	}

	private void createKeywordHintRow(Composite parent) {
		GridData gridData = new GridData();
		// Spanning both columns puts the hint group on its own row under the label and the field.
		gridData.horizontalSpan = 2;

		Group keywordHintGroup = new Group(parent, SWT.NONE);
		keywordHintGroup.setLayoutData(gridData);
		keywordHintGroup.setText(Messages.getString("KeywordSpecifyPage.4"));

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		keywordHintGroup.setLayout(layout);

		Label label = new Label(keywordHintGroup, SWT.NONE);
		label.setText(Messages.getString("KeywordSpecifyPage.5"));

		label = new Label(keywordHintGroup, SWT.NONE);
		label.setText(Messages.getString("KeywordSpecifyPage.6"));

		label = new Label(keywordHintGroup, SWT.NONE);
		label.setText(Messages.getString("KeywordSpecifyPage.7"));
	}

	@Override
	public String getDescription() {
		return Messages.getString("KeywordSpecifyPage.8"); //$NON-NLS-1$
	}

	/**
	 * keywordText exists only after createControl; a call before that throws a
	 * NullPointerException.
	 */
	public String getKeyword() {
		return keywordText.getText();
	}

	public void setKeyword(String word) {
		keywordText.setText(word);
	}

	/**
	 * Always true, so this page never holds back Next. The keyword check is done by the wizard's
	 * canFinish.
	 */
	@Override
	public boolean isPageComplete() {
		return true;
	}

	/**
	 * Looks up the chooser page by its PAGE_NAME; this returns null if no page in the wizard has
	 * that name.
	 */
	@Override
	public IWizardPage getNextPage() {
		return getWizard().getPage(FilterActionChooserPage.PAGE_NAME);
	}
}
