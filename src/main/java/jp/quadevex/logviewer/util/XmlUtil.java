/*
 * Reads and writes the log viewer configuration as XML. createEntryList streams a document through
 * a SAX handler that keeps state in fields. As elements open and close, the handler builds
 * filters, text-style actions and colors, and asks the view to create one entry for each
 * logViewerEntry. saveEntryList emits the same tree through a transformer handler:
 * logViewerEntryList > logViewerEntry > filterList > watchFile and filter > filterActionList >
 * textStyleFilterAction > forecolor, bgcolor and style. Of the action kinds, only
 * TextStyleFilterAction is written and read back.
 */
package jp.quadevex.logviewer.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import jp.quadevex.logviewer.filters.Filter;
import jp.quadevex.logviewer.filters.FilterAction;
import jp.quadevex.logviewer.filters.TextStyleFilterAction;
import jp.quadevex.logviewer.views.LogViewerEntry;
import jp.quadevex.logviewer.views.LogViewerEntryConfig;
import jp.quadevex.logviewer.views.LogViewerView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 設定ファイル用XMLユーティリティ.
 */
public class XmlUtil {

	/**
	 * Builds entries from a configuration stream by parsing it with LogViewerEntryHandler, which
	 * adds each finished entry to the returned list.
	 */
	public static List<LogViewerEntry> createEntryList(InputStream in, LogViewerView view) throws IOException, ParserConfigurationException, SAXException {
		List<LogViewerEntry> entryList = new ArrayList<LogViewerEntry>();
		// The entity features are set on the factory before newSAXParser, so the parser created
		// from it uses them.
		SAXParserFactory spfactory = SAXParserFactory.newInstance();
		// 外部エンティティを読み込まない
		spfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = spfactory.newSAXParser();
		LogViewerEntryHandler handler = new LogViewerEntryHandler(view, entryList);
		// Callbacks run synchronously during parse. If parsing fails partway, the exception
		// propagates and the entries already created through view.createEntry are not returned.
		parser.parse(in, handler);
		return entryList;
	}

	/**
	 * Writes all entries as one XML document in UTF-8 with 4-space indentation. A null list writes
	 * an empty logViewerEntryList root.
	 */
	public static void saveEntryList(List<LogViewerEntry> entryList, OutputStream out) throws TransformerConfigurationException, SAXException, IOException {

		TransformerFactory tf = TransformerFactory.newInstance();
		SAXTransformerFactory saxTf = (SAXTransformerFactory) tf;
		// The factory attribute and the indent-amount property both ask for 4-space indentation,
		// and which one applies depends on the transformer implementation.
		saxTf.setAttribute("indent-number", 4);

		TransformerHandler saxHandler = saxTf.newTransformerHandler();
		Transformer trans = saxHandler.getTransformer();
		trans.setOutputProperty(OutputKeys.INDENT, "yes");
		// XMLを出力する
		trans.setOutputProperty(OutputKeys.METHOD, "xml");
		trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

		// result設定
		OutputStreamWriter w = new OutputStreamWriter(out, "UTF-8");
		// The writer encodes in UTF-8 to agree with the declared ENCODING output property.
		saxHandler.setResult(new StreamResult(w));

		// ドキュメント開始
		saxHandler.startDocument();

		// ロガーリストタグ
		saxHandler.startElement("", "", "logViewerEntryList", null);
		// A null list is treated like an empty one.
		if (entryList != null) {
			for (LogViewerEntry entry : entryList) {
				saveEntry(entry, saxHandler);
			}
		}
		
		// ロガーリストタグ
		saxHandler.endElement("", "", "logViewerEntryList");

		// ドキュメント終了
		saxHandler.endDocument();
	}
	
