/*
 * Plots projection intensity against SRRF intensity, sampled either at every pixel or only at
 * peaks found in the SRRF image. The dialog picks the two open images and the mode, and execute
 * compares them only when their widths and heights match. In peak mode the peak positions are also
 * shown as red points on both images through the ROI Manager. Only the current processor of each
 * image is read.
 */
package ElmeVel;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.NonBlockingGenericDialog;
import ij.gui.Plot;
import ij.gui.PointRoi;
import ij.plugin.frame.RoiManager;
import ij.process.FloatProcessor;

import java.awt.Color;

import nanoj.core.java.gui._BaseDialog_;
import nanoj.kernels.Kernel_CalculatePeaks;

public class Calibrate_ extends _BaseDialog_ {

	ImagePlus impProjection;
	ImagePlus impSRRF;
	Kernel_CalculatePeaks calculatePeaks = new Kernel_CalculatePeaks();
	String projectionTitle;
	String SRRFTitle;
	boolean doAllPixels;

	public boolean beforeSetupDialog(String arg) {
		autoOpenImp = false;
		useSettingsObserver = false;
		return true;		
	}

	public void setupDialog() {
		String[] imageTitles = WindowManager.getImageTitles();		
		gd = new NonBlockingGenericDialog("Select images to calibrate");
		gd.addChoice("Projected image...", imageTitles, imageTitles[0]);
		// Index 1 is read as the default, so at least two images must be open.
		gd.addChoice("SRRF image...", imageTitles, imageTitles[1]);
		gd.addCheckbox("Check to perform for all pixels (otherwise maxima only)", getPrefs("doAllPixels", false));
	}

	public boolean loadSettings() {
		projectionTitle = gd.getNextChoice();
		SRRFTitle = gd.getNextChoice();
		doAllPixels = gd.getNextBoolean();
		setPrefs("doAllPixels", doAllPixels);
		return true;
	}

	public void execute() {
		impProjection = WindowManager.getImage(projectionTitle);
		impSRRF = WindowManager.getImage(SRRFTitle);
		// On a size mismatch only an error is logged and nothing is plotted.
		if (impProjection.getWidth() != impSRRF.getWidth() || impProjection.getHeight() != impSRRF.getHeight()){
			log.error("Dimensions mismatch - COMPUTER SAYS NO");
		}
		else{			
			// The cast requires both images to be 32-bit float; any other pixel type throws
			// ClassCastException.
			FloatProcessor fpSRRF = (FloatProcessor) impSRRF.getProcessor();
			FloatProcessor fpProjection = (FloatProcessor) impProjection.getProcessor();
			float[] pixValsSRRF;
			float[] pixValsProjection;
			
			if (doAllPixels){
				pixValsSRRF = new float[impSRRF.getWidth()*impSRRF.getHeight()];
				pixValsProjection = new float[impSRRF.getWidth()*impSRRF.getHeight()];
				// Pixel i is the same position in both images, since their sizes were checked
				// above.
				for (int i = 0; i < impSRRF.getWidth()*impSRRF.getHeight(); i++){
					pixValsSRRF[i] = fpSRRF.getf(i);
					pixValsProjection[i] = fpProjection.getf(i);
				}				
			}
			
			else{
				// Peaks are found with threshold 0 in the single SRRF processor, so only list
				// index 0 is read back.
				calculatePeaks.calculate(fpSRRF, 0f);
				calculatePeaks.calculateXYPoints();
				float[] xCoordinates = calculatePeaks.getXPoints(0);
				float[] yCoordinates = calculatePeaks.getYPoints(0);
				int numPeaks = xCoordinates.length;
				//Display how many SRRF peaks were found
				log.msg("Found " + numPeaks + " peaks in SRRF image");	

				pixValsSRRF = new float[numPeaks];
				pixValsProjection = new float[numPeaks];

				//Add xy coordinates as points on both images
				PointRoi pr = new PointRoi(xCoordinates, yCoordinates);
				pr.setStrokeColor(Color.RED);
				pr.setFillColor(Color.RED);
				RoiManager rm;
				// An open ROI Manager is reused after reset, so earlier ROIs are cleared and only
				// this peak set is shown.
				if(RoiManager.getInstance()==null){
					rm = new RoiManager();
				}
				else{
					rm = RoiManager.getInstance();
					rm.reset();
				}
				rm.addRoi(pr);
				rm.runCommand(impSRRF, "Show All");
				rm.runCommand(impProjection, "Show All");
									
				for (int i = 0; i < numPeaks; i++){
					// Sub-pixel peak positions are truncated to the pixel that contains them
					// before both images are sampled.
					int x = (int) xCoordinates[i];
					int y = (int) yCoordinates[i];
					pixValsSRRF[i] = fpSRRF.getf(x, y);
					pixValsProjection[i] = fpProjection.getf(x, y);
				}
			}			
			
			Plot plot = new Plot("Projection intensity vs. SRRF intensity", "SRRF intensity","Projection Intensity");
			plot.setColor(Color.RED);
			// Each point pairs the SRRF and projection values from one pixel.
			plot.addPoints(pixValsSRRF,pixValsProjection,5);
			plot.show();
		}
	}
}
