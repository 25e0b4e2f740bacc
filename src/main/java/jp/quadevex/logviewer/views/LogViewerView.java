/*
 * Eclipse view that shows each configured log file in its own tab of a CTabFolder and tails the
 * file as it grows. createPartControl builds the folder, loads saved entries from config.xml in
 * the plug-in state location, registers the toolbar actions and starts a watcher thread for each
 * enabled entry. createEntry ties a tab to a SourceViewer, a TextFileWatcher and filter-based line
 * styling. Watcher updates are run on the UI thread, where they are appended, scrolled into view
 * and reflected in the file information line. saveEntry writes the current entry list back to the
 * same file.
 */
package jp.quadevex.logviewer.views;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.quadevex.logviewer.Activator;
import jp.quadevex.logviewer.actions.ClearAction;
import jp.quadevex.logviewer.actions.EditAction;
import jp.quadevex.logviewer.actions.NewViewerCreateAction;
import jp.quadevex.logviewer.actions.RemoveAction;
import jp.quadevex.logviewer.actions.ScrollLockAction;
import jp.quadevex.logviewer.filters.Filter;
import jp.quadevex.logviewer.filters.FilterResult;
import jp.quadevex.logviewer.util.Util;
import jp.quadevex.logviewer.util.XmlUtil;
import jp.quadevex.logviewer.watchers.TextFileWatcher;
import jp.quadevex.logviewer.watchers.TextUpdateEvent;
import jp.quadevex.logviewer.watchers.TextUpdateListener;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.jface.text.source.OverviewRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.internal.editors.text.EditorsPlugin;
import org.eclipse.ui.part.ViewPart;

/**
 * このViewはログファイルを表示します。
 * 
 * 対象となるログファイルには複数のファイルを登録できます。
 * 
 * 登録されたログファイルはCTabFolderで個別に表示できます。
 */
public class LogViewerView extends ViewPart {

	/**
	 * 定義ファイル名
	 */
	public static final String CONF_FILE = "config.xml";

	/**
	 * TabFolder
	 */
	private CTabFolder tabFolder;

	/** ログ1項目1項目のエントリー */
	private List<LogViewerEntry> entryList;

	/***
	 * マーキングタイプ
	 */
	public static final String ANNO_TYPE = "com.mycompany.element";

	/***
	 * マーキング・ハイライト
	 */
	public static final String ANNO_KEY_HIGHLIGHT = "annotateElemHighlight";

	public static final String ANNO_KEY_OVERVIEW = "annotateElemOverviewRuler";
	public static final String ANNO_KEY_VERTICAL = "annotateElemVertialRuler";
	public static final String ANNO_KEY_TEXT = "annotateElemText";

	public static final String ANNO_KEY_COLOR = "annotateElemColor";


	/**
	 * コンストラクタ
	 */
	public LogViewerView() {
		// Registers this instance with Activator when the view is constructed, before
		// createPartControl runs.
		Activator.setViewer(this);
	}

	/**
	 * LogViewの開始処理
	 */
	public void createPartControl(Composite parent) {
		// The field list must exist before any entry is added; the local list declared further
		// down shadows it only inside this method.
		this.entryList = new ArrayList<LogViewerEntry>();

		tabFolder = new CTabFolder(parent, SWT.NONE);
		// Selecting a tab, whether by a normal or a default selection, refreshes the content
		// description with that tab's file size and modification time.
		tabFolder.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent event) {
				LogViewerEntry entry = getSelectedEntry();
				File viewFile = entry.getViewFile();
				dispInfoViewFile(viewFile);
			}

