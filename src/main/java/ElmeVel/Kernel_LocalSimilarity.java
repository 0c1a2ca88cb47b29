package ElmeVel;

import com.amd.aparapi.Kernel;

import ij.ImageStack;
import ij.process.FloatProcessor;

import nanoj.core.java.tools.aparapi.NJKernel;
import nanoj.core.java.tools.array.ImageStackToFromArray;
import nanoj.core.java.tools.utils.Log;

/**
 * Output has one weight per voxel. For each pixel, the weights over all time points sum to 1.
 */
class Kernel_LocalSimilarity extends NJKernel {
	//Method to calculate local similarity (weighting) for each time point of an SRRF time series against a reference frame
	//Similarity is the local Pearson correlation coefficient, floored at 0.0001 and normalized over time

	//Global variables
	private static final int STEP_CALCULATE_SIMILARITY = 0;
	private static final int STEP_CALCULATE_WEIGHTED_AVERAGE = 1;
	private int width, height, widthM1, heightM1, widthHeight;
	private int nTimePoints;
	private float[] pixelsRef;
	private float[] pixelsStack;
	private float[] pixelsNormalizedSimilarity;
	private int spatialRadius, spatialRadiusWindowSize;
	private int step;
	private Log log = new Log();
	
	public ImageStack calculate(FloatProcessor refFrame, ImageStack ims, int spatialRadius) {
		//Size of stack
		width = ims.getWidth();
		height = ims.getHeight();
		nTimePoints = ims.getSize();
		widthHeight = width*height;
		widthM1 = width - 1;
		heightM1 = height - 1;
		this.spatialRadius = spatialRadius;
		// Pixels in the square window, e.g. radius 2 gives 5x5=25.
		this.spatialRadiusWindowSize = (int) pow(2*spatialRadius+1,2);

		//Cast variables and initialize arrays
		pixelsRef = (float[]) refFrame.getPixels();
		pixelsStack = ImageStackToFromArray.ImageStackToFloatArray(ims);
		pixelsNormalizedSimilarity = new float[pixelsStack.length];

		// explicit buffer transfers with put/get
		setExplicit(true);
		// force mode to JTP 
		setExecutionMode(Kernel.EXECUTION_MODE.JTP);
		put(pixelsRef);
		put(pixelsStack);
		put(pixelsNormalizedSimilarity);
		step = STEP_CALCULATE_SIMILARITY;
		// Similarity must exist for every voxel before the second pass. That pass runs one work
		// item per pixel and reads all time points.
		execute(pixelsStack.length);
		step = STEP_CALCULATE_WEIGHTED_AVERAGE;
		execute(pixelsRef.length);
		get(pixelsNormalizedSimilarity);		
		return(ImageStackToFromArray.ImageStackFromFloatArray(pixelsNormalizedSimilarity, width, height));		
	}

	public void run() {
		if (step == STEP_CALCULATE_SIMILARITY) 	
			calculateSimilarity();
		else if (step == STEP_CALCULATE_WEIGHTED_AVERAGE)
			calculateWeightedAverage();		
	}
	
	private void calculateSimilarity(){
		//Get x, y and t position to work on the image stack
		int pixelIdx = getGlobalId();
		// For example, width 10, height 8, index 165 gives x=5, y=0, t=2.
		int x = pixelIdx%width;
		int y = (pixelIdx/width)%height;
		int t = pixelIdx/widthHeight;		
		float mean0 = 0;
		float mean1 = 0;
		for (int j = y-spatialRadius; j <= y+spatialRadius; j++){
			for (int i = x-spatialRadius; i <= x+spatialRadius; i++){
				// Out-of-image positions are clamped, so edge pixels repeat. The reference is
				// always read at t=0.
				float v0 = pixelsRef[getIdx3BC(i,j,0)];
				float v1 = pixelsStack[getIdx3BC(i,j,t)];
				mean0 += v0/spatialRadiusWindowSize;
				mean1 += v1/spatialRadiusWindowSize;
			}
		}	
		float covariance = 0;
		float squareSum1 = 0;
		float squareSum2 = 0;
		for (int j = y-spatialRadius; j <= y+spatialRadius; j++){
			for (int i = x-spatialRadius; i <= x+spatialRadius; i++){
				float v0 = pixelsRef[getIdx3BC(i,j,0)]-mean0;
				float v1 = pixelsStack[getIdx3BC(i,j,t)]-mean1;
				covariance += v0*v1;
				squareSum1 += v0*v0;
				squareSum2 += v1*v1;
			}
		}		
		float similarity = 0;
		// Near-flat windows (sum of squares at most 0.01) get similarity 0 instead of an unstable
		// ratio.
		if (squareSum1 > 0.01f && squareSum2 > 0.01f)
			similarity = covariance/sqrt(squareSum1*squareSum2);
		
		//Offset to minimum value of 0.0001 to avoid dead pixels in SRRF
		similarity = max(0.0001f,similarity);
		pixelsNormalizedSimilarity[pixelIdx]=similarity;
	}

	private void calculateWeightedAverage(){
		int pixelIdx = getGlobalId();
		float weightSum = 0;
		for (int t = 0; t < nTimePoints; t++){
			weightSum+=pixelsNormalizedSimilarity[t*widthHeight + pixelIdx]; 
		}
		// Dividing by the sum makes each pixel's weights over time add up to 1.
		for (int t = 0; t < nTimePoints; t++){
			pixelsNormalizedSimilarity[t*widthHeight + pixelIdx]=pixelsNormalizedSimilarity[t*widthHeight + pixelIdx]/weightSum; 
		}
	}

	// Various utility functions
	private int getIdx3(int x, int y, int t) { // index with 3rd dim
		int pt = t * widthHeight;
		int pf = y * width + x;
		return (pt + pf);
	}

	/**
	 * Clamping makes the window at a border reuse edge pixels.
	 */
	private int getIdx3BC(int x, int y, int t) { // index with 3rd dim, clamped to image borders
		x = min(max(0, x), widthM1);
		y = min(max(0, y), heightM1);
		int pt = t * widthHeight;
		int pf = y * width + x;
		return (pt + pf);
	}
}
