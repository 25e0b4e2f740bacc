/*
 * Removes the selected log entry after the user confirms a question naming its file. On Yes it
 * tears the entry down in three steps (the entry, then the view's list, then its tab) and finally
 * saves the view state so the removal is stored; on No, or with no selection, nothing changes.
 */
package jp.quadevex.logviewer.actions;

import jp.quadevex.logviewer.Activator;
import jp.quadevex.logviewer.util.Util;
import jp.quadevex.logviewer.views.LogViewerEntry;
import jp.quadevex.logviewer.views.LogViewerView;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.CTabItem;

/**
 * 監視設定の削除アクション.
 */
public class RemoveAction extends Action {

    private final LogViewerView view;


    /**
     * コンストラクタ
     * @param view
     */
    public RemoveAction(final LogViewerView view) {
        this.setText(Messages.getString("RemoveAction.0")); //$NON-NLS-1$
        this.setToolTipText(Messages.getString("RemoveAction.1")); //$NON-NLS-1$
        this.setDescription(Messages.getString("RemoveAction.2")); //$NON-NLS-1$
        this.setEnabled(true);

        this.setDisabledImageDescriptor(Activator
                .createImageDescriptor("icons/disable/remove.gif")); //$NON-NLS-1$
        this.setImageDescriptor(Activator
                .createImageDescriptor("icons/enable/remove.gif")); //$NON-NLS-1$

        this.view = view;
    }

    @Override
    public void run() {
        final LogViewerEntry entry = this.view.getSelectedEntry();
        if (entry != null) {
            // The tab item and file name are read before dispose so the later steps still have
            // them.
            final CTabItem tabItem = entry.getTabItem();
            final String fileName = entry.getViewFile().getName();
            // openQuestion returns true only for Yes; the message is the file name wrapped by two
            // localized fragments.
            final boolean judge = MessageDialog.openQuestion(this.view.getViewSite().getShell(),
                    Messages.getString("RemoveAction.5"),  //$NON-NLS-1$
                    Messages.getString("RemoveAction.6")
                    + fileName + Messages.getString("RemoveAction.7")); //$NON-NLS-1$
            if (judge) {
                entry.dispose();
                this.view.removeEntry(entry);
                tabItem.dispose();
                // Viewのステータス保存
                try {
                    this.view.saveEntry();
                } catch (final Exception e) {
                    // A failed save is only logged; the entry is already gone from the view and
                    // its tab.
                    Util.log(IStatus.ERROR, "Remove Action", e);  //$NON-NLS-1$
                }
            }
        }
    }
}
