/*
 * Measures how many intensity peaks in the Lamp1 stack lie near above-average UIS4 signal. The
 * dialog methods pick the two open images, a radius in nanometres and an SNR, then execute finds
 * Lamp1 peaks slice by slice and subtracts the UIS4 mean from every voxel. One ThreadedColocFinder
 * per slice scans the neighbourhood of each peak in that slice. The finders fill the shared
 * colocMap and pointsPerSlice arrays, which execute reads only after the executor finishes. The
 * UIS4 stack is taken to have the Lamp1 width, height and slice count.
 */
package Bratebex;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.NonBlockingGenericDialog;

import java.util.ArrayList;
import java.util.Arrays;

import nanoj.core.java.gui._BaseDialog_;
import nanoj.core.java.tools.array.ImageStackToFromArray;
import nanoj.core.java.tools.threading.NanoJThreadExecutor;
import nanoj.kernels.Kernel_CalculatePeaks;

public class BratebexAnalysis_ extends _BaseDialog_{

	String Lamp1Title;
	String UIS4Title;
	double sphereRadius;	
	double SNR;
	ImagePlus impLamp1;
	ImagePlus impUIS4;
	/**
	 * Taken from the Lamp1 image and reused for UIS4 indexing, so both stacks must share these
	 * dimensions.
	 */
	int width,height,numSlices;
	double sphereRadiusPixels;
	int sphereRadiusSlices;
	float[] pixelsUIS4MS;
	/**
	 * One value per voxel; it stays 0 except at peak voxels, where it counts the above-mean UIS4
	 * voxels found near that peak.
	 */
	float[] colocMap;
	/**
	 * Number of distinct peak voxels in each slice with at least one hit; each slice's finder
	 * writes only its own entry.
	 */
	float[] pointsPerSlice;
	Kernel_CalculatePeaks calculatePeaks = new Kernel_CalculatePeaks();	
		
	public boolean beforeSetupDialog(String arg) {
		autoOpenImp = false;
		useSettingsObserver = false;
		return true;		
	}
	
	public void setupDialog() {
		String[] imageTitles = WindowManager.getImageTitles();		
		gd = new NonBlockingGenericDialog("Select images for bratebex");
		gd.addChoice("Lamp1 channel..", imageTitles, imageTitles[0]);
		// Index 1 is read as the default, so at least two images must be open when the dialog is
		// built.
		gd.addChoice("UIS4 channel...", imageTitles, imageTitles[1]);
		gd.addNumericField("Sphere radius (nm)...", getPrefs("sphereRadius", 200), 0);		
		gd.addNumericField("SNR for peak detection...", getPrefs("SNR", 2), 0);					
	}
	
	public boolean loadSettings() {
		Lamp1Title = gd.getNextChoice();
		UIS4Title = gd.getNextChoice();
		sphereRadius = gd.getNextNumber();
		SNR = gd.getNextNumber();		
		setPrefs("sphereRadius", sphereRadius);
		setPrefs("SNR", SNR);	
		return true;
	}
	
