/*
 * Wraps one compiled regular expression and an ordered list of FilterAction handlers used to style
 * log lines. Callers test a line with matches (whole line) or find (first occurrence), then pass
 * the FilterResult and the SWT LineStyleEvent to notifyMatches, which hands both to every action
 * in insertion order. While the filter is disabled, both test methods report no match with a 0..0
 * range. Adding, removing and notifying all lock on the action list.
 */
package jp.quadevex.logviewer.filters;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.custom.LineStyleEvent;

/**
 * フィルター.
 */
public class Filter {

	/** フィルター名 */
	private String name;
	
	/** フィルター有効／無効 */
	private boolean enabled = true;

	/** 検出するパターン */
	private final Pattern pattern;

	/** 
	 * フィルターにマッチした場合のアクションリスト
	 * @see FilterAction
	 */
	private final List<FilterAction> filterActionList;
	
	/**
	 * コンストラクタ
	 * @param patternString
	 */
	public Filter(String patternString) {
		// Flags 0 gives the default Pattern behavior, such as case-sensitive matching.
		this(patternString, 0);
	}
	
	/**
	 * コンストラクタ
	 * @param patternString
	 * @param flags
	 */
	public Filter(String patternString, int flags) {
		// The name starts as the pattern text and can later differ through setName, while
		// getPatternString still returns the compiled source.
		this.name = patternString;
		// An invalid regex makes Pattern.compile throw PatternSyntaxException, so no Filter is
		// created.
		this.pattern = Pattern.compile(patternString, flags);
		this.filterActionList = new ArrayList<FilterAction>();
	}
	
	/**
	 * 対象文字列をフィルターする.
	 * フィルター指定パターンに全体がマッチするならば、結果は<code>true</code>.
	 * マッチしないならば、<code>false</code>.
	 * @param input
	 * @return フィルターの結果
	 */
	public FilterResult matches(String input) {
		boolean judge = false;
		int start = 0;
		int end = 0;
		if (!enabled) {
			return new FilterResult(input, judge, start, end);
		}
		Matcher matcher = pattern.matcher(input);
		// matches() needs the whole input to fit the pattern: pattern ERR fails on "an ERROR", and
		// a success always spans 0 to input.length().
		judge = matcher.matches();
		if (judge) {
			start = matcher.start();
			end = matcher.end();
		}
		return new FilterResult(input, judge, start, end);
	}
	
	public FilterResult find(String input) {
		Matcher matcher = pattern.matcher(input);
		boolean judge = false;
		int start = 0;
		int end = 0;
		if (!enabled) {
			return new FilterResult(input, judge, start, end);
		}
		// Only the first occurrence is reported: pattern ERR on "an ERROR" gives start 3 and end
		// 6, and later hits on the same line are ignored.
		judge = matcher.find();
		if (judge) {
			start = matcher.start();
			end = matcher.end();
		}
		return new FilterResult(input, judge, start, end);
	}
	
	/**
	 * 各アクションに値を通知する.
	 * @param event
	 * @param result
	 */
	public void notifyMatches(LineStyleEvent event, FilterResult result) {
		synchronized(filterActionList) {
			// The result is passed on whether or not it matched, and each action decides what to
			// do with it. An action must not add or remove actions on this filter while it is
			// being notified, because the list is being iterated.
			for (FilterAction filterAction : filterActionList) {
				filterAction.doAction(event, result);
			}
		}
	}

	/**
	 * フィルター時のアクションを追加する.
	 * 
	 * @param filterAction
	 */
	public boolean addFilterAction(FilterAction filterAction) {
		synchronized(filterActionList) {
			// ArrayList.add always returns true, so the same action can be added twice and will
			// then run twice.
			return filterActionList.add(filterAction);
		}
	}

	/**
	 * フィルター時のアクションを削除する.
	 * 
	 * @param filterAction
	 */
	public boolean removeFilterAction(FilterAction filterAction) {
		synchronized(filterActionList) {
			// Removes only the first equal entry and returns false if the action is not present.
			return filterActionList.remove(filterAction);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public String getPatternString() {
		return pattern.pattern();
	}

	/**
	 * Returns the internal list itself, the same object that the add, remove and notify methods
	 * lock on.
	 */
	public List<FilterAction> getFilterActionList() {
		return filterActionList;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("pattern:").append(pattern.pattern()).append(" ");
		builder.append("actionCount:").append(filterActionList.size()).append(" ");
		builder.append("actions{");
		for (FilterAction filterAction : filterActionList) {
			builder.append(filterAction.toString()).append(",");
		}
		builder.append("}");
		return builder.toString();
	}
}
