/*
 * Opens the filter dialog in replace mode for the view's selected log entry, so that entry's
 * filters can be changed; with no selection run does nothing.
 */
package jp.quadevex.logviewer.actions;

import jp.quadevex.logviewer.Activator;
import jp.quadevex.logviewer.dialogs.NewViewerDialog;
import jp.quadevex.logviewer.views.LogViewerEntry;
import jp.quadevex.logviewer.views.LogViewerView;

import org.eclipse.jface.action.Action;

/**
 * 編集.
 */
public class EditAction extends Action {

    final LogViewerView view;


    /**
     * コンストラクタ.
     * @param view
     */
    public EditAction(final LogViewerView view) {
        this.view = view;
        this.setText(Messages.getString("EditAction.0")); //$NON-NLS-1$
        this.setToolTipText(Messages.getString("EditAction.1")); //$NON-NLS-1$
        this.setDescription(Messages.getString("EditAction.2")); //$NON-NLS-1$
        this.setEnabled(true);

        this.setImageDescriptor(Activator
                .createImageDescriptor("icons/enable/edit.gif")); //$NON-NLS-1$
    }


    @Override
    public void run() {
        final LogViewerEntry entry = this.view.getSelectedEntry();
        if (entry != null) {
            // A non-null entry puts NewViewerDialog into replace mode, where file, interval and
            // encoding are locked and only the filter list can change.
            final NewViewerDialog dialog = new NewViewerDialog(this.view.getViewSite().getShell(), entry);
            // The dialog blocks in open, and its okPressed applies and saves the changes.
            dialog.open();
            dialog.close();
        }
    }
}
