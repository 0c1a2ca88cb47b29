/*
 * Flattens a stack into one float array, slice after slice, and splits such an array back into
 * float slices; the ImagePlus methods wrap the stack ones.
 */
package nanoj.core.java.tools.array;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.FloatProcessor;

public class ImageStackToFromArray {
	//Conversion between image stacks and float arrays holding their slices one after another

	public static float[] ImagePlusToFloatArray(ImagePlus imp) {
		return ImageStackToFloatArray(imp.getStack());
	}

	public static float[] ImageStackToFloatArray(ImageStack ims) {
		int widthHeight = ims.getWidth()*ims.getHeight();
		float[] pixels = new float[widthHeight*ims.getSize()];
		for (int s = 0; s < ims.getSize(); s++){
			// Slices of any bit depth are converted to float, and getProcessor counts from 1,
			// hence s+1.
			float[] slicePixels = (float[]) ims.getProcessor(s+1).convertToFloat().getPixels();
			System.arraycopy(slicePixels, 0, pixels, s*widthHeight, widthHeight);
		}
		return pixels;
	}

	public static ImagePlus ImagePlusFromFloatArray(float[] pixels, int width, int height) {
		return new ImagePlus("", ImageStackFromFloatArray(pixels, width, height));
	}

	public static ImageStack ImageStackFromFloatArray(float[] pixels, int width, int height) {
		int widthHeight = width*height;
		ImageStack ims = new ImageStack(width, height);
		// Integer division drops a trailing partial slice, so 250 values at 10x10 give two slices.
		for (int s = 0; s < pixels.length/widthHeight; s++){
			// Each slice gets its own copy, so later writes to pixels don't reach the stack.
			float[] slicePixels = new float[widthHeight];
			System.arraycopy(pixels, s*widthHeight, slicePixels, 0, widthHeight);
			ims.addSlice(new FloatProcessor(width, height, slicePixels));
		}
		return ims;
	}
}
