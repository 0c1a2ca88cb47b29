package nanoj.core.java.gui;

import ij.IJ;
import ij.ImageJ;
import ij.Macro;
import ij.plugin.PlugIn;

public class MacroRunner {
	//Runs a plugin as ImageJ runs a command from a macro: on a "Run$_" thread holding the macro options
	//Error messages go to the log instead of a dialog; returns what the plugin logged

	public static String run(PlugIn plugin, String options) throws Throwable {
		// Creates one hidden ImageJ instance, reused by later calls.
		if (IJ.getInstance() == null) new ImageJ(ImageJ.NO_SHOW);
		// Empties the log so the returned text holds only this run.
		IJ.log("\\Clear");
		IJ.redirectErrorMessages();
		Throwable[] error = new Throwable[1];
		Thread thread = new Thread(() -> {
			// ImageJ reads macro options only on threads whose name starts with Run$_, so dialogs
			// take them instead of waiting.
			Macro.setOptions(options);
			try {
				plugin.run("");
			} catch (Throwable t) {
				error[0] = t;
			}
		}, "Run$_test");
		thread.start();
		thread.join();
		// Rethrows so the test fails with the plugin's own exception.
		if (error[0] != null) throw error[0];
		return IJ.getLog();
	}
}
