/*
 * Runs Calibrate_ through MacroRunner on synthetic 30x30 images and checks its plot, log and ROI
 * Manager output, then its refusal of images whose sizes differ.
 */
package ElmeVel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Plot;
import ij.plugin.frame.RoiManager;

import org.junit.Test;

import nanoj.core.java.gui.MacroRunner;

public class Calibrate_Test {

	/**
	 * The title of the plot window the plugin should open; the test looks it up to reach the Plot
	 * stored in its properties.
	 */
	private static final String PLOT = "Projection intensity vs. SRRF intensity";

	private static void showImage(String title, int width, float[][] points) {
		ImagePlus imp = IJ.createImage(title, "32-bit black", width, width, 1);
		for (float[] p : points) imp.getProcessor().setf((int) p[0], (int) p[1], p[2]);
		imp.show();
	}

	@Test
	public void plotsBothImagesAtTheSRRFMaxima() throws Throwable {
		// The 7 at (25,25) has no srrf counterpart, so only srrf's two maxima are sampled: x
		// values come from srrf, y values from projection at the same pixels.
		showImage("projection", 30, new float[][] {{10, 10, 3}, {20, 12, 4}, {25, 25, 7}});
		showImage("srrf", 30, new float[][] {{10, 10, 5}, {20, 12, 8}});
		String log = MacroRunner.run(new Calibrate_(), "projected=projection srrf=srrf");

		Plot plot = (Plot) WindowManager.getImage(PLOT).getProperty(Plot.PROPERTY_KEY);
		assertArrayEquals(new float[] {5, 8}, plot.getXValues(), 0);
		assertArrayEquals(new float[] {3, 4}, plot.getYValues(), 0);
		assertTrue(log.contains("Found 2 peaks in SRRF image"));
		RoiManager rm = RoiManager.getInstance();
		// The peaks are expected as one ROI holding both points.
		assertEquals(1, rm.getCount());
		assertEquals(2, rm.getRoi(0).size());
		// Closing the plot keeps the other test's null check from finding this window.
		WindowManager.getImage(PLOT).close();
	}

	@Test
	public void refusesImagesOfDifferentSizes() throws Throwable {
		showImage("projection small", 10, new float[0][]);
		showImage("srrf large", 30, new float[0][]);
		// Brackets let macro options carry titles with spaces, and a bare word such as check sets
		// a checkbox.
		String log = MacroRunner.run(new Calibrate_(), "projected=[projection small] srrf=[srrf large] check");

		assertTrue(log.contains("Dimensions mismatch - COMPUTER SAYS NO"));
		assertNull(WindowManager.getImage(PLOT));
	}
}
