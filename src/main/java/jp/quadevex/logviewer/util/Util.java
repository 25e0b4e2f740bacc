/*
 * Static helpers for the plugin. One expands a ${...} date-format placeholder in a file path using
 * the current time, and the other writes a status entry to the plugin's log.
 */
package jp.quadevex.logviewer.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quadevex.logviewer.Activator;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Status;

/**
 * ユーティリティクラス.
 * 静的ヘルパーメソッドをまとめる.
 */
public class Util {

	/** 日付パターン${yyyyMMdd}や${yyyy/MM/dd}を見つけてくるためのパターン. */
	private static Pattern datePattern = Pattern.compile("\\$\\{(.*)\\}");
	
	/**
	 * ${yyyyMMdd}の文字列を現時刻で変換する.
	 * 変換する部分がない場合はそのまま返す.
	 * @param filePath
	 * @return 変換後のパス
	 */
	public static String convertDatePattern(String filePath) {
		Matcher matcher = datePattern.matcher(filePath);
		String convertedPath = filePath;
		// The greedy .* reaches from the first ${ to the last }, and only one replacement is made.
		// For example, /logs/app_${yyyyMMdd}.log becomes /logs/app_ followed by today's eight
		// digits and .log.
		if (matcher.find()) {
			String datetime = matcher.group(1);
			// The text inside the braces is used as a SimpleDateFormat pattern. A pattern it can't
			// parse throws IllegalArgumentException.
			DateFormat format = new SimpleDateFormat(datetime);
			String convertedDatetime = format.format(new Date());
			convertedPath = matcher.replaceFirst(convertedDatetime);
		}
		return convertedPath;
	}

	/**
	 * このプラグイン用のログを出力する.
	 * @param status
	 * @param message
	 * @param t
	 */
	public static void log(int status, String message, Throwable t) {
		ILog log = Activator.getDefault().getLog();
		// status is an IStatus severity code. The entry is tagged with the plugin ID and code 0.
		log.log(new Status(status, Activator.PLUGIN_ID, 0, message, t));
	}
	
}
