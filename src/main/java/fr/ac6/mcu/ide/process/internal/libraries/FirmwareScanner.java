package fr.ac6.mcu.ide.process.internal.libraries;

import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.utils.STM32LibUtils;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This class scan the firmware in order to know which library is available and
 * which third part library is available
 */
public class FirmwareScanner {
	private static String LIBRARIES_DIRECTORY = "Libraries";
	private static String UTILITIES_DIRECTORY = "Utilities";
	private static String MIDDLEWARE_DIRECTORY = "Middlewares";
	private static String THIRD_PARTY_DIRECTORY = "Third_Party";
	private static String STDRIVER_DIRECTORY = "ST";
	private static String CMSIS_DIRECTORY = "CMSIS";
	private static String STDPERIPH_SUFIX = "_StdPeriph";
	private static String HEADER_EXT = ".h";
	
	
	/**
	 * This method scan the local firmware of the given target in order to obtain
	 * the list of libraries available.
	 * @param target : the STM Target
	 * @param libType : a string which indicate the type of libraries searched
	 * (StdPeriph or HAL)
	 * @param monitor : the progress monitor
	 * @return the array contaning the list of libraries
	 */
	public static ArrayList<File> scanLibraries(ITargetPart target, String libType, IProgressMonitor monitor){
		File firmwareFile = STM32LibUtils.getLocalFirmware(target, libType, monitor);
		// The parent's name serves as the target name for StdPeriph compatibility matching.
		String parentName = target.getParent().getName();
		ArrayList<File> listLib = new ArrayList<>();
		// Matching ignores case, and any other type returns an empty list. The firmware is still
		// fetched before the type is checked.
		if(libType.toLowerCase().equals("stdperiph")){
			listLib.addAll(scanLibrariesStdPeriph(firmwareFile, parentName));
		}else if(libType.toLowerCase().equals("hal")){
			listLib.addAll(scanLibrariesHAL(firmwareFile));
		}
		return listLib;
	}

	/**
	 * This method scan library folder and return a list of compatible directories
	 * @param firmwareFile : the firmware file
	 * @param targetName : name of the target STM
	 * @return list of all libraries available
	 */
	public static ArrayList<File> scanLibrariesStdPeriph(File firmwareFile, String targetName){
		ArrayList<File> listLib = new ArrayList<>();
		// A null firmware yields an empty list rather than an error.
		if(firmwareFile != null) {
			File libDir = new File(firmwareFile,LIBRARIES_DIRECTORY);
			if (libDir.exists() && libDir.isDirectory()){
				for (File libFile : libDir.listFiles()) {
					// CMSIS and the *_StdPeriph driver folders are excluded. Other entries, files
					// included, are kept only if their names fit the target.
					if(!libFile.getName().equals(CMSIS_DIRECTORY) && !libFile.getName().contains(STDPERIPH_SUFIX)){
						if (isLibCompatible(libFile.getName(),targetName)){
							listLib.add(libFile);
						}
					}
				}
			}
		}
		return listLib;
	}
	
	/**
	 * This method scan library folder and return a list of compatible directories
	 * @param firmwareFile : the firmware file
	 * @return list of all libraries available
	 */
	public static ArrayList<File> scanLibrariesHAL(File firmwareFile){
		ArrayList<File> listLib = new ArrayList<>();
		if(firmwareFile != null) {
			File libDir = new File(firmwareFile,MIDDLEWARE_DIRECTORY + File.separatorChar + STDRIVER_DIRECTORY);
			if (libDir.exists() && libDir.isDirectory()){
				for (File libFile : libDir.listFiles()) {
					// Every entry under Middlewares/ST is kept, files included, with no target
					// check.
					if(!listLib.contains(libFile)){
						listLib.add(libFile);
					}
				}
			}
		}
		return listLib;
	}
	
	
	/**
	 * This method scan the local firmware of the given target in order to obtain
	 * the list of third parties libraries available.
	 * @param target : the STM Target
	 * @param libType = libray type 
	 * @param monitor : the progress monitor
	 * @return the array contaning the list of third parties libraries
	 */
	public static ArrayList<File> scanThirdParties(ITargetPart target, String libType, IProgressMonitor monitor){
		File firmwareFile = STM32LibUtils.getLocalFirmware(target, libType, monitor);	
		ArrayList<File> listTp = new ArrayList<>();
		if(libType.toLowerCase().equals("stdperiph")){
			listTp.addAll(scanThirdPartiesStdPeriph(firmwareFile));
		}else if(libType.toLowerCase().equals("hal")){
			listTp.addAll(scanThirdPartiesHAL(firmwareFile));
		}
		return listTp;
	}
	

