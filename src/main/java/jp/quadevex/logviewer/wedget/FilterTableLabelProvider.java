/*
 * Fills a two-column table of filters: the first column shows an enabled or disabled icon, and the
 * second shows the filter's name. The name is drawn in the foreground, background and font style
 * of the filter's first text-style action. Each element is cast to Filter, so the table's content
 * must hold only filters. Icons are made once in the constructor and fonts on first need, one per
 * style, and dispose releases both.
 */
package jp.quadevex.logviewer.wedget;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quadevex.logviewer.Activator;
import jp.quadevex.logviewer.filters.Filter;
import jp.quadevex.logviewer.filters.FilterAction;
import jp.quadevex.logviewer.filters.TextStyleFilterAction;

import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;

public class FilterTableLabelProvider extends LabelProvider implements
		ITableLabelProvider, ITableColorProvider, ITableFontProvider {

	/**
	 * Kept only to reach the Display when getFont builds a font.
	 */
	private final Table table;

	// column
	private static final int COLUMN_ENABLED = 0;
	private static final int COLUMN_NAME = 1;

	private final Image enableImage;
	private final Image disableImage;

	/** Fonts made by getFont, one per font style, disposed with this provider. */
	private final Map<Integer, Font> fonts = new HashMap<Integer, Font>();

	/**
	 * Both icons are created once here, shared by every row and disposed with this provider.
	 */
	public FilterTableLabelProvider(Table table) {
		this.table = table;
		this.enableImage = Activator.createImageDescriptor(
				"icons/enable/enabled_co.gif").createImage();
		this.disableImage = Activator.createImageDescriptor(
				"icons/disable/disabled_co.gif").createImage();
	}

	/**
	 * Only the enabled column gets an icon; any other column returns null and shows none.
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		Filter filter = (Filter) element;
		Image image = null;

		switch (columnIndex) {
		case COLUMN_ENABLED:
			if (filter.isEnabled()) {
				image = enableImage;
			} else {
				image = disableImage;
			}
			break;
		}
		return image;
	}

	/**
	 * Only the name column has text; the icon column returns null.
	 */
	public String getColumnText(Object element, int columnIndex) {
		Filter filter = (Filter) element;
		String text = null;

		switch (columnIndex) {
		case COLUMN_NAME:
			text = filter.getName();
			break;
		}
		return text;
	}

	/**
	 * Uses the foreground of the first TextStyleFilterAction in the list and ignores any later
	 * ones. A null list, a filter with no such action or any column but the name yields null,
	 * which leaves the table's default color.
	 */
	public Color getForeground(Object element, int columnIndex) {
		Filter filter = (Filter) element;
		List<FilterAction> filterActionList = filter.getFilterActionList();
		if (filterActionList == null) {
			return null;
		}

		Color color = null;
		switch (columnIndex) {
		case COLUMN_NAME:
			for (FilterAction filterAction : filterActionList) {
				if (filterAction instanceof TextStyleFilterAction) {
					TextStyleFilterAction action = (TextStyleFilterAction) filterAction;
					color = action.getForeColor();
					break;
				}
			}
			break;
		}
		return color;
	}

	/**
	 * Same search as getForeground, returning that first action's background color instead.
	 */
	public Color getBackground(Object element, int columnIndex) {
		Filter filter = (Filter) element;
		List<FilterAction> filterActionList = filter.getFilterActionList();
		if (filterActionList == null) {
			return null;
		}

		Color color = null;
		switch (columnIndex) {
		case COLUMN_NAME:
			for (FilterAction filterAction : filterActionList) {
				if (filterAction instanceof TextStyleFilterAction) {
					TextStyleFilterAction action = (TextStyleFilterAction) filterAction;
					color = action.getBackColor();
					break;
				}
			}
			break;
		}
		return color;
	}

	/**
	 * Fonts are cached by style value, so rows sharing a style share one Font; for example, two
	 * filters with the same bold style get the same instance.
	 */
	public Font getFont(Object element, int columnIndex) {
		Filter filter = (Filter) element;
		List<FilterAction> filterActionList = filter.getFilterActionList();
		if (filterActionList == null) {
			return null;
		}

		Font font = null;
		switch (columnIndex) {
		case COLUMN_NAME:
			for (FilterAction filterAction : filterActionList) {
				if (filterAction instanceof TextStyleFilterAction) {
					TextStyleFilterAction action = (TextStyleFilterAction) filterAction;
					// A Font is built once per style, using the system font's face and height
					// with the action's style.
					font = fonts.get(action.getFontStyle());
					if (font == null) {
						Display display = table.getDisplay();
						// The first FontData entry of the system font supplies the face and
						// height; only the style comes from the action.
						FontData[] data = display.getSystemFont().getFontData();
						FontData fontData = new FontData(data[0].getName(),
								data[0].getHeight(), action.getFontStyle());
						font = new Font(display, fontData);
						fonts.put(action.getFontStyle(), font);
					}
					break;
				}
			}
			break;
		}
		return font;
	}

	/**
	 * Frees both icons and every cached font; the colors handed out belong to the actions and are
	 * not disposed here.
	 */
	@Override
	public void dispose() {
		enableImage.dispose();
		disableImage.dispose();
		for (Font font : fonts.values()) {
			font.dispose();
		}
		super.dispose();
	}
}
