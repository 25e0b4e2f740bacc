/*
 * Holds the fixed settings for one log entry: the path as originally entered, the resolved File, a
 * display name, the text encoding and the polling interval. Every field is final and is set once
 * in the constructor.
 */
package jp.quadevex.logviewer.views;

import java.io.File;

/**
 * LogViewerViewに登録されるオブジェクト1つ1つの設定値(Entry, Entry View)を保持する
 */
public class LogViewerEntryConfig {

	private final String originalFilePath;
	private final File file;
	private final String entryName;
	private final String encoding;
	/**
	 * Interval in seconds; LogViewerView multiplies it by 1000L for the watcher, so 5 becomes 5000
	 * milliseconds.
	 */
	private final int interval;

	public LogViewerEntryConfig(String originalFilePath, File file,
			String entryName, String encoding, int interval) {

		this.originalFilePath = originalFilePath;
		this.file = file;
		this.entryName = entryName;
		this.encoding = encoding;
		this.interval = interval;
	}

	/**
	 * エントリーで元ファイルのパスを取得
	 * 
	 * @return
	 */
	public String getOriginalFilePath() {
		return originalFilePath;
	}

	/**
	 * エントリー内のファイルを取得
	 * 
	 * @return
	 */
	public File getFile() {
		return file;
	}

	/**
	 * エントリー内のファイルの絶対パスを取得
	 * 
	 * @return
	 */
	public String getAbsoluteFilePath() {
		return file.getAbsolutePath();
	}

	public String getFileName() {
		return file.getName();
	}

	/**
	 * エントリーの名前を取得
	 * 
	 * @return
	 */
	public String getEntryName() {
		return entryName;
	}

	/**
	 * エンコーディングの取得
	 * 
	 * @return
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * ファイルのチェック間隔(秒)
	 * 
	 * @return
	 */
	public int getInterval() {
		return interval;
	}

}
