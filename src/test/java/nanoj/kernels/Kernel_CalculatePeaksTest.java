package nanoj.kernels;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class Kernel_CalculatePeaksTest {

	@Test
	public void peaksAreNonZeroLocalMaximaAboveTheirFrameThreshold() {
		int width = 10, height = 10;
		float[] pixels = new float[2*width*height];
		pixels[2 + 2*width] = 10; //peak
		pixels[3 + 2*width] = 5; //above threshold, but next to a brighter pixel
		pixels[7 + 7*width] = 1; //under mean + std of frame 0
		pixels[width*height + 9 + 9*width] = 1; //same value, a peak in frame 1 alone, at the border
		Kernel_CalculatePeaks kernel = new Kernel_CalculatePeaks();
		// With SNR 1, frame 0's threshold is about 0.16 + 1.11 = 1.27 and frame 1's about 0.01 +
		// 0.10 = 0.11.
		kernel.calculate(pixels, width, height, 1f);
		kernel.calculateXYPoints();
		assertArrayEquals(new float[] {2}, kernel.getXPoints(0), 0);
		assertArrayEquals(new float[] {2}, kernel.getYPoints(0), 0);
		assertArrayEquals(new float[] {9}, kernel.getXPoints(1), 0);
		assertArrayEquals(new float[] {9}, kernel.getYPoints(1), 0);
	}
}
