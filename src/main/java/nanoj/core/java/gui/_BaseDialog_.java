package nanoj.core.java.gui;

import ij.Prefs;
import ij.gui.NonBlockingGenericDialog;
import ij.plugin.PlugIn;

import nanoj.core.java.tools.utils.Log;

public abstract class _BaseDialog_ implements PlugIn {
	//Base of the plugin dialogs: ImageJ calls run(), which sets up and shows the dialog, then executes

	protected NonBlockingGenericDialog gd;
	protected Log log = new Log();
	//Set by the plugins; no behaviour depends on them
	protected boolean autoOpenImp;
	protected boolean useSettingsObserver;

	public abstract boolean beforeSetupDialog(String arg);

	public abstract void setupDialog();

	public abstract boolean loadSettings();

	public abstract void execute();

	/**
	 * Each step can end the run: false from beforeSetupDialog or loadSettings, or a cancelled
	 * dialog, skips execute. setupDialog must assign gd before it is shown.
	 */
	public void run(String arg) {
		if (!beforeSetupDialog(arg)) return;
		setupDialog();
		gd.showDialog();
		if (gd.wasCanceled()) return;
		if (!loadSettings()) return;
		execute();
	}

	// Settings kept in ImageJ's preferences under the plugin's class name and the key
	public double getPrefs(String key, double defaultValue) {
		return Prefs.get(prefsKey(key), defaultValue);
	}

	public boolean getPrefs(String key, boolean defaultValue) {
		return Prefs.get(prefsKey(key), defaultValue);
	}

	public void setPrefs(String key, double value) {
		Prefs.set(prefsKey(key), value);
	}

	public void setPrefs(String key, boolean value) {
		Prefs.set(prefsKey(key), value);
	}

	/**
	 * The class name keeps equal keys of different plugins apart, e.g. key snr of nanoj.Foo is
	 * stored as nanoj.Foo.snr.
	 */
	private String prefsKey(String key) {
		return getClass().getName() + "." + key;
	}
}
