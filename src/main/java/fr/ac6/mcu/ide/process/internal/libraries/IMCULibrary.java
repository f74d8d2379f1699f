package fr.ac6.mcu.ide.process.internal.libraries;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This interface describe a MCU Library
 * 
 */
public interface IMCULibrary {

	/**
	 * Fixed to "/" on every platform, unlike the File.separatorChar that FirmwareScanner uses to
	 * build firmware paths.
	 */
	public static final String PATH_SEPARATOR = "/"; //$NON-NLS-1$
	public static final String EXT_HEADER_FILE = ".h";
	public static final String EXT_SOURCE_FILE = ".c";
	/**
	 * Mixed-case form. FirmwareScanner compares library types against "stdperiph" ignoring case.
	 */
	public static final String STD_PERIPH = "StdPeriph";

	public IProject getProject();

	public void setProject(IProject project);

	public String getProjectName();

	/**
	 * Initialization of the driver library entity.
	 */
	public void init(IProgressMonitor monitor);

	public void initAsStaticLib(IProgressMonitor monitor);

	public void initWithinProject(IProgressMonitor monitor);

	/**
	 * Get list of includes
	 */
	public ArrayList<String> getIncludes();

	/**
	 * Add includes
	 */
	public void addInclude(ArrayList<String> includes, IProgressMonitor monitor);

	/**
	 * Return the local firmware corresponding to the current STM32 device.
	 */
	public File getLocalFirmware(IProgressMonitor monitor);

	public boolean isStaticLib();

	public boolean exists();

}
