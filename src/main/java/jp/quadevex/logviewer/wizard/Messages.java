/*
 * Looks up the wizard package's display strings by key in a resource bundle loaded once when the
 * class is first used.
 */
package jp.quadevex.logviewer.wizard;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * このパッケージの外部化文字列 (messages.properties).
 */
public class Messages {

	private static final String BUNDLE_NAME = "jp.quadevex.logviewer.wizard.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns the key between exclamation marks, for example
			// "!TextStylePage.9!".
			return '!' + key + '!';
		}
	}
}