			public void widgetSelected(SelectionEvent event) {
				LogViewerEntry entry = getSelectedEntry();
				File viewFile = entry.getViewFile();
				dispInfoViewFile(viewFile);
			}
		});
		Display display = Display.getCurrent();
		// Gradient across the selected tab: it starts at the title background, reaches the title
		// gradient color at 60% and the widget background at 100%.
		tabFolder.setSelectionBackground(new Color[] {
				display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND),
				display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT),
				display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND) }, new int[] { 60, 100 });
		tabFolder.setSelectionForeground(display.getSystemColor(SWT.COLOR_TITLE_FOREGROUND));

		tabFolder.addCTabFolder2Listener(new CTabFolder2Adapter() {

			@Override
			public void close(CTabFolderEvent event) {
				super.close(event);

				// Matches entries by identity against the folder's currently selected tab.
				CTabFolder tabFolder = (CTabFolder)event.getSource();
				CTabItem tabItem = tabFolder.getSelection();
				for (LogViewerEntry entry : entryList) {
					if (entry.getTabItem() == tabItem) {
						// dispose removes the entry from entryList, so stop iterating
						entry.dispose();
						break;
					}
				}
			}
		});

		// Entries read from the file; stays null when anything below throws, and then no entries
		// are added.
		List<LogViewerEntry> entryList = null;
		InputStream in = null;
		try {
			IPath path = Activator.getDefault().getStateLocation();
			path = path.addTrailingSeparator();
			path = path.append(CONF_FILE);

			File f = path.toFile();

			// On first run the file is created and filled with what XmlUtil writes for a null
			// entry list before it is read.
			if (!f.exists()) {
				if (f.createNewFile()) {
					OutputStream out = null;
					try {
						out = new FileOutputStream(f);
						XmlUtil.saveEntryList(null, out);
					} finally {
						if (out != null) {
							out.close();
						}
					}
				} else {
					Util.log(IStatus.ERROR, CONF_FILE + " create error.", null);
				}
			}

			in = new FileInputStream(f);
			// Any exception while locating, creating or parsing the file is logged and leaves the
			// local list null.
			entryList = XmlUtil.createEntryList(in, this);

		} catch (Exception e) {
			Util.log(IStatus.ERROR, CONF_FILE + " read error.", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Util.log(IStatus.ERROR, CONF_FILE + " close error.", e);
				}
			}
		}

		// The actions must be registered with Activator before contributeToActionBars looks them
		// up by key.
		createActions();

		if (entryList != null) {
			// Each loaded entry joins the field list; only the enabled ones get a watcher thread
			// started.
			for (LogViewerEntry entry : entryList) {
				addEntry(entry);

				if (entry.isEnabled()) {
					entry.watchStart();
				}
			}
		}

		contributeToActionBars();
	}

	public CTabFolder getTabFolder() {
		return tabFolder;
	}

	public void dispInfoViewFile(File viewFile) {
		if (viewFile == null) {
			return;
		}
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long size = viewFile.length();
		long modified = viewFile.lastModified();

		StringBuilder builder = new StringBuilder();
		builder.append(" - File Information -  ");
		builder.append("[ ").append(viewFile.getName()).append("    ");
		builder.append("Last Modified : ").append(dateFormat.format(new Date(modified))).append("    ");
		builder.append("Size : ");
		// Integer division with strict thresholds: 2,500,000 bytes gives 2 Mbytes, 5,000 gives 4
		// Kbytes, and exactly 1024 shows as 1024 bytes.
		if (size > 1024 * 1024) {
			builder.append((size / (1024 * 1024))).append(" Mbytes ");
		} else if (size > 1024) {
			builder.append((size / 1024)).append(" Kbytes ");
		} else {
			builder.append(size).append(" bytes ");
		}
		builder.append("]");
		setContentDescription(builder.toString());
	}

	private void createActions() {
		Activator.addAction("new", new NewViewerCreateAction(this));
		Activator.addAction("edit", new EditAction(this));
		Activator.addAction("remove", new RemoveAction(this));
		Activator.addAction("clear", new ClearAction(this));
		Activator.addAction("scrollLock", new ScrollLockAction(this));
	}

	/**
	 * Add items to the menu and tool bar.
	 */
	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();

		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalPullDown(IMenuManager manager) {
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		// Toolbar order is new, edit, remove, then the additions separator, then clear and scroll
		// lock, each fetched by the key used in createActions.
		manager.add(Activator.getAction("new"));
		manager.add(Activator.getAction("edit"));
		manager.add(Activator.getAction("remove"));

		manager.add(new Separator("additions"));

		manager.add(Activator.getAction("clear"));
		manager.add(Activator.getAction("scrollLock"));
	}

	@Override
	public void setFocus() {
		tabFolder.setFocus();
	}

	/**
	 * 選択されているログ表示エントリーを取得
	 * 
	 * @return
	 */
	public LogViewerEntry getSelectedEntry() {
		// Identity comparison against the selected tab; returns null when no tab is selected or no
		// entry owns the selected one.
		CTabItem tabItem = tabFolder.getSelection();
		for (LogViewerEntry entry : entryList) {
			if (entry.getTabItem() == tabItem) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * ログ表示エントリーを追加
	 * 
	 * @return
	 */
	public boolean addEntry(LogViewerEntry entry) {
		synchronized (entryList) {
			return entryList.add(entry);
		}
	}

	public LogViewerEntry getEntry(String entryName) {
		synchronized (entryList) {
			for (LogViewerEntry entry : entryList) {
				// The first entry whose name matches is returned; entryName must not be null,
				// because equals is called on it.
				if (entryName.equals(entry.getName())) {
					return entry;
				}
			}
		}
		return null;
	}

	public void removeEntry(LogViewerEntry entry) {
		synchronized (entryList) {
			// A null entry is ignored, and an entry that is not in the list leaves it unchanged.
			if (entry != null) {
				entryList.remove(entry);
			}
		}
	}

	/**
	 * エントリーを作成
	 * 
	 * @param config
	 *            エントリーの設定
	 * @param filterList
	 *            フィルタ設定
	 * @return
	 */
	public LogViewerEntry createEntry(LogViewerEntryConfig config,
			List<Filter> filterList) {

		CTabFolder tabFolder = getTabFolder();
		// The new tab shows the file name, carries the absolute path as its tooltip and is
		// selected right after the listener is attached.
		CTabItem tabItem_ = new CTabItem(tabFolder, SWT.NONE);
		tabItem_.setToolTipText(config.getAbsoluteFilePath());
		tabItem_.setText(config.getFileName());
		tabItem_.addDisposeListener(new DisposeListener() {

			// Whenever the tab is disposed, the entry that owns it is looked up by identity,
			// disposed and removed from entryList.
			public void widgetDisposed(DisposeEvent e) {
				CTabItem tabItem = (CTabItem)e.getSource();

				LogViewerEntry tmpEntry = null;
				for (LogViewerEntry entry : entryList) {
					if (entry.getTabItem() == tabItem) {
						tmpEntry = entry;
						break;
					}
				}
				tmpEntry.dispose();

				removeEntry(tmpEntry);
			}
		});

		tabFolder.setSelection(tabItem_);

		Display display = Display.getCurrent();

		CompositeRuler compositeRuler = new CompositeRuler();
		// Line numbers are drawn in a light grey (230, 230, 230) column at ruler position 0.
		LineNumberRulerColumn lineNumberRulerColumn = new LineNumberRulerColumn();
		lineNumberRulerColumn.setBackground(new Color(display, 230, 230, 230));
		compositeRuler.addDecorator(0, lineNumberRulerColumn);

		ISharedTextColors sharedTextColors = EditorsPlugin.getDefault()
				.getSharedTextColors();
		// Overview ruler 12 pixels wide, with no annotation access object, using the editors'
		// shared colors.
		IOverviewRuler overviewRuler = new OverviewRuler(null, 12,
				sharedTextColors);

		IDocument document = new Document();

		AnnotationModel annotationModel = new AnnotationModel();
		// The annotation model is connected to the same document that becomes the viewer's input
		// below.
		annotationModel.connect(document);

		SourceViewer viewer = new SourceViewer(tabFolder, compositeRuler, overviewRuler, true,
				SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		viewer.configure(new SourceViewerConfiguration());
		tabItem_.setControl(viewer.getControl());

		viewer.setInput(document);

		// The watcher is only constructed here; it starts polling once watchStart runs it on its
		// own thread.
		TextFileWatcher watcher = new TextFileWatcher(config.getFile(), config
				.getInterval() * 1000L, config.getEncoding());

		final LogViewerEntry entry = new LogViewerEntry(config, viewer, filterList,
				watcher, tabItem_);

		viewer.getTextWidget().addLineStyleListener(new LineStyleListener() {

			// StyledText calls this for each line it renders: every filter in a fresh snapshot is
			// tried on the line text, and each filter that matches is handed the event and its
			// result.
			public void lineGetStyle(LineStyleEvent event) {
				for (Filter filter : entry.getFilterList()) {
					FilterResult result = filter.find(event.lineText);
					if (result.isResult()) {
						filter.notifyMatches(event, result);
					}
				}
			}
		});

		watcher.addTextUpdateListener(new TextUpdateListener() {

			public void textUpdated(final TextUpdateEvent e) {
				final List<String> updateLine = e.getAppendLine();
				// asyncExec runs the widget updates on the display's UI thread and returns without
				// waiting, so whoever calls textUpdated is not blocked.
				display.asyncExec(new Runnable() {

					public void run() {
						SourceViewer viewer = entry.getViewer();

						// Each line is appended with the platform line separator, and the
						// scrolling and the file information are redone after every line, not once
						// per batch.
						for (String line : updateLine) {
							StyledText styledText = viewer.getTextWidget();
							String appendText = line
									+ System.getProperty("line.separator");
							styledText.append(appendText);

							scroll(entry);

							File viewFile = entry.getViewFile();
							dispInfoViewFile(viewFile);
						}

					}
				});
			}
		});
		return entry;
	}

	/**
	 * エントリーを保存
	 * 
	 * @throws Exception
	 */
	public void saveEntry() throws Exception {
		IPath path = Activator.getDefault().getStateLocation();
		path = path.addTrailingSeparator();
		path = path.append(CONF_FILE);
		File f = path.toFile();
		// If creation fails, the failure is logged and the write is still attempted; an error from
		// FileOutputStream propagates to the caller.
		boolean isCreate = true;
		if (!f.exists()) {
			isCreate = f.createNewFile();
			if (!isCreate) {
				Util.log(IStatus.ERROR, CONF_FILE + " create error.", null);
			}
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(f);
			// Writes the field entryList, so only entries added through addEntry are saved.
			XmlUtil.saveEntryList(entryList, out);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/***
	 * 表示の更新
	 * 
	 * @param entry
	 */
	public void refresh(LogViewerEntry entry) {
		entry.getViewer().refresh();
	}

	public void scroll(LogViewerEntry entry) {
		// Sets the top index to the line count, which brings the end of the text into view; does
		// nothing while the entry's scroll flag is false.
		if (entry.isScroll()) {
			SourceViewer viewer = entry.getViewer();
			StyledText styledText = viewer.getTextWidget();

			viewer.setTopIndex(styledText.getLineCount());
		}

	}

	/**
	 * RGBから色を生成する
	 */
	class ColorCache implements ISharedTextColors {

		/**
		 * Builds a new Color on the default display for every request.
		 */
		public Color getColor(RGB rgb) {
			return new Color(Display.getDefault(), rgb);
		}

		public void dispose() {
		}
	}
}
