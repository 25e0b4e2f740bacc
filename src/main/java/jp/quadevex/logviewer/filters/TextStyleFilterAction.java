/*
 * Filter action that highlights the matched span of a StyledText line. It appends a StyleRange
 * with fixed foreground, background and font style to the LineStyleEvent's styles array. The
 * caller supplies the colors, and dispose releases them.
 */
package jp.quadevex.logviewer.filters;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;

public class TextStyleFilterAction implements FilterAction {

	/** フィルターの有効／無効 */
	private boolean enabled;
	
	/** 前景色 */
	private final Color foreColor;

	/** 背景色 */
	private final Color backColor;
	
	/** 文字修飾属性 */
	private final int fontStyle;
	
	/**
	 * 標準スタイルのTextStyleFilterAction生成
	 * @param foreColor
	 * @param backColor
	 */
	public TextStyleFilterAction(Color foreColor, Color backColor) {
		// SWT.NORMAL means the font is neither bold nor italic.
		this(foreColor, backColor, SWT.NORMAL);
	}
	
	public TextStyleFilterAction(Color foreColor, Color backColor, int fontStyle) {
		this.foreColor = foreColor;
		this.backColor = backColor;
		this.fontStyle = fontStyle;
		this.enabled = true;
	}
	
	public void doAction(LineStyleEvent event, FilterResult result) {
		if (enabled == false) {
			return;
		}
		int lineOffset = event.lineOffset;
		int start = result.getStart();
		int end = result.getEnd();
		// StyleRange takes document offsets, so the line's start offset is added: a line at offset
		// 100 with a match from 3 to 6 gives start 103 and length 3. A result with no match
		// carries 0..0 and gives a zero-length range.
		StyleRange styleRange = new StyleRange(lineOffset + start, end - start, foreColor, backColor, fontStyle);
		List<StyleRange> styleRangeList = new ArrayList<StyleRange>();
		// Ranges already set by earlier actions or filters are kept. styles can be null when
		// nothing has been set yet.
		if (event.styles != null) {
			for (StyleRange range : event.styles) {
				styleRangeList.add(range);
			}
		}
		styleRangeList.add(styleRange);
		// Arrays can't grow, so each call replaces the array with a copy that has one more range,
		// and ranges stay in call order.
		event.styles = styleRangeList.toArray(new StyleRange[0]);
	}

	public Color getForeColor() {
		return foreColor;
	}

	public Color getBackColor() {
		return backColor;
	}
	
	public int getFontStyle() {
		return fontStyle;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * Disposes both colors. Colors passed in must not still be in use elsewhere, and this action
	 * should not style lines after this call.
	 */
	public void dispose() {
		if (foreColor != null) {
			foreColor.dispose();
		}
		if (backColor != null) {
			backColor.dispose();
		}
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TextStyle [");
		builder.append("foreground:").append(foreColor).append(" ");
		builder.append("background:").append(backColor).append(" ");
		builder.append("fontStyle:");
		// Only the four combinations below are named, and any other value prints as NORMAL.
		switch (fontStyle) {
		case SWT.NORMAL:
			builder.append("NORMAL");
			break;
		case SWT.BOLD:
			builder.append("BOLD");
			break;
		case SWT.ITALIC:
			builder.append("ITALIC");
			break;
		case SWT.BOLD|SWT.ITALIC:
			builder.append("BOLD_ITALIC");
			break;
		default:
			builder.append("NORMAL");
			break;
		}
		builder.append("]");
		return builder.toString();
	}
}
