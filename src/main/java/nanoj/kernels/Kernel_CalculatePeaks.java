package nanoj.kernels;

import com.amd.aparapi.Kernel;

import ij.process.FloatProcessor;

import nanoj.core.java.tools.aparapi.NJKernel;

public class Kernel_CalculatePeaks extends NJKernel {
	//Method to find the peaks in each frame of a stack
	//A peak is a non-zero pixel above its frame's mean + SNR*std, with no brighter neighbour among its 8 neighbours

	//Global variables
	private int width, height, widthM1, heightM1, widthHeight;
	private int nFrames;
	private float[] pixels;
	private float[] thresholds;
	private int[] isPeak;
	private float[][] xPoints, yPoints;

	public void calculate(FloatProcessor fp, float SNR) {
		// The cast needs a FloatProcessor; its pixels form a single frame.
		calculate((float[]) fp.getPixels(), fp.getWidth(), fp.getHeight(), SNR);
	}

	public void calculate(float[] pixels, int width, int height, float SNR) {
		//Size of stack
		this.width = width;
		this.height = height;
		widthHeight = width*height;
		widthM1 = width - 1;
		heightM1 = height - 1;
		// pixels.length must be a whole multiple of width*height.
		nFrames = pixels.length/widthHeight;
		this.pixels = pixels;
		isPeak = new int[pixels.length];

		//Threshold of each frame: mean + SNR*std
		thresholds = new float[nFrames];
		for (int t = 0; t < nFrames; t++){
			double sum = 0;
			double squareSum = 0;
			for (int p = t*widthHeight; p < (t+1)*widthHeight; p++){
				sum += pixels[p];
				squareSum += pixels[p]*pixels[p];
			}
			double mean = sum/widthHeight;
			// Math.max keeps rounding from giving a slightly negative variance, e.g. when every
			// pixel is equal.
			double std = Math.sqrt(Math.max(0, squareSum/widthHeight - mean*mean));
			// With SNR 1, a 10x10 frame holding 10, 5 and 1 has mean 0.16, std about 1.11,
			// threshold about 1.27.
			thresholds[t] = (float) (mean + SNR*std);
		}

		// explicit buffer transfers with put/get
		setExplicit(true);
		// force mode to JTP
		setExecutionMode(Kernel.EXECUTION_MODE.JTP);
		// In explicit mode arrays move only through put and get, so isPeak must be fetched after
		// execute.
		put(this.pixels);
		put(thresholds);
		put(isPeak);
		// One work item per pixel of every frame.
		execute(pixels.length);
		get(isPeak);
	}

	public void run() {
		//Get x, y and t position to work on the image stack
		int pixelIdx = getGlobalId();
		// E.g. width 10, height 10, index 137 gives x 7, y 3, t 1.
		int x = pixelIdx%width;
		int y = (pixelIdx/width)%height;
		int t = pixelIdx/widthHeight;
		float v = pixels[pixelIdx];
		int peak = 0;
		// v != 0 keeps zero pixels out even when the threshold is below zero.
		if (v != 0 && v > thresholds[t]){
			peak = 1;
			// Only a strictly brighter neighbour rejects, so equal neighbours can both be peaks;
			// clamped border positions compare the pixel with itself.
			for (int j = y-1; j <= y+1; j++){
				for (int i = x-1; i <= x+1; i++){
					//neighbour coordinates clamped to image borders
					if (pixels[t*widthHeight + min(max(0, j), heightM1)*width + min(max(0, i), widthM1)] > v) peak = 0;
				}
			}
		}
		isPeak[pixelIdx] = peak;
	}

	//Lists the x and y coordinates of the peaks found, frame by frame
	public void calculateXYPoints() {
		// Call after calculate. The first pass counts each frame's peaks so the arrays are sized
		// exactly; points come in raster order.
		xPoints = new float[nFrames][];
		yPoints = new float[nFrames][];
		for (int t = 0; t < nFrames; t++){
			int nPeaks = 0;
			for (int p = 0; p < widthHeight; p++){
				nPeaks += isPeak[t*widthHeight + p];
			}
			xPoints[t] = new float[nPeaks];
			yPoints[t] = new float[nPeaks];
			int n = 0;
			for (int p = 0; p < widthHeight; p++){
				if (isPeak[t*widthHeight + p] == 1){
					xPoints[t][n] = p%width;
					yPoints[t][n] = p/width;
					n++;
				}
			}
		}
	}

	/**
	 * frame is 0-based; valid only after calculateXYPoints.
	 */
	public float[] getXPoints(int frame) {
		return xPoints[frame];
	}

	public float[] getYPoints(int frame) {
		return yPoints[frame];
	}
}