	/**
	 * ロガーとそれに関連するフィルタのオブジェクトをファイルに保存.
	 * @param entry ロガー
	 * @param saxHandler XML生成ハンドラ
	 * @throws SAXException 
	 */
	private static void saveEntry(LogViewerEntry entry, TransformerHandler saxHandler) throws SAXException {		
		// The watcher interval is in milliseconds and is saved as whole seconds by integer
		// division, so 2500 becomes "2". The reader stores it back as seconds.
		String interval = String.valueOf(entry.getWatcher().getInterval() / 1000);
		String enabled = Boolean.toString(entry.isEnabled());
		
		List<Filter> filterList = entry.getFilterList();

		// ロガータグ属性
		AttributesImpl attrs = new AttributesImpl();
		attrs.addAttribute("", "", "enabled", "", enabled);
		attrs.addAttribute("", "", "interval", "", interval);
		
		// ロガーをつないでいるファイルのタグ属性
		String name = entry.getName();
		String encoding = entry.getEncoding();
		// The unexpanded path is saved so that a ${...} date placeholder is expanded again on each
		// load.
		String originalFilePath = entry.getOriginalFilePath();
		AttributesImpl watchFileAttrs = new AttributesImpl();
		watchFileAttrs.addAttribute("", "", "name", "", name);
		watchFileAttrs.addAttribute("", "", "encoding", "", encoding);
		watchFileAttrs.addAttribute("", "", "path", "", originalFilePath);
		
		// ロガータグ
		saxHandler.startElement("", "", "logViewerEntry", attrs);
		
		// フィルタリストタグ
		saxHandler.startElement("", "", "filterList", null);
		
		// ロガーをつないでいるファイルタグ
		saxHandler.startElement("", "", "watchFile", watchFileAttrs);
		// watchFile is an empty element nested inside filterList, ahead of the filters, and all of
		// its data is in attributes.
		saxHandler.endElement("", "", "watchFile");
		
		// フィルタタグ
		for (Filter filter : filterList) {
			saveFilter(filter, saxHandler);
		}
		
		// フィルタリストタグ
		saxHandler.endElement("", "", "filterList");

		// ロガータグ
		saxHandler.endElement("", "", "logViewerEntry");
	}

	/**
	 * フィルタのオブジェクトをファイルに保存.
	 * @param filter フィルタ
	 * @param saxHandler XML生成ハンドラ
	 * @throws SAXException 
	 */
	private static void saveFilter(Filter filter, TransformerHandler saxHandler) throws SAXException {
		String enabled = Boolean.toString(filter.isEnabled());
		String name = filter.getName();
		// Name and pattern are saved separately because setName can make them differ.
		String pattern = filter.getPatternString();

		List<FilterAction> filterActionList = filter.getFilterActionList();
		
		// フィルタタグ属性
		AttributesImpl attrs = new AttributesImpl();
		attrs.addAttribute("", "", "enabled", "", enabled);
		attrs.addAttribute("", "", "name", "", name);
		attrs.addAttribute("", "", "pattern", "", pattern);
		
		// フィルタタグ
		saxHandler.startElement("", "", "filter", attrs);
		
		// フィルタアクションリストタグ
		saxHandler.startElement("", "", "filterActionList", null);
		for (FilterAction filterAction : filterActionList) {
			// Other action kinds, such as PopupFilterAction, are skipped and so are not saved.
			if (filterAction instanceof TextStyleFilterAction) {
				TextStyleFilterAction tsfa = (TextStyleFilterAction) filterAction;
				saveTextStyleFilterAction(tsfa, saxHandler);
			}
		}
		// フィルタアクションリストタグ
		saxHandler.endElement("", "", "filterActionList");

		// フィルタタグ
		saxHandler.endElement("", "", "filter");
	}

