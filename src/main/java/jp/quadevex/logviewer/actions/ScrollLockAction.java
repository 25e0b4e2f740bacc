/*
 * Check-style action that shows and toggles scroll lock for the selected log entry. Its checked
 * state is kept as the inverse of the entry's scroll flag: a tab-selection listener resyncs it
 * when the user switches tabs, and run flips the flag and updates the check to match.
 */
package jp.quadevex.logviewer.actions;

import jp.quadevex.logviewer.Activator;
import jp.quadevex.logviewer.views.LogViewerEntry;
import jp.quadevex.logviewer.views.LogViewerView;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * スクロールロックアクション.
 */
public class ScrollLockAction extends Action {

    final LogViewerView view;

    public ScrollLockAction(final LogViewerView view) {
        this.view = view;
        this.setText(Messages.getString("ScrollLockAction.0")); //$NON-NLS-1$
        this.setToolTipText(Messages.getString("ScrollLockAction.1")); //$NON-NLS-1$
        this.setDescription(Messages.getString("ScrollLockAction.2")); //$NON-NLS-1$
        this.setEnabled(true);

        this.setDisabledImageDescriptor(Activator
                .createImageDescriptor("icons/disable/lock_co.gif")); //$NON-NLS-1$
        this.setImageDescriptor(Activator
                .createImageDescriptor("icons/enable/lock_co.gif")); //$NON-NLS-1$

        // Starts unchecked, meaning scrolling, until a tab selection or run sets it.
        this.setChecked(false);

        // check on the scroll lock if selected.
        view.getTabFolder().addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(final SelectionEvent event) {
                final LogViewerEntry entry = view.getSelectedEntry();
                final boolean scroll = entry.isScroll();
                ScrollLockAction.this.setChecked(!scroll);
            }
            // Switching tabs shows that tab's state: an entry with scroll true leaves the button
            // unchecked.
            public void widgetSelected(final SelectionEvent event) {
                final LogViewerEntry entry = view.getSelectedEntry();
                final boolean scroll = entry.isScroll();
                ScrollLockAction.this.setChecked(!scroll);
            }
        });
    }

    @Override
    public void run() {
        final LogViewerEntry entry = this.view.getSelectedEntry();
        if (entry != null) {
            // For example, scroll true becomes false, and the button turns checked to show the
            // lock is on.
            final boolean scroll = !entry.isScroll();
            entry.setScroll(scroll);
            this.setChecked(!scroll);
        }
    }
}
