package jp.quadevex.logviewer.wedget;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Supplies the filter table's rows: the input is the dialog's List of Filter.
 */
public class FilterTableContentProvider implements IStructuredContentProvider {

	public Object[] getElements(Object inputElement) {
		return ((List<?>) inputElement).toArray();
	}
}
