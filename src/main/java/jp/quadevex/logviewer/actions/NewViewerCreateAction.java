/*
 * Opens NewViewerDialog in new mode; on OK the dialog itself builds the entry, adds it to the
 * view, starts watching and saves the view state.
 */
package jp.quadevex.logviewer.actions;

import jp.quadevex.logviewer.Activator;
import jp.quadevex.logviewer.dialogs.NewViewerDialog;
import jp.quadevex.logviewer.views.LogViewerView;

import org.eclipse.jface.action.Action;

/**
 * 新規モニタ追加アクション..
 */
public class NewViewerCreateAction extends Action {

    final LogViewerView view;


    /**
     * コンストラクタ.
     * @param view
     */
    public NewViewerCreateAction(final LogViewerView view) {
        // The view is used only for its site's shell, which parents the dialog.
        this.view = view;
        this.setText(Messages.getString("NewViewerCreateAction.0")); //$NON-NLS-1$
        this.setToolTipText(Messages.getString("NewViewerCreateAction.1")); //$NON-NLS-1$
        this.setDescription(Messages.getString("NewViewerCreateAction.2")); //$NON-NLS-1$
        this.setEnabled(true);

        this.setImageDescriptor(Activator.createImageDescriptor("icons/enable/new.gif")); //$NON-NLS-1$
    }


    @Override
    public void run() {
        // Passing null as the entry is what selects new mode, with every field editable.
        final NewViewerDialog dialog = new NewViewerDialog(this.view.getViewSite().getShell(), null);
        dialog.open();
        dialog.close();
    }
}
