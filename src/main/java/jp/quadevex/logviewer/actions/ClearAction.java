/*
 * Empties the text document shown by the view's selected log entry; when no entry is selected, run
 * does nothing.
 */
package jp.quadevex.logviewer.actions;

import jp.quadevex.logviewer.Activator;
import jp.quadevex.logviewer.views.LogViewerEntry;
import jp.quadevex.logviewer.views.LogViewerView;

import org.eclipse.jface.action.Action;

/**
 * ドキュメントをクリアするアクション.
 */
public class ClearAction extends Action {

    /**
     * Queried on every run, so the action acts on whichever tab is selected at that moment.
     */
    final LogViewerView view;


    /**
     * コンストラクタ.
     * @param view
     */
    public ClearAction(final LogViewerView view) {
        this.view = view;
        this.setText(Messages.getString("ClearAction.0")); //$NON-NLS-1$
        this.setToolTipText(Messages.getString("ClearAction.1")); //$NON-NLS-1$
        this.setDescription(Messages.getString("ClearAction.2")); //$NON-NLS-1$
        this.setEnabled(true);

        // Both icons are resolved through Activator, which needs the plug-in started; a bad path
        // gives a null descriptor.
        this.setDisabledImageDescriptor(Activator
                .createImageDescriptor("icons/disable/clear_co.gif")); //$NON-NLS-1$
        this.setImageDescriptor(Activator
                .createImageDescriptor("icons/enable/clear_co.gif")); //$NON-NLS-1$
    }


    @Override
    public void run() {
        final LogViewerEntry entry = this.view.getSelectedEntry();
        if (entry != null) {
            // Only the viewer's document is replaced, with an empty string.
            entry.getViewer().getDocument().set(""); //$NON-NLS-1$
        }
    }
}
