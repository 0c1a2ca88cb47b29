package Bratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;

import org.junit.Before;
import org.junit.Test;

import nanoj.core.java.gui.MacroRunner;

public class BratebexAnalysis_Test {

	//Shows a 20x20x3 stack of 0.1 µm voxels, holding the given values at x, y, slice (0-based)
	private static void showStack(String title, int[][] points) {
		// 32-bit black starts every voxel at zero.
		ImagePlus imp = IJ.createImage(title, "32-bit black", 20, 20, 3);
		// 0.1 µm is 100 nm, so one voxel step is 100 nm and a diagonal step across x and z about
		// 141 nm.
		imp.getCalibration().pixelWidth = imp.getCalibration().pixelHeight = imp.getCalibration().pixelDepth = 0.1;
		for (int[] p : points) imp.getStack().getProcessor(p[2]+1).setf(p[0], p[1], p[3]);
		imp.show();
	}

	//Both tests show images under the same titles
	@Before
	public void closeImages() {
		WindowManager.closeAllWindows();
	}

	@Test
	public void countsUIS4PixelsWithinTheSphereAroundEachLamp1Peak() throws Throwable {
		showStack("lamp1", new int[][] {{5, 5, 1, 100}, {15, 15, 1, 100}});
		//two pixels within 200 nm of the first peak, in the slices above and below; one 300 nm from the second
		showStack("uis4", new int[][] {{6, 5, 2, 50}, {5, 6, 0, 50}, {15, 18, 1, 50}});
		String log = MacroRunner.run(new BratebexAnalysis_(), "lamp1=lamp1 uis4=uis4 sphere=200 snr=2");

		ImageStack coloc = WindowManager.getImage("lamp1 maxima within 200.0nm of uis4").getStack();
		// Processor 2 is slice index 1, where both lamp1 peaks were placed.
		assertEquals(2, coloc.getProcessor(2).getf(5, 5), 0);
		assertEquals(0, coloc.getProcessor(2).getf(15, 15), 0);
		ImageStack uis4MS = WindowManager.getImage("mean subtracted UIS4").getStack();
		// The uis4 values sum to 150 over 20*20*3 = 1200 voxels, a mean of 0.125; processor 3 is
		// slice index 2.
		assertEquals(50 - 150f/1200, uis4MS.getProcessor(3).getf(6, 5), 1e-4);
		assertTrue(log, log.contains("Found 2 peaks in Lamp1 image"));
		assertTrue(log, log.contains("Total Lamp1 peaks = 2, colocalized Lamp1 peaks = 1, % colocalized = 50%"));
	}

	@Test
	public void logsTheSummaryWhenNoLamp1PeakIsFound() throws Throwable {
		showStack("lamp1", new int[][] {{5, 5, 1, 100}});
		showStack("uis4", new int[][] {{6, 5, 1, 50}});
		// snr=1000 puts the threshold above every pixel, so no lamp1 peak is found and the summary
		// expects 0%.
		String log = MacroRunner.run(new BratebexAnalysis_(), "lamp1=lamp1 uis4=uis4 sphere=200 snr=1000");
		assertTrue(log, log.contains("Total Lamp1 peaks = 0, colocalized Lamp1 peaks = 0, % colocalized = 0%"));
	}
}
