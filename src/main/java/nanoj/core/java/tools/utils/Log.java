package nanoj.core.java.tools.utils;

import ij.IJ;

public class Log {
	//Messages go to ImageJ's log window, errors to ImageJ's error dialog

	public void msg(String message) {
		IJ.log(message);
	}

	public void error(String message) {
		// IJ.error opens a dialog unless error messages are redirected, as MacroRunner does.
		IJ.error(message);
	}
}
