/*
 * Looks up the display strings of the actions package by key in one resource bundle, which is
 * loaded once when the class is first used.
 */
package jp.quadevex.logviewer.actions;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * このパッケージの外部化文字列 (messages.properties).
 */
public class Messages {

    private static final String BUNDLE_NAME = "jp.quadevex.logviewer.actions.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    public static String getString(final String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (final MissingResourceException e) {
            // A missing key does not throw; it comes back wrapped in exclamation marks, so "Foo.1"
            // gives "!Foo.1!".
            return '!' + key + '!';
        }
    }
}
