package nanoj.core.java.tools.aparapi;

import com.amd.aparapi.Kernel;

public abstract class NJKernel extends Kernel {
	//Base class of the Aparapi kernels of this project
}