	/**
	 * テキストスタイルフィルタアクションのオブジェクトをファイルに保存.
	 * @param filterAction テキストスタイルフィルタアクション
	 * @param saxHandler XML生成ハンドラ
	 * @throws SAXException 
	 */
	private static void saveTextStyleFilterAction(TextStyleFilterAction filterAction, TransformerHandler saxHandler) throws SAXException {

		String enabled = Boolean.toString(filterAction.isEnabled());
		
		Color foreColor = filterAction.getForeColor();
		// A null foreground is written as black (0,0,0) and a null background as white
		// (255,255,255). Since each color element is always marked enabled="true", a load gives
		// back a real Color for each, not null.
		String foreColorRed = "0";
		String foreColorGreen = "0";
		String foreColorBlue = "0";
		if (foreColor != null) {
			foreColorRed = Integer.toString(foreColor.getRed());
			foreColorGreen = Integer.toString(foreColor.getGreen());
			foreColorBlue = Integer.toString(foreColor.getBlue());
		}
		
		Color backColor = filterAction.getBackColor();
		String backColorRed = "255";
		String backColorGreen = "255";
		String backColorBlue = "255";
		if (backColor != null) {
			backColorRed = Integer.toString(backColor.getRed());
			backColorGreen = Integer.toString(backColor.getGreen());
			backColorBlue = Integer.toString(backColor.getBlue());
		}
		
		// The font style is saved as the raw SWT bit value, for example SWT.BOLD|SWT.ITALIC as
		// their combined int.
		String style = Integer.toString(filterAction.getFontStyle());

		// フィルタタグ属性
		AttributesImpl attrs = new AttributesImpl();
		attrs.addAttribute("", "", "enabled", "", enabled);
		
		// 前景色タグ属性
		AttributesImpl foreAttrs = new AttributesImpl();
		foreAttrs.addAttribute("", "", "enabled", "", "true");
		foreAttrs.addAttribute("", "", "red", "", foreColorRed);
		foreAttrs.addAttribute("", "", "green", "", foreColorGreen);
		foreAttrs.addAttribute("", "", "blue", "", foreColorBlue);

		// 背景色タグ属性
		AttributesImpl backAttrs = new AttributesImpl();
		backAttrs.addAttribute("", "", "enabled", "", "true");
		backAttrs.addAttribute("", "", "red", "", backColorRed);
		backAttrs.addAttribute("", "", "green", "", backColorGreen);
		backAttrs.addAttribute("", "", "blue", "", backColorBlue);

		// フォントスタイルタグ属性
		AttributesImpl styleAttrs = new AttributesImpl();
		styleAttrs.addAttribute("", "", "enabled", "", "true");
		styleAttrs.addAttribute("", "", "style", "", style);

		// フィルタタグ
		saxHandler.startElement("", "", "textStyleFilterAction", attrs);

		// 前景色
		saxHandler.startElement("", "", "forecolor", foreAttrs);
		// Color and style elements are empty, and their values are carried only in attributes.
		saxHandler.endElement("", "", "forecolor");

		// 背景色
		saxHandler.startElement("", "", "bgcolor", backAttrs);
		saxHandler.endElement("", "", "bgcolor");

		// フォントスタイル
		saxHandler.startElement("", "", "style", styleAttrs);
		saxHandler.endElement("", "", "style");

		// フィルタタグ
		saxHandler.endElement("", "", "textStyleFilterAction");
	}
	
	/**
	 * メモリー上に現在の設定を構築する.
	 */
	static class LogViewerEntryHandler extends DefaultHandler {

		/** ログのリスト */
		private List<LogViewerEntry> entryList;

		/** ログ有効／無効 */
		private boolean entryEnabled = true;
		
		/** 定期的に読み取りを行う間隔(秒) */
		private int interval = 1;
		
		/** ロガー名称 */
		private String entryName;
		
		/** 文字コード */
		private String encoding;
		
		/** フィルタのリスト */
		private List<Filter> filterList = new ArrayList<Filter>();
		
		/** フィルタ */
		private Filter filter;
		
		/** ログファイル */
		private File file;

		/** 元のファイルパス */
		private String originalFilePath;

		/** テキストスタイルフィルタアクション構築のためのビルダー */
		private TextStyleFilterActionBuilder builder;
		
		/** テキストスタイルフィルタアクションのリスト */
		private List<TextStyleFilterAction> textStyleFilterActionList = new ArrayList<TextStyleFilterAction>();

		/** ロガービュー */
		private LogViewerView view;
		
		/**
		 * entryList is the caller's list and is filled in place. interval starts at 1 second and
		 * entryEnabled at true.
		 */
		public LogViewerEntryHandler(LogViewerView view, List<LogViewerEntry> entryList) {
			this.view = view;
			this.entryList = entryList;
		}
		
