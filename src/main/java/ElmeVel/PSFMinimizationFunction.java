/*
 * Provides the cost for a minimizer fitting one Gaussian sigma that makes the blurred SRRF image
 * best match the raw image. The raw copy is mean-subtracted once in the constructor. Each call
 * blurs a fresh SRRF copy by params[0] and returns minus the Pearson correlation, so minimizing
 * the cost maximizes the match.
 */
package ElmeVel;

import ij.measure.UserFunction;
import ij.process.FloatProcessor;

import nanoj.core.java.tools.array.ArrayTools;

class PSFMinimizationFunction implements UserFunction{

	private final FloatProcessor fpRaw;
	private final FloatProcessor fpSRRF;
	private final int w;
	private final int h;
	
	PSFMinimizationFunction(FloatProcessor fpRaw, FloatProcessor fpSRRF){
		w = fpRaw.getWidth();
		h = fpRaw.getHeight();
		this.fpRaw = (FloatProcessor) fpRaw.duplicate();
		this.fpSRRF = (FloatProcessor) fpSRRF.duplicate();
		
		float meanRaw = ArrayTools.getAverageValue((float[]) fpRaw.getPixels());
		this.fpRaw.subtract(meanRaw);
	}
	
	public double userFunction(double[] params, double p){
		double sigma = params[0];
		// Copied on every call so each trial sigma starts from the unblurred SRRF image.
		FloatProcessor fpSRRF = (FloatProcessor) this.fpSRRF.duplicate();
		fpSRRF.blurGaussian(sigma);
		
		float[] pixelsRaw = (float[]) fpRaw.getPixels();
			
		float[] pixelsSRRF = (float[]) fpSRRF.getPixels();
		float meanSRRF = ArrayTools.getAverageValue(pixelsSRRF);
		// pixelsSRRF is the processor's backing array, so the mean removal here is what the
		// correlation below uses.
		fpSRRF.subtract(meanSRRF); 
		
		double similarity = ArrayTools.calculatePPMCC(pixelsRaw, pixelsSRRF, false);
		System.out.println("Sigma=" + sigma + " similarity=" +similarity);
		return(-similarity);
	}
}
