/*
 * Filter action that opens an information dialog over the given shell for each matching result,
 * showing the column and the matched text.
 */
package jp.quadevex.logviewer.filters;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.widgets.Shell;

/**
 * ポップアップするフィルターアクション.
 */
public class PopupFilterAction implements FilterAction {

	/** フィルターの有効／無効 */
	private boolean enabled;
	
	/** この処理を行っているビューのSHELL */
	private final Shell shell;
	
	public PopupFilterAction(Shell shell) {
		this.shell = shell;
		this.enabled = true;
	}
	
	@Override
	public void doAction(LineStyleEvent event, FilterResult filterResult) {
		if (enabled == false) {
			return;
		}
		if (filterResult.isResult()) {
			// The column is 1-based: a match starting at index 3 is reported as column 4.
			int col = filterResult.getStart()+1;
			int start = filterResult.getStart();
			int end = filterResult.getEnd();
			// Start and end come from the same FilterResult, so this is exactly the matched part
			// of the line.
			String found = filterResult.getInput().substring(start, end);
			StringBuilder builder = new StringBuilder();
			builder.append("column:").append(col);
			builder.append(System.getProperty("line.separator"));
			builder.append("found ").append(found);
			// openInformation is modal, so notification of the remaining actions waits until the
			// user closes the dialog.
			MessageDialog.openInformation(shell, "PopupFilterAction", builder.toString());
		}		
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
