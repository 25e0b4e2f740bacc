package jp.quadevex.logviewer.wizard;

import jp.quadevex.logviewer.Activator;
import jp.quadevex.logviewer.filters.Filter;
import jp.quadevex.logviewer.filters.FilterAction;
import jp.quadevex.logviewer.filters.TextStyleFilterAction;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Third wizard page; it reads the colours and font style of the text style action, and fills them
 * in from the existing filter's first TextStyleFilterAction in replace mode.
 */
public class TextStylePage extends WizardPage {

	public static final String PAGE_NAME = "textStyle";
	private final boolean replaceMode;
	private Filter filter;

	/** The colours chosen on this page; null until one is chosen. */
	private Color foregroundColor;
	private Color backgroundColor;

	private Label foregroundSample;
	private Label backgroundSample;
	private Button boldCheck;
	private Button italicCheck;

	public TextStylePage(Filter filter) {
		super(
				PAGE_NAME,
				Messages.getString("TextStylePage.1"), Activator.createImageDescriptor("icons/enable/filter_wiz.png")); //$NON-NLS-1$
		this.replaceMode = filter != null;
		this.filter = filter;
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 20;
		composite.setLayout(layout);

		setControl(composite);

		foregroundSample = createColorRow(composite, Messages.getString("TextStylePage.3"), true); //$NON-NLS-1$
		backgroundSample = createColorRow(composite, Messages.getString("TextStylePage.4"), false); //$NON-NLS-1$

		boldCheck = new Button(composite, SWT.CHECK);
		boldCheck.setText(Messages.getString("TextStylePage.5")); //$NON-NLS-1$
		italicCheck = new Button(composite, SWT.CHECK);
		italicCheck.setText(Messages.getString("TextStylePage.6")); //$NON-NLS-1$

		if (replaceMode) {
			// Only the first TextStyleFilterAction counts, as in the filter table.
			for (FilterAction filterAction : filter.getFilterActionList()) {
				if (filterAction instanceof TextStyleFilterAction) {
					TextStyleFilterAction action = (TextStyleFilterAction) filterAction;
					if (action.getForeColor() != null) {
						setForegroundRGB(action.getForeColor().getRGB());
					}
					if (action.getBackColor() != null) {
						setBackgroundRGB(action.getBackColor().getRGB());
					}
					boldCheck.setSelection((action.getFontStyle() & SWT.BOLD) != 0);
					italicCheck.setSelection((action.getFontStyle() & SWT.ITALIC) != 0);
					break;
				}
			}
		}
	}

	/**
	 * A button that opens a ColorDialog, and a sample label that shows the chosen colour.
	 */
	private Label createColorRow(Composite composite, String text, final boolean foreground) {
		Button button = new Button(composite, SWT.PUSH);
		button.setText(text);
		final Label sample = new Label(composite, SWT.BORDER);
		GridData gridData = new GridData();
		gridData.widthHint = 40;
		sample.setLayoutData(gridData);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				ColorDialog dialog = new ColorDialog(getShell());
				Color current = foreground ? foregroundColor : backgroundColor;
				if (current != null) {
					dialog.setRGB(current.getRGB());
				}
				// null when the dialog is cancelled; the colour stays as it was.
				RGB rgb = dialog.open();
				if (rgb != null) {
					if (foreground) {
						setForegroundRGB(rgb);
					} else {
						setBackgroundRGB(rgb);
					}
				}
			}
		});
		return sample;
	}

	void setForegroundRGB(RGB rgb) {
		foregroundColor = replaceColor(foregroundColor, rgb, foregroundSample);
	}

	void setBackgroundRGB(RGB rgb) {
		backgroundColor = replaceColor(backgroundColor, rgb, backgroundSample);
	}

	/**
	 * Disposes the old colour, makes the new one and shows it on the sample.
	 */
	private Color replaceColor(Color old, RGB rgb, Label sample) {
		if (old != null) {
			old.dispose();
		}
		Color color = new Color(sample.getDisplay(), rgb);
		sample.setBackground(color);
		return color;
	}

	public Color getForegroundColor() {
		return foregroundColor;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Works only after createControl has built the check boxes.
	 */
	public int getFontStyle() {
		int fontStyle = SWT.NORMAL;
		if (boldCheck.getSelection()) {
			fontStyle |= SWT.BOLD;
		}
		if (italicCheck.getSelection()) {
			fontStyle |= SWT.ITALIC;
		}
		return fontStyle;
	}

	@Override
	public String getDescription() {
		return Messages.getString("TextStylePage.2"); //$NON-NLS-1$
	}

	@Override
	public void dispose() {
		super.dispose();
		// The wizard copies the colours into new ones on finish, so these are this page's own.
		if (foregroundColor != null) {
			foregroundColor.dispose();
		}
		if (backgroundColor != null) {
			backgroundColor.dispose();
		}
	}
}