	/**
	 * This method scan third parties library folder and return a list of compatible directories
	 * @param firmwareFile : the firmware file
	 * @return list of all third parties libraries available
	 */
	public static ArrayList<File> scanThirdPartiesStdPeriph(File firmwareFile){
		ArrayList<File> listTp = new ArrayList<>();
		if(firmwareFile != null) {
			File libDir = new File(firmwareFile,UTILITIES_DIRECTORY + File.separatorChar + THIRD_PARTY_DIRECTORY);
			if (libDir.exists() && libDir.isDirectory()){
				for (File thirdPartyLib : libDir.listFiles()) {
					// Only directories are kept, and names containing "Patch" (case-sensitive) are
					// skipped.
					if(thirdPartyLib.isDirectory() && !thirdPartyLib.getName().contains("Patch")){
						if(!listTp.contains(thirdPartyLib)){
							listTp.add(thirdPartyLib);
						}
					}
				}
			}
		}
		return listTp;
	}
	
	
	/**
	 * This method scan third parties library folder and return a list of compatible directories
	 * @param firmwareFile : the firmware file
	 * @return list of all third parties libraries available
	 */
	public static ArrayList<File> scanThirdPartiesHAL(File firmwareFile){
		ArrayList<File> listTp = new ArrayList<>();
		if(firmwareFile != null) {
			File libDir = new File(firmwareFile,MIDDLEWARE_DIRECTORY + File.separatorChar + THIRD_PARTY_DIRECTORY);
			if (libDir.exists() && libDir.isDirectory()){
				for (File thirdPartyLib : libDir.listFiles()) {
					// Same rule as for StdPeriph, but under Middlewares.
					if(thirdPartyLib.isDirectory() && !thirdPartyLib.getName().contains("Patch")){
						if(!listTp.contains(thirdPartyLib)){
							listTp.add(thirdPartyLib);
						}
					}
				}
			}
		}
		return listTp;
	}
	
	
	/**
	 * This method used in order to determine if the library name
	 * and a target name are compatible
	 * @param libName : the library name
	 * @param targetName : the target name parent
	 * @return true if the libname and targetname are compatible, false otherwise
	 */
	private static boolean isLibCompatible(String libName, String targetName){
		if(!libName.isEmpty() && !targetName.isEmpty()){
			char [] libNameTab = libName.toLowerCase().toCharArray();
			char [] targetNameTab = targetName.toLowerCase().toCharArray();
			if(libNameTab[0] == targetNameTab[0]){
				// This "STM32" test is case-sensitive and uses the name before lowering. Other
				// names are accepted without a character check.
				if(libName.contains("STM32")){
					// Index 0 was compared above, so the scan starts at 1 and stops at the first
					// '_' or at the end of the target name. An 'x' in the library name matches any
					// target character. For example, "STM32F4xx_HAL" against "stm32f407": positions
					// 1 to 6 match, 7 and 8 are 'x', and 9 is '_', so the result is true; against
					// the series "stm32f4" it is true at position 7.
					for(int i = 1; i < libNameTab.length; i++){
						if(libNameTab[i] == '_' || i >= targetNameTab.length){
							return true;
						}
						if(libNameTab[i] != targetNameTab[i] && libNameTab[i] != 'x'){
							return false;
						}
					}
					return true;
				}else{
					return true;
				}
			}else{
				return true;
			}
		}
		return false;
	}

	
	/**
	 * This method return the list of directories containing header files,
	 * looking in this directory and its sub directories
	 * @param libFile : the main directory 
	 * @return the array list containing the directories with header files
	 */
	private static ArrayList<File> getListIncludeFile(File libFile){
		ArrayList<File> listIncludes = new ArrayList<>();
		for(File f : libFile.listFiles()){
			// Adds the directory itself, not the header, and only once however many headers it
			// holds.
			if(f.isFile() && f.getName().endsWith(HEADER_EXT) && !listIncludes.contains(libFile)){
				listIncludes.add(libFile);
			}
			// Subdirectories are searched whether or not this one holds headers. A subdirectory
			// can therefore be listed before its parent if listFiles returns it before the first
			// header.
			if(f.isDirectory()){
				listIncludes.addAll(getListIncludeFile(f));
			}
		}
		return listIncludes;
	}

	
	/**
	 * This method return the paths, relative to the given directory, of the
	 * directories containing header files in this directory and its sub directories
	 * @param libFile : the main directory 
	 * @return the array list containing the relative include paths
	 */
	public static ArrayList<String> getListIncludeRelativePath(File libFile){
		ArrayList<String> listIncludesPath = new ArrayList<>();
		
		for(File f : getListIncludeFile(libFile)){
			// Strips the root's absolute path. The root itself yields "", and a subfolder yields
			// its path with a leading separator. For example, root /fw/Lib with headers in
			// /fw/Lib/Inc gives "/Inc" on Unix.
			listIncludesPath.add(f.getAbsolutePath().replace(libFile.getAbsolutePath(), ""));
		}
		
		return listIncludesPath;
	}
}
