package jp.quadevex.logviewer.filters;

import org.eclipse.swt.custom.LineStyleEvent;

/**
 * フィルターによるアクションのインタフェイス
 */
public interface FilterAction {

	/**
	 * フィルター有効／無効を設定
	 * @param enabled
	 */
	void setEnabled(boolean enabled);

	/**
	 * フィルター有効／無効の情報を取得
	 */
	boolean isEnabled();

	/**
	 * 「パターンのマッチ」と「パターン自身」を通知する
	 * @param event
	 * @param result
	 */
	void doAction(LineStyleEvent event, FilterResult result);
}
