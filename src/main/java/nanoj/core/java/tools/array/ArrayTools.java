/*
 * Static helpers on float arrays: a mean summed in double, and a correlation coefficient whose
 * optional centring reuses that mean.
 */
package nanoj.core.java.tools.array;

public class ArrayTools {

	public static float getAverageValue(float[] array) {
		double sum = 0;
		for (int i = 0; i < array.length; i++){
			sum += array[i];
		}
		// An empty array gives 0/0, so NaN.
		return (float) (sum/array.length);
	}

	//Pearson's correlation coefficient, optionally subtracting each array's mean first
	public static double calculatePPMCC(float[] array1, float[] array2, boolean doMeanSubtraction) {
		double mean1 = 0;
		double mean2 = 0;
		if (doMeanSubtraction){
			mean1 = getAverageValue(array1);
			mean2 = getAverageValue(array2);
		}
		double covariance = 0;
		double squareSum1 = 0;
		double squareSum2 = 0;
		// The loop runs over array1's length, so array2 needs at least as many elements.
		for (int i = 0; i < array1.length; i++){
			double v1 = array1[i] - mean1;
			double v2 = array2[i] - mean2;
			covariance += v1*v2;
			squareSum1 += v1*v1;
			squareSum2 += v2*v2;
		}
		return covariance/Math.sqrt(squareSum1*squareSum2);
	}
}
