/*
 * Offers a choice between a text-style action and a popup action through two radio buttons. Their
 * listeners record the choice in selectedFilterAction, which the wizard reads at finish. Both
 * buttons and their labels are disabled, so the choice stays at its STYLE default. The next page
 * is the text style page whatever is chosen.
 */
package jp.quadevex.logviewer.wizard;

import jp.quadevex.logviewer.Activator;
import jp.quadevex.logviewer.filters.Filter;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class FilterActionChooserPage extends WizardPage {

	public static final String PAGE_NAME = "filterAction";
	private final boolean replaceMode;
	private Filter filter;

	/**
	 * Starts at STYLE to match the radio button that createChooseButton selects.
	 */
	private SELECTED selectedFilterAction = SELECTED.STYLE;

	public FilterActionChooserPage(Filter filter) {
		super(
				PAGE_NAME,
				Messages.getString("FilterActionChooserPage.1"), Activator.createImageDescriptor("icons/enable/filter_wiz.png")); //$NON-NLS-1$
		this.replaceMode = filter != null;
		this.filter = filter;
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 20;
		composite.setLayout(layout);

		setControl(composite);

		createChooseButton(composite);
	}

	private void createChooseButton(Composite composite) {
		Group buttonGroup = new Group(composite, SWT.NONE);
		GridLayout radioLayout = new GridLayout();
		radioLayout.numColumns = 1;
		radioLayout.horizontalSpacing = 10;
		radioLayout.verticalSpacing = 5;
		buttonGroup.setLayout(radioLayout);
		buttonGroup.setText(Messages.getString("FilterActionChooserPage.3")); //$NON-NLS-1$

		Button styleRadio = new Button(buttonGroup, SWT.RADIO);
		styleRadio.setText(Messages.getString("FilterActionChooserPage.4")); //$NON-NLS-1$
		styleRadio.setSelection(true);
		// Both the plain and the default selection events record the same choice.
		styleRadio.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {
				selectedFilterAction = SELECTED.STYLE;
			}

			public void widgetSelected(SelectionEvent event) {
				selectedFilterAction = SELECTED.STYLE;
			}
		});
		// Disabled, so the user cannot change this button, and the recorded choice stays as
		// initialised.
		styleRadio.setEnabled(false);
		Label textStyleDescLabel = new Label(buttonGroup, SWT.NONE);
		textStyleDescLabel.setText(Messages
				.getString("FilterActionChooserPage.5")); //$NON-NLS-1$
		textStyleDescLabel.setEnabled(false);

		Button popupRadio = new Button(buttonGroup, SWT.RADIO);
		popupRadio.setText(Messages.getString("FilterActionChooserPage.6")); //$NON-NLS-1$
		popupRadio.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {
				selectedFilterAction = SELECTED.POPUP;
			}

			public void widgetSelected(SelectionEvent event) {
				selectedFilterAction = SELECTED.POPUP;
			}
		});
		// Also disabled, so POPUP is never recorded through the page.
		popupRadio.setEnabled(false);

		Label popupDescLabel = new Label(buttonGroup, SWT.NONE);
		popupDescLabel
				.setText(Messages.getString("FilterActionChooserPage.7")); //$NON-NLS-1$
		popupDescLabel.setEnabled(false);
	}

	@Override
	public IWizardPage getNextPage() {
		IWizard wizard = getWizard();
		IWizardPage page;

		// Every branch, default included, looks up the text style page by its PAGE_NAME; if no
		// page in the wizard has that name, this returns null.
		switch (selectedFilterAction) {
		case STYLE:
			page = wizard.getPage(TextStylePage.PAGE_NAME);
			break;
		case POPUP:
			page = wizard.getPage(TextStylePage.PAGE_NAME);
			break;
		default:
			page = wizard.getPage(TextStylePage.PAGE_NAME);
			break;
		}

		return page;
	}

	/**
	 * Read by CreateFilterWizard.performFinish to decide which action to attach.
	 */
	public SELECTED getSelectedFilterAction() {
		return selectedFilterAction;
	}

	@Override
	public String getDescription() {
		return Messages.getString("FilterActionChooserPage.8"); //$NON-NLS-1$
	}

	/**
	 * Package-private, so only classes in this package, such as the wizard, can name the choices.
	 */
	enum SELECTED {
		STYLE, POPUP
	}
}
