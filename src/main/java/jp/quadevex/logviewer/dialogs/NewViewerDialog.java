/*
 * Creates a new watched log entry or, when the constructor gets an existing entry, changes only
 * that entry's filters (replace mode). createDialogArea builds a file row, an interval and
 * encoding row, a date-pattern hint and a filter table on a five-column grid. Each table item
 * carries its Filter as data, and okPressed reads filters back from the items, so table order
 * becomes filter order. In new mode okPressed builds a config, then creates, adds and starts an
 * entry; in replace mode it swaps the entry's filters. Both modes then save view state through the
 * view registered in Activator.
 */
package jp.quadevex.logviewer.dialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.logviewer.Activator;
import jp.quadevex.logviewer.filters.Filter;
import jp.quadevex.logviewer.util.Util;
import jp.quadevex.logviewer.views.LogViewerEntry;
import jp.quadevex.logviewer.views.LogViewerEntryConfig;
import jp.quadevex.logviewer.views.LogViewerView;
import jp.quadevex.logviewer.wedget.FilterTableContentProvider;
import jp.quadevex.logviewer.wedget.FilterTableLabelProvider;
import jp.quadevex.logviewer.wizard.CreateFilterWizard;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * モニタオブジェクト作成ダイアログ.
 */
public class NewViewerDialog extends Dialog {

    /**
     * True when editing an existing entry; the file, interval and encoding widgets are then filled
     * from it and disabled.
     */
    private final boolean replaceMode;
    /**
     * Null in new mode, and only used when replaceMode is true.
     */
    private final LogViewerEntry entry;

    // wigets
    private Combo fileCombo;
    /**
     * The three-character limit keeps the value between 0 and 999.
     */
    private Text intervalText;
    private Combo encCombo;

    private TableViewer tableViewer;
    /**
     * Stays the viewer's empty input; tableViewer.add and the table's own remove calls change only
     * the displayed items, which is why okPressed reads the items instead of this list.
     */
    private List<Filter> filterList;

    /**
     * コンストラクタ.
     * @param shell
     * @param entry 置き換えモードの場合、LogViewerEntryを設定
     */
    public NewViewerDialog(final Shell shell, final LogViewerEntry entry) {
        super(shell);
        this.replaceMode = (entry != null);
        this.entry = entry;
    }

    @Override
    protected void okPressed() {
        // The raw text may hold a date pattern and is stored unchanged in the config beside the
        // expanded file.
        final String originalFilePath = this.fileCombo.getText();
        final String intervalString = this.intervalText.getText();
        final String encoding = this.encCombo.getText();

        // Any empty field returns early without calling super, so the dialog stays open and
        // nothing is applied.
        if (originalFilePath.equals("") || intervalString.equals("") || encoding.equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }

        // Util.convertDatePattern turns the entered pattern into the concrete path that the File
        // points at.
        final String filePath = Util.convertDatePattern(originalFilePath);
        final File file = new File(filePath);
        // The verify listener allows only digits, typed or pasted, and the text holds at most 3
        // characters.
        final int interval = Integer.parseInt(intervalString);

        // Requires a view registered via Activator.setViewer; the same view is used for creating,
        // refreshing and saving.
        final LogViewerView view = Activator.getViewer();

        if (this.replaceMode) {
            // クリア
            this.entry.clearFilter();

            // リプレースモード
            for (final TableItem item : this.tableViewer.getTable().getItems()) {
                // Items are walked in table order, so that order, including any reordering from
                // edits, becomes the entry's filter order.
                final Filter filter = (Filter) item.getData();
                this.entry.addFilter(filter);
            }
            // Refresh runs after all filters are added, so it sees the complete new list.
            Activator.getViewer().refresh(this.entry);
            Activator.getViewer().scroll(this.entry);
        } else {
            // 新規モード
            final List<Filter> fl = new ArrayList<Filter>();
            for (final TableItem item : this.tableViewer.getTable().getItems()) {
                final Filter filter = (Filter) item.getData();
                fl.add(filter);
            }

            // TODO とりあえず、1件名前を取る.
            String filterName = ""; //$NON-NLS-1$
            // Only the first filter's name goes into the config; for example, filters ERROR then
            // WARN give ERROR, and an empty table gives an empty name.
            if (fl.size() > 0) {
                filterName = fl.get(0).getName();
            }


            final LogViewerEntryConfig config = new LogViewerEntryConfig(originalFilePath, file,
        		                     filterName, encoding, interval);
            // The entry is created, then added to the view, then started, so it is registered
            // before watching begins.
            final LogViewerEntry entry = view.createEntry(config, fl);
            view.addEntry(entry);
            // モニタ開始
            entry.watchStart();
        }

        // Viewのステータス保存
        try {
            // Saving runs in both modes; a failure is only logged and the dialog still closes.
            view.saveEntry();
        } catch (final Exception e) {
            Util.log(IStatus.ERROR, LogViewerView.CONF_FILE + " save error.", e); //$NON-NLS-1$
        }

        // Reached only after validation; closes the dialog with the OK return code.
        super.okPressed();
    }