	public void execute() {
		
		impLamp1 = WindowManager.getImage(Lamp1Title);
		impUIS4 = WindowManager.getImage(UIS4Title);
		double pixelWidth = impLamp1.getCalibration().pixelWidth;
		double pixelDepth = impLamp1.getCalibration().pixelDepth;
		
		//Calculate sphere radius in pixels and slices
		sphereRadiusPixels = sphereRadius/(pixelWidth*1000); 
		// Calibration is treated as micrometres because the nanometre radius is divided by size
		// times 1000; e.g. 200 nm with pixelWidth 0.1 gives 2.0 pixels, and pixelDepth 0.3 gives
		// 0.67, truncated to 0 slices, so only the peak's own slice is searched.
		sphereRadiusSlices = (int) (sphereRadius/(pixelDepth*1000)); 
		
		numSlices = impLamp1.getStackSize();
		
		//Get dimensions of Lamp1 image, assume UIS4 image has the same dimensions
		width = impLamp1.getWidth();
		height = impLamp1.getHeight();
		
		//Extract Lamp1 pixels and find maxima location
		float[] pixelsLamp1 = ImageStackToFromArray.ImagePlusToFloatArray(impLamp1);
		calculatePeaks.calculate(pixelsLamp1, width, height, (float) SNR);
		// Peaks are found over the whole stack at once, then read back below as separate x and y
		// lists for each slice index t.
		calculatePeaks.calculateXYPoints(); 
			
		ArrayList<float[]> xCoordinates = new ArrayList<float[]>(numSlices);
		ArrayList<float[]> yCoordinates = new ArrayList<float[]>(numSlices);
		int numPeaks = 0;
		for (int t = 0; t < numSlices; t++){
			float[] xCoordinatesInSlice = calculatePeaks.getXPoints(t);
			float[] yCoordinatesInSlice = calculatePeaks.getYPoints(t);
			xCoordinates.add(xCoordinatesInSlice);
			yCoordinates.add(yCoordinatesInSlice);	
			numPeaks += xCoordinatesInSlice.length;
		}
				
		//Display how many Lamp1 peaks were found
		log.msg("Found " + numPeaks + " peaks in Lamp1 image");
					
		//Get pixel values of UIS4 image, subtract mean.
		float[] pixelsUIS4 = ImageStackToFromArray.ImagePlusToFloatArray(impUIS4);
		float meanUIS4 = 0;
		for (int i = 0; i < pixelsUIS4.length; i++){
			// Each value is divided before it is added, so the float sum stays in the data's own
			// range instead of growing to the total intensity.
			meanUIS4 +=  pixelsUIS4[i]/pixelsUIS4.length;
		}
		pixelsUIS4MS = new float[pixelsUIS4.length];
		for (int i = 0; i < pixelsUIS4.length; i++){
			pixelsUIS4MS[i] =  pixelsUIS4[i] - meanUIS4;
		}
		// Built with the Lamp1 width and height, which holds only when both stacks match.
		ImagePlus impUIS4MS = ImageStackToFromArray.ImagePlusFromFloatArray(pixelsUIS4MS, width, height);
		impUIS4MS.setTitle("mean subtracted UIS4");
		impUIS4MS.show();
			
		//Initialise colocMap (all pixels = 0)
		colocMap = new float[pixelsUIS4.length];
		pointsPerSlice = new float[numSlices];
	
		NanoJThreadExecutor NTE = new NanoJThreadExecutor(false);
		for (int slice = 0; slice < numSlices; slice++){
			ThreadedColocFinder cf = new ThreadedColocFinder();
			cf.setup(slice, xCoordinates.get(slice), yCoordinates.get(slice));
			// Each task writes only colocMap voxels and the pointsPerSlice entry of its own slice,
			// so tasks never write the same position.
			NTE.execute(cf);
		}
		// Must finish before colocMap and pointsPerSlice are read below, or the image and counts
		// would be partial.
		NTE.finish();
		
		//Create image of Lamp1 points with above-mean UIS4 pixels within sphereRadius
		ImagePlus impColoc = ImageStackToFromArray.ImagePlusFromFloatArray(colocMap, width, height);
		impColoc.setTitle("lamp1 maxima within "+sphereRadius+"nm of uis4");
		impColoc.show();
			
		int numColocalizedPeaks = 0;
		for (int t = 0; t < numSlices; t++){
			numColocalizedPeaks += pointsPerSlice[t];
		}
		
		System.out.println(Arrays.toString(pointsPerSlice));
		// Integer division truncates the percentage, e.g. 7 of 9 peaks gives 700/9 = 77; zero
		// peaks reports 0 instead of dividing by zero.
		log.msg("Total Lamp1 peaks = " + numPeaks + ", colocalized Lamp1 peaks = " + numColocalizedPeaks 
				+ ", % colocalized = " + (numPeaks == 0 ? 0 : 100*numColocalizedPeaks/numPeaks) + "%");
	}
	
	class ThreadedColocFinder extends Thread {

		private int slice;
		private float[] xCentres;
		private float[] yCentres;	
		
		/**
		 * Must be called before the thread is run, since run reads these centres and the slice
		 * index.
		 */
		public void setup(int slice, float[] xCentres, float[] yCentres){
			this.slice = slice;
			this.xCentres = xCentres;
			this.yCentres = yCentres;			
		}
		
		public void run(){

			for (int p = 0; p < xCentres.length; p++){

				float xpos = xCentres[p];
				float ypos = yCentres[p];
				// Peak coordinates are truncated to the voxel holding the peak; two peaks in one
				// voxel share a single colocMap entry.
				int indCentre = (int) xpos + (int) ypos*width + slice*width*height;						

				// Slices within sphereRadiusSlices of the peak are scanned, clamped to the stack.
				for (int z = Math.max(0, slice-sphereRadiusSlices); z <= Math.min(numSlices-1, slice+sphereRadiusSlices); z++){
					for (int y = Math.max(0, (int) (ypos-sphereRadiusPixels)); y < Math.min(height, (int) (ypos+sphereRadiusPixels)); y++){
						// Upper bounds are exclusive; e.g. xpos 10.5 with radius 2 scans x = 8 to
						// 11.
						for (int x = Math.max(0, (int) (xpos-sphereRadiusPixels)); x < Math.min(width, (int) (xpos+sphereRadiusPixels)); x++){

							int ind = x + y*width + z*width*height;
							// Only the in-plane distance is tested, so the region searched is a
							// disc repeated over the chosen slices.
							float dist2 = (x-xpos)*(x-xpos) + (y-ypos)*(y-ypos);

							if (pixelsUIS4MS[ind] > 0 && dist2 < sphereRadiusPixels*sphereRadiusPixels){	
								// Counts a peak once, on its first hit, while colocMap keeps the
								// total number of hits.
								if (colocMap[indCentre] == 0){
									pointsPerSlice[slice] += 1;
								}
								colocMap[indCentre] += 1;							
							}
						}
					}
				}
			}			
		}
	}
}
