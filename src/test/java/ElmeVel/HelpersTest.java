/*
 * Tests a local similarity kernel and three objective functions used with ImageJ's Minimizer,
 * feeding each one images from a fixed-seed random generator.
 */
package ElmeVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImageStack;
import ij.measure.Minimizer;
import ij.plugin.filter.Convolver;
import ij.process.FloatProcessor;

import java.util.Random;

import org.junit.Test;

public class HelpersTest {

	private static FloatProcessor randomImage() {
		// Seed 1 makes every call return the same image, so the srrf and raw copies start
		// identical.
		Random random = new Random(1);
		FloatProcessor fp = new FloatProcessor(32, 32);
		for (int i = 0; i < 32*32; i++) fp.setf(i, 10*random.nextFloat());
		return fp;
	}

	@Test
	public void localSimilarityWeightsFramesByTheirCorrelationWithTheReference() {
		FloatProcessor ref = randomImage();
		FloatProcessor negative = (FloatProcessor) ref.duplicate();
		negative.multiply(-1);
		ImageStack ims = new ImageStack(32, 32);
		ims.addSlice(ref);
		ims.addSlice(negative);
		ImageStack weights = new Kernel_LocalSimilarity().calculate(ref, ims, 1);
		for (int i = 0; i < 32*32; i++){
			// The reference itself should weigh 1/1.0001 at every pixel, and its negation
			// 0.0001/1.0001.
			assertEquals(1/1.0001f, weights.getProcessor(1).getf(i), 1e-5);
			assertEquals(0.0001f/1.0001f, weights.getProcessor(2).getf(i), 1e-5);
		}
	}

	@Test
	public void minimizerFindsTheSigmaThatBlurredTheSRRFImage() {
		FloatProcessor srrf = randomImage();
		FloatProcessor raw = (FloatProcessor) srrf.duplicate();
		raw.blurGaussian(2);
		Minimizer minimizer = new Minimizer();
		minimizer.setFunction(new PSFMinimizationFunction(raw, srrf), 1);
		// Starting at sigma 1 with step 0.5, the minimizer should recover the blur of 2 to within
		// 0.05.
		minimizer.minimize(new double[] {1}, new double[] {0.5});
		assertEquals(2, minimizer.getParams()[0], 0.05);
	}

	@Test
	public void filterObjectiveScoresTheTrueKernelBest() {
		FloatProcessor srrf = randomImage();
		FloatProcessor raw = (FloatProcessor) srrf.duplicate();
		Convolver cv = new Convolver();
		cv.setNormalize(false);
		// A 3x3 kernel with corners 0.05, edges 0.1 and centre 0.4, applied unnormalised, so its
		// three values match the parameters passed below in that order.
		cv.convolveFloat(raw, new float[] {0.05f, 0.1f, 0.05f, 0.1f, 0.4f, 0.1f, 0.05f, 0.1f, 0.05f}, 3, 3);
		raw.blurGaussian(1);
		FilterMinimizationFunction function = new FilterMinimizationFunction(raw, srrf, 1);
		double trueKernel = function.userFunction(new double[] {0.05, 0.1, 0.4}, 0);
		// The true kernel should reach -1 to within 1e-4, and a wrong kernel should score higher.
		assertEquals(-1, trueKernel, 1e-4);
		assertTrue(trueKernel < function.userFunction(new double[] {-0.1, 0.2, 0.1}, 0));
	}

	@Test
	public void psfAndFilterObjectiveRefusesACentreOutsideZeroToOne() {
		PSFAndFilterMinimizationFunction function = new PSFAndFilterMinimizationFunction(randomImage(), randomImage());
		// A third parameter above 1 or below 0 makes the objective return 1.
		assertEquals(1, function.userFunction(new double[] {0, 0, 1.5, 1}, 0), 0);
		assertEquals(1, function.userFunction(new double[] {0, 0, -0.5, 1}, 0), 0);
	}
}
