/*
 * Provides the cost for a minimizer fitting a symmetric 3x3 filter and a Gaussian sigma together
 * so that the processed SRRF image best matches the raw image. The raw copy is mean-subtracted
 * once in the constructor. Each call filters and blurs a fresh SRRF copy and returns minus their
 * Pearson correlation. A centre weight outside 0 to 1 is rejected before any image work is done.
 */
package ElmeVel;

import ij.measure.UserFunction;
import ij.plugin.filter.Convolver;
import ij.process.FloatProcessor;

import java.util.Arrays;

import nanoj.core.java.tools.array.ArrayTools;

class PSFAndFilterMinimizationFunction implements UserFunction{

	private final FloatProcessor fpRaw;
	private final FloatProcessor fpSRRF;
	private Convolver cv = new Convolver();

	PSFAndFilterMinimizationFunction(FloatProcessor fpRaw, FloatProcessor fpSRRF){

		this.fpRaw = (FloatProcessor) fpRaw.duplicate();
		this.fpSRRF = (FloatProcessor) fpSRRF.duplicate();
		
		float meanRaw = ArrayTools.getAverageValue((float[]) fpRaw.getPixels());
		this.fpRaw.subtract(meanRaw);
		cv.setNormalize(false);
	}

	public double userFunction(double[] params, double p){
		double sigma = params[3];
		float[] kernel = new float[(1*2+1)*(1*2+1)];
		// Corners take params[0], edges params[1] and the centre params[2]; params[3] is the blur
		// sigma.
		kernel[0]=(float)params[0]; kernel[1]=(float)params[1]; kernel[2]=(float)params[0]; kernel[3]=(float)params[1]; kernel[4]=(float)params[2]; kernel[5]=(float)params[1]; kernel[6]=(float)params[0]; kernel[7]=(float)params[1]; kernel[8]=(float)params[0];
		
		// Constraints for kernel values
		if (params[2] > 1){
			// Minus a correlation never exceeds 1, so returning 1 scores an out-of-range centre
			// weight no better than the worst possible fit.
			return 1;
		}
		else if (params[2] < 0){
			return 1;
		}

		// Each call works on a new copy so earlier trial parameters leave no trace in the stored
		// image.
		FloatProcessor fpSRRF = (FloatProcessor) this.fpSRRF.duplicate();
		
		cv.convolveFloat(fpSRRF,kernel,3,3);
		
		fpSRRF.blurGaussian(sigma);

		float[] pixelsRaw = (float[]) fpRaw.getPixels();

		float[] pixelsSRRF = (float[]) fpSRRF.getPixels();
		float meanSRRF = ArrayTools.getAverageValue(pixelsSRRF);
		// This changes the live array held in pixelsSRRF, so the correlation sees zero-mean
		// values.
		fpSRRF.subtract(meanSRRF); 

		double similarity = ArrayTools.calculatePPMCC(pixelsRaw, pixelsSRRF, false);
		System.out.println("similarity=" +similarity+ " array=" + Arrays.toString(params));
		return(-similarity);
	}
}
