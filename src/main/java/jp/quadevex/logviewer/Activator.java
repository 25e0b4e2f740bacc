package jp.quadevex.logviewer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jp.quadevex.logviewer.views.LogViewerView;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

    // The plug-in ID
    public static final String PLUGIN_ID = "LogViewer"; //$NON-NLS-1$
    // singleton
    private static Activator plugin;
    // アクション格納Map
    private static Map<String, Action> actionMap; // actionIDをキーとするアクションMAP
    // owner
    private static LogViewerView view;

    /**
     * Must run before addAction or getAction is used: both synchronize on actionMap, which is
     * created only here.
     */
    @Override
    public void start(final BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
        Activator.actionMap = new HashMap<String, Action>();
    }

    @Override
    public void stop(final BundleContext context) throws Exception {
        // Cleared before super.stop, so getDefault returns null while the rest of shutdown runs.
        plugin = null;
        super.stop(context);
    }

    /**
     * プラグインインスタンスを示す
     * @return
     */
    public static Activator getDefault() {
        return plugin;
    }

    /**
     * Returns an image descriptor for the image file at the given
     * plug-in relative path
     *
     * @param path the path
     * @return the image descriptor
     */
    public static ImageDescriptor getImageDescriptor(final String path) {
        return imageDescriptorFromPlugin(Activator.PLUGIN_ID, path);
    }

    /**
     * ImageDescriptor生成.
     * @param filename
     * @return
     */
    public static ImageDescriptor createImageDescriptor(final String filename) {
        try {
            // Resolves the file against the bundle's root entry, for example
            // "icons/enable/new.gif". This needs start to have set plugin.
            final URL url = new URL(Activator.plugin.getBundle().getEntry("/"), filename); //$NON-NLS-1$
            return ImageDescriptor.createFromURL(url);
        } catch (final MalformedURLException e) {
            // do nothing.
        }
        // Returns null when no URL can be built. Callers pass the result straight to the image
        // setters.
        return null;
    }

    /**
     * アクションを追加する
     * @param actionName アクション定義名. {@link Action#getText()} とは異なる.
     * @param action
     * @return
     */
    public static Action addAction(final String actionName, final Action action) {
        // Both accessors lock the same map. put returns the action registered earlier under the
        // same name, or null.
        synchronized (Activator.actionMap) {
            return Activator.actionMap.put(actionName, action);
        }
    }

    /**
     * アクション定義名をキーにアクションを取得する.
     * @param actionName
     * @return
     */
    public static Action getAction(final String actionName) {
        synchronized (Activator.actionMap) {
            return Activator.actionMap.get(actionName);
        }
    }

    /**
     * ファイルビュアーを設定する.
     * @param view
     */
    public static void setViewer(final LogViewerView view) {
        // One static view only: the last view set replaces the earlier one.
        Activator.view = view;
    }

    /**
     * ファイルビュアーを取得する.
     * @return
     */
    public static LogViewerView getViewer() {
        return Activator.view;
    }
}