    @Override
    protected void cancelPressed() {
        // Cancel closes without touching the entry or the view.
        super.cancelPressed();
    }

    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        if (this.replaceMode) {
            newShell.setText(Messages.getString("NewViewerDialog.5")); //$NON-NLS-1$
        } else {
            newShell.setText(Messages.getString("NewViewerDialog.6")); //$NON-NLS-1$
        }
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        final Composite composite = (Composite) super.createDialogArea(parent);

        final GridLayout layout = new GridLayout();
        // Five columns fit the file row: a label, a combo spanning three, and the browse button.
        // The interval row uses four cells, so the hint group, spanning five, wraps to its own
        // row.
        layout.numColumns = 5;
        layout.horizontalSpacing = 10;
        composite.setLayout(layout);

        // Call order sets the grid order of the rows.
        this.createFileSelectionRow(composite);
        this.createIntervalRow(composite);
        this.createFileHint(composite);
        this.createFilterRow(composite);

        return composite;
    }

    /**
     * ファイル選択行を生成.
     * @param parent
     */
    private void createFileSelectionRow(final Composite parent) {
        GridData gridData = new GridData();
        gridData.horizontalSpan = 3;
        gridData.grabExcessHorizontalSpace = true;
        gridData.widthHint = 300;
        gridData.horizontalAlignment = SWT.FILL;

        // ファイルパス
        new Label(parent, SWT.NONE).setText(Messages.getString("NewViewerDialog.7")); //$NON-NLS-1$
        this.fileCombo = new Combo(parent, SWT.FILL);
        this.fileCombo.setLayoutData(gridData);

        // 選択ダイアログボタン
        final Button chooserButton = new Button(parent, SWT.PUSH);
        chooserButton.setText(Messages.getString("NewViewerDialog.8")); //$NON-NLS-1$
        // In replace mode the original path, pattern included, is shown but cannot be changed.
        if (this.replaceMode) {
            this.fileCombo.setEnabled(false);
            chooserButton.setEnabled(false);
            this.fileCombo.setText(this.entry.getOriginalFilePath());
        }

        // ファイル選択ボタンリスナーを登録
        chooserButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                final FileDialog dialog = new FileDialog(getShell(), SWT.SINGLE);
                dialog.open();
                // The chosen folder and name are joined with the platform separator, for example
                // /var/log and app.log give /var/log/app.log; an empty name leaves the combo as it
                // was.
                if (dialog.getFileName().length() > 0) {
                    NewViewerDialog.this.fileCombo.setText(dialog.getFilterPath() + File.separator + dialog.getFileName());
                }
            }
        });
    }

    /**
     * 日付パターンのヒントを設置
     * @param parent
     */
    private void createFileHint(final Composite parent) {
        // ファイルヒントグループ
        final Group fileHintGroup = new Group(parent, SWT.NONE);
        fileHintGroup.setText(Messages.getString("NewViewerDialog.9")); //$NON-NLS-1$
        final GridLayout glayout = new GridLayout(1, false);
        fileHintGroup.setLayout(glayout);
        GridData gdata = new GridData();
        // Spanning all five columns puts the hint on a full row of its own.
        gdata.horizontalSpan = 5;
        gdata.grabExcessHorizontalSpace = true;
        gdata.horizontalAlignment = SWT.FILL;
        fileHintGroup.setLayoutData(gdata);


        new Label(fileHintGroup, SWT.NONE).setText(Messages.getString("NewViewerDialog.10")); //$NON-NLS-1$
        new Label(fileHintGroup, SWT.NONE).setText(Messages.getString("NewViewerDialog.11")); //$NON-NLS-1$
    }

    /**
     * フィルタを設定する.
     * @param parent
     */
    private void createFilterRow(final Composite parent) {
        // フィルターグループ
        final Group filterGroup = new Group(parent, SWT.NONE);
        filterGroup.setText(Messages.getString("NewViewerDialog.12")); //$NON-NLS-1$
        // Two columns: the table on the left and the buttons on the right.
        final GridLayout glayout = new GridLayout(2, false);
        filterGroup.setLayout(glayout);
        GridData gdata = new GridData();
        gdata.horizontalSpan = 5;
        gdata.grabExcessHorizontalSpace = true;
        gdata.horizontalAlignment = SWT.FILL;
        filterGroup.setLayoutData(gdata);

        // SWT.SINGLE keeps selection to one row, which the edit and remove buttons rely on.
        this.tableViewer = new TableViewer(filterGroup, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION
                | SWT.BORDER);

        this.filterList = new ArrayList<Filter>();

        final Table filterTable = this.tableViewer.getTable();
        this.tableViewer.setContentProvider(new FilterTableContentProvider());
        this.tableViewer.setLabelProvider(new FilterTableLabelProvider(filterTable));
        // Property names line up by index with the two columns and the two cell editors: check box
        // first, name second.
        final String[] properties = { "check", "text" }; //$NON-NLS-1$ //$NON-NLS-2$
        this.tableViewer.setColumnProperties(properties);
        this.tableViewer.setCellEditors(new CellEditor[] { new CheckboxCellEditor(filterTable), new TextCellEditor(filterTable) });
        // The input list stays empty; rows come only from tableViewer.add.
        this.tableViewer.setInput(this.filterList);
        this.tableViewer.setCellModifier(new ICellModifier() {
            public boolean canModify(final Object element, final String property) {
                // Only the enabled flag is edited in place; names change through the edit button's
                // wizard.
                return property.equals("check"); //$NON-NLS-1$
            }

            public Object getValue(final Object element, final String property) {
                final Filter filter = (Filter) element;
                if (property.equals("check")) { //$NON-NLS-1$
                    return filter.isEnabled();
                } else if (property.equals("text")) { //$NON-NLS-1$
                    return filter.getName();
                }
                return null;
            }

            public void modify(final Object element, final String property, final Object value) {
                // Unlike getValue, modify receives the TableItem, so the Filter is taken from its
                // data.
                final TableItem item = (TableItem) element;
                final Filter filter = (Filter) item.getData();

                if (property.equals("check")) { //$NON-NLS-1$
                    filter.setEnabled(((Boolean) value).booleanValue());
                    // The Filter object itself is changed, and update redraws its row with the new
                    // state.
                    NewViewerDialog.this.tableViewer.update(filter, null);
                }
            }
        });

        filterTable.setHeaderVisible(true);
        filterTable.setLinesVisible(true);

        TableColumn column = new TableColumn(filterTable, SWT.CENTER, 0);
        column.setWidth(30);
        column.setText(Messages.getString("NewViewerDialog.19")); //$NON-NLS-1$

        column = new TableColumn(filterTable, SWT.LEFT, 1);
        column.setWidth(250);
        column.setText(Messages.getString("NewViewerDialog.20")); //$NON-NLS-1$

        gdata = new GridData(GridData.GRAB_HORIZONTAL);
        gdata.grabExcessHorizontalSpace = true;
        gdata.horizontalAlignment = SWT.FILL;
        gdata.verticalAlignment = SWT.FILL;
        // With a vertical span of three, the first three buttons stack beside the table in the
        // right column; the fourth button goes to the next row, under the table.
        gdata.verticalSpan = 3;
        filterTable.setLayoutData(gdata);

        // 追加ボタン
        final Button newButton = new Button(filterGroup, SWT.PUSH);
        newButton.setText(Messages.getString("NewViewerDialog.21")); //$NON-NLS-1$
        newButton.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        newButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                // A null filter opens the wizard blank; on OK the new filter is appended to the
                // end of the table.
                final CreateFilterWizard wizard = new CreateFilterWizard(null);
                final WizardDialog dialog = new WizardDialog(getShell(), wizard);
                final int result = dialog.open();
                if (result == IDialogConstants.OK_ID) {
                    final Filter filter = wizard.getFilter();
                    NewViewerDialog.this.tableViewer.add(filter);
                }
                // The wizard is disposed whether the dialog ended with OK or not.
                wizard.dispose();
            }
        });

        // 編集ボタン
        final Button editButton = new Button(filterGroup, SWT.PUSH);
        editButton.setText(Messages.getString("NewViewerDialog.22")); //$NON-NLS-1$
        editButton.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        // Starts disabled and is enabled by the listener below whenever the selection is not
        // empty.
        editButton.setEnabled(false);
        this.tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(final SelectionChangedEvent event) {
                editButton.setEnabled(!event.getSelection().isEmpty());
            }
        });
        editButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                final TableItem[] tableItems = NewViewerDialog.this.tableViewer.getTable().getSelection();
                if (tableItems.length > 0) {
                    // テーブルの選択項目から現在設定中フィルタを取得
                    final Filter oldFilter = (Filter) tableItems[0].getData();
                    // The selected filter is passed in to prefill the wizard.
                    final CreateFilterWizard wizard = new CreateFilterWizard(oldFilter);
                    final WizardDialog dialog = new WizardDialog(getShell(), wizard);
                    final int result = dialog.open();
                    if (result == IDialogConstants.OK_ID) {
                        final Filter newFilter = wizard.getFilter();
                        // The old filter is removed and the new one appended, so an edited filter
                        // moves to the end: A, B, C with B edited becomes A, C, B.
                        NewViewerDialog.this.tableViewer.remove(oldFilter);
                        NewViewerDialog.this.tableViewer.add(newFilter);
                    }
                    wizard.dispose();
                }
            }
        });

        // 削除ボタン
        final Button removeButton = new Button(filterGroup, SWT.PUSH);
        removeButton.setText(Messages.getString("NewViewerDialog.23")); //$NON-NLS-1$
        removeButton.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        removeButton.setEnabled(false);
        this.tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(final SelectionChangedEvent event) {
                removeButton.setEnabled(!event.getSelection().isEmpty());
            }
        });
        removeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // getSelectionIndex returns -1 when no row is selected, which the check below
                // skips.
                final int index = NewViewerDialog.this.tableViewer.getTable().getSelectionIndex();
                if (index > -1) {
                    // The row is removed from the SWT table directly; since okPressed reads the
                    // items, the filter is dropped from the result.
                    NewViewerDialog.this.tableViewer.getTable().remove(index);
                }
            }
        });

        // すべて削除ボタン
        final Button removeAllButton = new Button(filterGroup, SWT.PUSH);
        removeAllButton.setText(Messages.getString("NewViewerDialog.24")); //$NON-NLS-1$
        removeAllButton.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        removeAllButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Clears every row; confirming then leaves the entry with no filters, and in new
                // mode an empty filter name.
                NewViewerDialog.this.tableViewer.getTable().removeAll();
            }
        });

        // In replace mode the table is prefilled with the entry's current filters, after its
        // columns and buttons exist.
        if (this.replaceMode) {
            for (final Filter filter : this.entry.getFilterList()) {
                this.tableViewer.add(filter);
            }
        }
    }

    /**
     * ファイル監視間隔設定行.
     * @param parent
     */
    private void createIntervalRow(final Composite parent) {
        // 監視間隔ラベル
        final Label intervalLabel = new Label(parent, SWT.NONE);
        intervalLabel.setText(Messages.getString("NewViewerDialog.25")); //$NON-NLS-1$

        // 監視間隔テキストウィジェット
        GridData gridData = new GridData();
        gridData.widthHint = 20;
        this.intervalText = new Text(parent, SWT.BORDER);
        this.intervalText.setLayoutData(gridData);
        // Three characters cap the interval at 999; the field starts at 1.
        this.intervalText.setTextLimit(3);
        this.intervalText.setText("1"); //$NON-NLS-1$
        this.intervalText.addVerifyListener(new VerifyListener() {
            public void verifyText(final VerifyEvent event) {
                // Every inserted character, typed or pasted, must be a digit. Backspace and delete
                // insert no text, so they still work.
                boolean judge = true;
                for (final char c : event.text.toCharArray()) {
                    // A paste such as 12a is rejected as a whole, because one non-digit clears
                    // judge.
                    judge &= Character.isDigit(c);
                }
                event.doit = judge;
            }
        });

        // 文字コードラベル
        final Label encLabel = new Label(parent, SWT.NONE);
        encLabel.setText(Messages.getString("NewViewerDialog.27")); //$NON-NLS-1$

        // 文字コードコンボボックス
        this.encCombo = new Combo(parent, SWT.BORDER);
        // The first item is the JVM's default encoding, which select(0) makes the initial choice.
        this.encCombo.add(System.getProperty("file.encoding"));  //$NON-NLS-1$
        this.encCombo.add("ISO8859_1"); //$NON-NLS-1$
        this.encCombo.add("UTF-8"); //$NON-NLS-1$
        this.encCombo.add("MS932"); //$NON-NLS-1$
        this.encCombo.add("EUC_JP"); //$NON-NLS-1$
        this.encCombo.add("ISO2022JP"); //$NON-NLS-1$
        this.encCombo.select(0);

        if (this.replaceMode) {
            // The watcher's interval is divided by 1000 for display, so 5000 shows as 5.
            this.intervalText.setText(String.valueOf(this.entry.getWatcher().getInterval() / 1000L));
            final String enc = this.entry.getEncoding();
            final String[] items = this.encCombo.getItems();
            boolean lookupFlag = false;
            // The stored encoding is searched for in the list; if absent, for example UTF-16, it
            // is appended and selected so the combo still shows it.
            for (int i = 0; i < items.length; i++) {
                if (items[i].equals(enc)) {
                    this.encCombo.select(i);
                    lookupFlag = true;
                    break;
                }
            }
            if (!lookupFlag) {
                this.encCombo.add(enc);
                this.encCombo.select(this.encCombo.getItemCount() - 1);
            }
            // Interval and encoding are locked in replace mode, like the file path.
            this.intervalText.setEnabled(false);
            this.encCombo.setEnabled(false);
        }
    }
}
