/*
 * Bundles one watched log file's settings, its SourceViewer, its tab and its TextFileWatcher, plus
 * the list of filters that LogViewerView applies when it styles each rendered line. Filter edits
 * and reads all lock the list itself, and readers get a copy, so styling can iterate while another
 * thread edits. dispose tears down the watcher, the tab and the filters together.
 */
package jp.quadevex.logviewer.views;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.quadevex.logviewer.filters.Filter;
import jp.quadevex.logviewer.watchers.TextFileWatcher;

import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.custom.CTabItem;

/**
 * LogViewerViewに登録されるオブジェクト1つ1つの設定値(Entry, Entry View)を保持する
 */
public class LogViewerEntry {

	private boolean enabled = true;
	private final LogViewerEntryConfig config;
	private final SourceViewer viewer;
	/**
	 * The constructor keeps the caller's list reference as given; every access below locks on this
	 * list so that additions, removals, clears and snapshots never interleave.
	 */
	private final List<Filter> filterList;
	private final CTabItem tabItem;
	private final TextFileWatcher watcher;
	/**
	 * Package-private and true by default; while false, LogViewerView.scroll leaves the viewer's
	 * top line where it is.
	 */
	boolean scroll = true;

	public LogViewerEntry(LogViewerEntryConfig config, SourceViewer viewer,
			List<Filter> filterList, TextFileWatcher watcher, CTabItem tabItem) {
		this.config = config;
		this.viewer = viewer;
		this.filterList = filterList;
		this.tabItem = tabItem;
		this.watcher = watcher;
	}

	/**
	 * フィルタ登録
	 * 
	 * @param filter
	 * @return
	 */
	public boolean addFilter(Filter filter) {
		synchronized (filterList) {
			return filterList.add(filter);
		}
	}

	/**
	 * フィルタ削除
	 * 
	 * @param filter
	 * @return
	 */
	public boolean removeFilter(Filter filter) {
		synchronized (filterList) {
			return filterList.remove(filter);
		}
	}

	/**
	 * フィルタクリア
	 */
	public void clearFilter() {
		synchronized (filterList) {
			filterList.clear();
		}
	}

	/**
	 * viewerを取得
	 * 
	 * @return
	 */
	public SourceViewer getViewer() {
		return viewer;
	}

	/**
	 * フィルタリストを取得
	 * 
	 * @return
	 */
	public List<Filter> getFilterList() {
		// Returns a snapshot copy, so callers can iterate without holding the lock, and filters
		// added or removed later do not change a copy already taken.
		synchronized (filterList) {
			return new ArrayList<Filter>(filterList);
		}
	}

	public File getViewFile() {
		return config.getFile();
	}

	public TextFileWatcher getWatcher() {
		return watcher;
	}

	public CTabItem getTabItem() {
		return tabItem;
	}

	public boolean isScroll() {
		return scroll;
	}

	public void setScroll(boolean scroll) {
		this.scroll = scroll;
	}

	/**
	 * 監視スレッドスタート
	 */
	public void watchStart() {
		// Each call starts a new thread running the same watcher instance, so calling it twice
		// runs that watcher on two threads.
		new Thread(watcher).start();
	}

	/**
	 * エントリーの名前を取得
	 * 
	 * @return
	 */
	public String getName() {
		return config.getEntryName();
	}


	/**
	 * エンコーディングの取得
	 * 
	 * @return
	 */
	public String getEncoding() {
		return config.getEncoding();
	}

	/**
	 * 情報の破棄
	 */
	public void dispose() {
		// Stops the watcher first, then disposes the tab, which also fires the tab's dispose
		// listeners, and finally empties the filter list under its lock.
		watcher.dispose();
		tabItem.dispose();
		synchronized (filterList) {
			filterList.clear();
		}
	}

	/**
	 * エントリーの有効化、無効化
	 * 
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getOriginalFilePath() {
		return config.getOriginalFilePath();

	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("file:");
		builder.append(config.getAbsoluteFilePath()).append(" ");
		return builder.toString();
	}

}
