/*
 * Immutable record of one filter test: the tested line, whether it matched, and the match's start
 * (inclusive) and end (exclusive) indices in that line. Filter sets both indices to 0 when there
 * is no match.
 */
package jp.quadevex.logviewer.filters;

public class FilterResult {

	/** 対象の文字列 */
	private final String input;
	
	/** フィルターの結果。マッチしたらtrue、マッチしないならfalse */
	private final boolean result;
	
	/** マッチした部分の文字列の開始位置 */
	private final int start;

	/** マッチした部分の文字列の終了位置 */
	private final int end;
	
	public FilterResult(String input, boolean result, int start, int end) {
		this.input = input;
		this.result = result;
		this.start = start;
		this.end = end;
	}
	
	public String getInput() {
		return input;
	}

	public boolean isResult() {
		return result;
	}
	
	public int getStart() {
		return start;
	}
	
	public int getEnd() {
		return end;
	}

	/**
	 * The input line is left out of this text form.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("result:").append(isResult()).append(" ");
		builder.append("start:").append(getStart()).append(" ");
		builder.append("end:").append(getEnd()).append(" ");
		return builder.toString();
	}
}