		@Override
		public void startDocument() throws SAXException {
			// nothing
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			// Dispatches on the qualified name, which carries the plain tag name here because the
			// parser is not namespace-aware by default. Unknown elements are ignored.
			if(name.equals(LOG_VIEWER_ENTRY_LIST)){
				startLogViewerEntryList(attributes);
			}else if(name.equals(LOG_VIEWER_ENTRY)){
				startLogViewerEntry(attributes);
			}else if(name.equals(WATCH_FILE)){
				startWatchFile(attributes);
			}else if(name.equals(FILTER_LIST)){
				startFilterList(attributes);
			}else if(name.equals(FILTER)){
				startFilter(attributes);
			}else if(name.equals(FILTER_ACTION_LIST)){
				startFilterActionList(attributes);
			}else if(name.equals(TEXT_STYLE_FILTER_ACTION)){
				startTextStyleFilterAction(attributes);
			}else if(name.equals(BGCOLOR)){
				startBgcolor(attributes);
			}else if(name.equals(FORECOLOR)){
				startForecolor(attributes);
			}else if(name.equals(STYLE)){
				startStyle(attributes);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// Text content is ignored, because every value is read from attributes.
			super.characters(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			if(name.equals(LOG_VIEWER_ENTRY_LIST)){
			}else if(name.equals(LOG_VIEWER_ENTRY)){
				// Builds the entry from the fields set by startLogViewerEntry and startWatchFile.
				// If an entry has no watchFile, those fields keep the previous entry's values, or
				// null for the first entry.
				LogViewerEntryConfig config = new LogViewerEntryConfig(originalFilePath, file, entryName, encoding, interval);
				// The filter list is the one created by this entry's filterList element, so
				// entries don't share lists.
				LogViewerEntry entry = view.createEntry(config, filterList);
				entry.setEnabled(entryEnabled);
				entryList.add(entry);
			}else if(name.equals(WATCH_FILE)){
			}else if(name.equals(FILTER_LIST)){
				
			}else if(name.equals(FILTER)){
				// Actions collected for the current filter are attached in document order. The
				// list is then cleared so the next filter starts empty.
				for (TextStyleFilterAction action  : textStyleFilterActionList) {
					filter.addFilterAction(action);
				}
				textStyleFilterActionList.clear();
				filterList.add(filter);
			}else if(name.equals(FILTER_ACTION_LIST)){
				
			}else if(name.equals(TEXT_STYLE_FILTER_ACTION)){
				// Built at the closing tag, after the forecolor, bgcolor and style children have
				// filled the builder.
				textStyleFilterActionList.add(builder.build());
			}else if(name.equals(BGCOLOR)){
			}else if(name.equals(FORECOLOR)){
			}else if(name.equals(STYLE)){
			}
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}
		
		private void startLogViewerEntryList(Attributes attributes){
			
		}
		
		private void startLogViewerEntry(Attributes attributes){
			String enabled = attributes.getValue("enabled");
			String interval = attributes.getValue("interval");
			// Boolean.valueOf gives true only for "true" in any case, so a missing attribute
			// disables the entry.
			entryEnabled = Boolean.valueOf(enabled);
			try {
				// parseInt throws NumberFormatException for null or non-numeric text. In that case
				// interval keeps the previous entry's value, or 1 for the first entry.
				this.interval = Integer.parseInt(interval);
			} catch (NumberFormatException nfe) {
				// nothing
			}
		}

		private void startWatchFile(Attributes attributes) {
			this.entryName = attributes.getValue("name");
			this.encoding = attributes.getValue("encoding");
			this.originalFilePath = attributes.getValue("path");
			// The date placeholder is expanded at load time for the File, while the original text
			// is kept so that saving writes it back unexpanded.
			String convertedPath = Util.convertDatePattern(originalFilePath);
			this.file = new File(convertedPath);
		}
		
		private void startFilterList(Attributes attributes) {
			// A fresh list for each filterList element keeps each entry's filters separate.
			this.filterList = new ArrayList<Filter>();
		}
		
		private void startFilter(Attributes attributes) {
			String enabled = attributes.getValue("enabled");
			String name = attributes.getValue("name");
			String pattern = attributes.getValue("pattern");
			// The filter is compiled with default flags, and an invalid pattern throws
			// PatternSyntaxException out of the parse. The name attribute then replaces the
			// default name, and it becomes null if the attribute is absent.
			this.filter = new Filter(pattern);
			this.filter.setName(name);
			this.filter.setEnabled(Boolean.valueOf(enabled));
		}

		private void startFilterActionList(Attributes attributes) {
		}
		
		private void startTextStyleFilterAction(Attributes attributes) {
			String enabled = attributes.getValue("enabled");
			// A new builder for each action means fields never carry over. If there is no style
			// element, style stays at the int default of 0.
			builder = new TextStyleFilterActionBuilder();
			builder.setEnabled(enabled);
		}

		private void startBgcolor(Attributes attributes) {
			// The Display comes from the active workbench window's shell, so loading must run
			// while a workbench window is active.
			Display display = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getDisplay();
			String enabled = attributes.getValue("enabled");
			String red = attributes.getValue("red");
			String green = attributes.getValue("green");
			String blue = attributes.getValue("blue");
			Color bgcolor = null;
			// Only the exact string "true" creates a Color, and any other value leaves the
			// background null. A bad number throws NumberFormatException out of the parse. Each
			// Color created here is owned by the built action and released by its dispose.
			if (enabled.equals("true")) {
				bgcolor = new Color(display
						, Integer.parseInt(red)
						, Integer.parseInt(green)
						, Integer.parseInt(blue));
			}
			builder.setBgcolor(bgcolor);
		}

		private void startForecolor(Attributes attributes) {
			Display display = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getDisplay();
			String enabled = attributes.getValue("enabled");
			String red = attributes.getValue("red");
			String green = attributes.getValue("green");
			String blue = attributes.getValue("blue");
			Color forecolor = null;
			// Same rules as startBgcolor, applied to the foreground color.
			if (enabled.equals("true")) {
				forecolor = new Color(display
						, Integer.parseInt(red)
						, Integer.parseInt(green)
						, Integer.parseInt(blue));
			}
			builder.setForecolor(forecolor);
		}

		private void startStyle(Attributes attributes) {
			String enabled = attributes.getValue("enabled");
			String style = attributes.getValue("style");
			// If enabled is not "true", the builder's style is left unchanged. A style value that
			// can't be parsed falls back to SWT.NORMAL.
			if (enabled.equals("true")) {
				int styleInt = SWT.NORMAL;
				try {
					styleInt = Integer.parseInt(style);
				} catch (NumberFormatException nfe) {
					// nothing
				}
				builder.setStyle(styleInt);
			}
		}
		
		/**
		 * These tag names must match the strings written by the save methods above.
		 */
		final static private String LOG_VIEWER_ENTRY_LIST = "logViewerEntryList";
		final static private String LOG_VIEWER_ENTRY = "logViewerEntry";
		final static private String WATCH_FILE = "watchFile";
		final static private String FILTER_LIST = "filterList";
		final static private String FILTER = "filter";
		final static private String FILTER_ACTION_LIST = "filterActionList";
		final static private String TEXT_STYLE_FILTER_ACTION = "textStyleFilterAction";
		final static private String BGCOLOR = "bgcolor";
		final static private String FORECOLOR = "forecolor";
		final static private String STYLE = "style";
		
		/**
		 * Collects one action's settings across its start callbacks, then builds the action when
		 * its element closes.
		 */
		class TextStyleFilterActionBuilder {
			private String enabled;
			private Color bgcolor;
			private Color forecolor;
			private int style;
			
			public TextStyleFilterActionBuilder() {
				
			}
			
			public void setEnabled(String enabled) {
				this.enabled = enabled;
			}
			
			public void setBgcolor(Color bgcolor) {
				this.bgcolor = bgcolor;
			}
			
			public void setForecolor(Color forecolor) {
				this.forecolor = forecolor;
			}
			
			public void setStyle(int style){
				this.style = style;
			}
			
			public TextStyleFilterAction build() {
				// The colors are passed over as they are, and the action takes them over for later
				// disposal.
				TextStyleFilterAction filterAction = new TextStyleFilterAction(forecolor, bgcolor, style);
				// A null or non-"true" enabled string gives a disabled action.
				filterAction.setEnabled(Boolean.valueOf(enabled));
				return filterAction;
			}
		}
	}
}
