package fr.ac6.mcu.ide.utils;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.ui.dialogs.InstallDialog;
import fr.ac6.mcu.ide.ui.dialogs.SetLocalFirmwareDialog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * @class STM32LibUtils Facade Class to interact with ITargetPart Firmwares (download, manage and get file)
 * The download class is {@link DownloadFile}
 */
public class STM32LibUtils {

	public STM32LibUtils(){}
	
	/**
	 * @brief extract the library from a zip file and return it as a File
	 * @param zipPath path of the zip file
	 * @param destDir directory where the library is extracted
	 * @param monitor progress monitor
	 * @return the extracted library, or the locally registered firmware if the library is an installer
	 */
	public static File extractLibraryFromZip(String zipPath, String destDir,  IProgressMonitor monitor){
		File zipFile = new File(zipPath);
		File firmwareFile = null ;
		String libLocation = null;
		File destFile = new File(destDir);
		if(!destFile.exists())
			destFile.mkdirs();
		
		if(zipFile.exists()){
			libLocation = ZipUtils.extractLib(zipPath, destFile.getAbsolutePath(), monitor);
			firmwareFile = new File(destFile, libLocation);
			// An .exe at the archive root means the firmware ships as an installer. In that case
			// the folder the user registered for this archive name is returned instead. With no
			// registration the .exe itself is returned, and with no archive the result is null.
			if(firmwareFile.exists()  && firmwareFile.isFile() && firmwareFile.getName().endsWith(".exe")){
				String localFirmwarePath = null;
				localFirmwarePath = loadLocalFirmwarePath(zipFile.getName());
				if(localFirmwarePath != null)
					return new File(localFirmwarePath);
			}
		}
		return firmwareFile;
	}

	public static File getLibraryFolderFromZip(String zipPath, String destDir, IProgressMonitor monitor){
		File zipFile = new File(zipPath);
		File firmwareFile = null ;
		String libFolderName = null;
		File destFile = new File(destDir);
		if(!destFile.exists())
			destFile.mkdirs();
		
		if(zipFile.exists()){
			// Only the name of the archive's root entry is read and nothing is extracted, so the
			// returned folder may not exist yet.
			libFolderName = ZipUtils.readRootdir(zipPath);
			firmwareFile = new File(destFile, libFolderName);
			if(firmwareFile.exists()  && firmwareFile.isFile() && firmwareFile.getName().endsWith(".exe")){
				String localFirmwarePath = null;
				localFirmwarePath = loadLocalFirmwarePath(zipFile.getName());
				if(localFirmwarePath != null)
					return new File(localFirmwarePath);
			}
		}
		return firmwareFile;
	}
	

	public static File installExeFirmware(ITargetPart target, String type, File exeFile) throws MalformedURLException{
		Firmware firmware = getFirmware(target, type);
		if(firmware != null){
			// The key saved here is the archive name taken from the firmware URL.
			// extractLibraryFromZip looks it up by the zip's file name, so the two must match.
			String zipName = getFilenameFromPath(firmware.getUrl());
			File installerLib = exeFile;
			String localFirmwarePath = null;
			
			InstallDialog dialog = new InstallDialog(MCUIdePlugin.getActiveWorkbenchShell());
			// Only "install" and "notice" lead to a saved path; any other answer returns null.
			String choice = dialog.open();
			
			if(choice.equals("install")){
				// exec does not wait for the installer, so the folder dialog opens while the
				// installer may still be running.
				launchInstall(installerLib);
				SetLocalFirmwareDialog fdialog = new SetLocalFirmwareDialog(MCUIdePlugin.getActiveWorkbenchShell());;
				localFirmwarePath= fdialog.open();
				if(!new File(localFirmwarePath).exists())
					return null;
				saveLocalFirmwarePath(zipName, localFirmwarePath);
			}
			else if(choice.equals("notice")){
				SetLocalFirmwareDialog fdialog = new SetLocalFirmwareDialog(MCUIdePlugin.getActiveWorkbenchShell());;
				localFirmwarePath= fdialog.open();
				if(!new File(localFirmwarePath).exists())
					return null;
				saveLocalFirmwarePath(zipName, localFirmwarePath);
			}
			if(localFirmwarePath != null)
				return new File(localFirmwarePath);	
		}			
		return null;
	}

	
	private static String loadLocalFirmwarePath(String zipName) {
		
		// local_firmwares holds one "zipName=path" line per installer-based firmware. Splitting
		// with limit 2 keeps any '=' inside the path. A line without '=' throws
		// ArrayIndexOutOfBoundsException, which the IO catches do not handle. When a key repeats,
		// the later line replaces the earlier one.
		File listFirmFile = new File(MCUIdePlugin.getRoamingFirmwareLocation()+File.separatorChar+"local_firmwares");
		Map<String,String> mapFirmwares = new HashMap<String,String>();
		if(listFirmFile.exists()){
			try {
				BufferedReader reader = new BufferedReader(new FileReader(listFirmFile.getAbsolutePath()));
				String line;
				while((line = reader.readLine()) != null){
					String[] elements = line.split("=", 2);
					mapFirmwares.put(elements[0], elements[1]);
				}
				reader.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return mapFirmwares.get(zipName);
	}

	private static void saveLocalFirmwarePath(String zipName, String pathToLocalFirmware) {
		File listFirmFile = new File(MCUIdePlugin.getRoamingFirmwareLocation()+File.separatorChar+"local_firmwares");
		Map<String,String> mapFirmwares = new HashMap<String,String>();
		if(listFirmFile.exists()){
			try {
				BufferedReader reader = new BufferedReader(new FileReader(listFirmFile.getAbsolutePath()));
				String line;
				while((line = reader.readLine()) != null){
					String[] elements = line.split("=", 2);
					mapFirmwares.put(elements[0], elements[1]);
				}
				reader.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else{
			try {
				listFirmFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// The whole file is rewritten from the map. Existing entries are kept, but their line
		// order follows HashMap iteration.
		mapFirmwares.put(zipName, pathToLocalFirmware);
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(listFirmFile, false));
			
			for(String key : mapFirmwares.keySet()){
				writer.write(key+"="+mapFirmwares.get(key));
				writer.newLine();
			}
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static void launchInstall(File executableFile){
		try {
			Runtime.getRuntime().exec(new String[] { executableFile.getAbsolutePath() });
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @brief get Contents from any external file.
	 * @param source any file URL
	 * @return read content
	 * @throws IOException 
	 */
	public static String readFromFile(URL source) throws IOException {
		char[] chars = new char[4092];
		InputStreamReader contentsReader = null;
		StringBuilder buffer = new StringBuilder();
		int c = 0;
		
		// Only URLs whose path, with %20 turned back into spaces, names an existing local file are
		// read. No other escapes are decoded. Text is decoded with the platform default charset.
		if(!(new File(source.getFile().replaceAll("%20", " ")).exists()))
			throw new java.io.FileNotFoundException();
		contentsReader = new InputStreamReader(source.openStream());
		do {
			c = contentsReader.read(chars);
			if( c == -1)
				break;
			buffer.append(chars, 0, c);
		} while (c != -1);
		contentsReader.close();
		return buffer.toString();
	}
	
	/**
	 * @brief Obtain domain firmware attributes from specific ones
	 * @param topFirmware 
	 * @param botFirmware 
	 * @return the new firmware
	 */
	private static Firmware unionFirmware(Firmware topFirmware, Firmware botFirmware){
		
		Firmware firmware = null;
		
		// Merges a target's own entry (top) over the one inherited from its parent (bot). The
		// child's name, URL and C defines win when they are non-empty, and everything else comes
		// from the parent. When the types differ, nothing is merged and the parent's entry is
		// returned.
		if(botFirmware != null) {
			if((topFirmware == null) || !topFirmware.getType().equals(botFirmware.getType()))
				return botFirmware;
			firmware = new Firmware(botFirmware);
	
			if((topFirmware.getName() != null) && !topFirmware.getName().isEmpty())
				firmware.setName(topFirmware.getName());
			
			if((topFirmware.getUrl() != null) && !topFirmware.getUrl().isEmpty())
				firmware.setUrl(topFirmware.getUrl());
			
			if((topFirmware.getListCDefines() != null) && (topFirmware.getListCDefines().size() > 0))
				firmware.setListCDefines(topFirmware.getListCDefines());
	
			return firmware;
		} else
			return topFirmware;
	}
	
	/**
	 * 
	 * @param target where to search
	 * @param type type of firmware
	 * @return the firmware if it exists, null otherwise
	 */
	private static Firmware getElementFirmware(ITargetPart target, String type){
		
		Firmware firmware = null;
		
		if(target != null) {
			Iterator<Firmware> iterator = target.getListFirmwares().iterator();
			while(iterator.hasNext()){
				Firmware firm = iterator.next();
				// The type comparison ignores case, and the first matching entry in the list is
				// used. type must not be null.
				if(firm.getType().toLowerCase().equals(type.toLowerCase()))
					return firm;
			}
			return firmware;
		}
		
		return firmware;
	}
	
	/**
	 * @brief get new firmware with domain attributes
	 * @param target concerned target
	 * @return new merged firmware
	 */
	private static Firmware getStdPeriphFirmware(ITargetPart target){

			if(target != null){
				if(target.getParent() == null) {
					return getElementFirmware(target,"StdPeriph");
				} else {
					// The recursion resolves the root first, so each level overrides its ancestors
					// and the closest target wins.
					return unionFirmware(getElementFirmware(target,"StdPeriph") , getStdPeriphFirmware(target.getParent()));
				}
			} else
				return null;
			
	}
	/**
	 * @brief get new firmware with domain attributes
	 * @param target concerned target
	 * @return new merged firmware
	 */
	private static Firmware getHALFirmware(ITargetPart target){
			
			if(target != null){
				if(target.getParent() == null) {
					return getElementFirmware(target, "HAL");
				} else {
					return unionFirmware( getElementFirmware(target,"HAL"), getHALFirmware(target.getParent()) );
				}
			} else
				return null;
			
	}
	/**
	 * @brief get new firmware with domain attributes
	 * @param target concerned target
	 * @return new merged firmware
	 */
	public static Firmware getFirmware(ITargetPart target ,String type){
		// Only "stdperiph" and "hal" are recognised, in any case. Any other type gives null, and a
		// null type throws.
		if(type.toLowerCase().equals("stdperiph"))
			return getStdPeriphFirmware(target);
		else if(type.toLowerCase().equals("hal"))
			return getHALFirmware(target);
		return null;
	}
	
	
	/**
	 * @brief Method to get local firmware file download
	 * @param target firmware main card
	 * @param monitor 
	 * @return File extracted
	 */
	public static File getLocalFirmware(ITargetPart target, String type, IProgressMonitor monitor){
		
		Firmware firmware = getFirmware(target ,type);
		File firmwareFile;
		String firmwareLoc = MCUIdePlugin.getRoamingFirmwareLocation();
		if(firmware != null) {
			try {
				// Both archives are downloaded before the extracted folder is looked up under its
				// patched name. Extraction and patching run only when that folder is absent.
				String path = download(firmware.getUrl(), firmwareLoc, monitor);
				if(firmware.hasPatch())
					download(firmware.getPatch(), firmwareLoc, monitor);
				
				firmwareFile = getDownloadedFirmwareExtractedDirectory(target, firmwareLoc, type);
				
				if(!firmwareFile.exists()) {
					firmwareFile = extractLibraryFromZip(path, firmwareLoc, monitor);
					firmwareFile = patchFirmwareDirectory(firmware, firmwareFile, firmwareLoc, monitor);
				}
				
				return firmwareFile;
				
			} catch (IOException e) {
				MCUIdePlugin.errorDialog(MCUIdePlugin.getActiveWorkbenchShell(), 
						"Cannot download board firmware", 
						"Downloading firmware failure: firmware url invalid\n"+firmware.getUrl(), 
						e);
				e.printStackTrace();
			}
		}
		return null;
		
	}
	
	
	/**
	 * @brief Method to get local firmware file download 
	 * THE DIFFERENCE WITH getLocalFirmware IS THAT getAdditionalFirmware USE
	 * MCUIdePlugin.getAdditionalFile()/firmwares AS FIRMWARES DIRECTORY instead MCUIdePlugin.getRoamingFirmwareLocation().  
	 * @param target firmware main card
	 * @param monitor 
	 * @return File extracted
	 */
	public static File getAdditionalFirmware(ITargetPart target, String type, IProgressMonitor monitor){
		
		Firmware firmware = getFirmware(target ,type);
		File firmwareFile;
		String firmwareLoc = MCUIdePlugin.getAdditionalFile().getAbsolutePath() + File.separatorChar + "firmwares";
		if(firmware != null) {
			try {
				String path = download(firmware.getUrl(), firmwareLoc, monitor);
				if(firmware.hasPatch())
					download(firmware.getPatch(), firmwareLoc, monitor);
				
				firmwareFile = getDownloadedFirmwareExtractedDirectory(target, firmwareLoc, type);
				
				if(!firmwareFile.exists()) {
					firmwareFile = extractLibraryFromZip(path, firmwareLoc, monitor);
					firmwareFile = patchFirmwareDirectory(firmware, firmwareFile, firmwareLoc, monitor);
				}
				
				return firmwareFile;
				
			} catch (IOException e) {
				MCUIdePlugin.errorDialog(MCUIdePlugin.getActiveWorkbenchShell(), 
						"Cannot download board firmware", 
						"Downloading firmware failure: firmware url invalid\n"+firmware.getUrl(), 
						e);
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Method to get local firmware file download 
	 * @param target
	 * @param firmwaresLocation where firmwares are download
	 * @return the firmware directory
	 */
	public static File getDownloadedFirmwareExtractedDirectory(ITargetPart target, String firmwaresLocation, String type) {
		Firmware firmware = getFirmware(target ,type);
		File firmwareFile;
		if(firmware != null) {
			// The archive is expected directly in firmwaresLocation, under the last segment of the
			// firmware URL.
			String path = firmwaresLocation+File.separatorChar+getFilenameFromPath(firmware.getUrl());
			
			firmwareFile = getLibraryFolderFromZip(path, firmwaresLocation, new NullProgressMonitor());
			firmwareFile = getPatchedDirectory(firmware, firmwareFile);
			
			return firmwareFile;
		}
		return null;
	}
	
	/**
	 * Get the firmware directory downloaded in roaming of a given target
	 * @param target
	 * @return the firmware directory
	 */
	public static File getDownloadedFirmwareExtractedDirectory(ITargetPart target, String type){
		Firmware firmware = getFirmware(target ,type);
		File firmwareFile;
		String firmwaresLocation = MCUIdePlugin.getRoamingFirmwareLocation();
		if(firmware != null) {
			String path = firmwaresLocation+File.separatorChar+getFilenameFromPath(firmware.getUrl());
			
			firmwareFile = getLibraryFolderFromZip(path, firmwaresLocation, new NullProgressMonitor());
			firmwareFile = getPatchedDirectory(firmware, firmwareFile);
			
			return firmwareFile;
		}
		return null;
	}
	
	/**
	 * Check if the firmware and the patch are download in roaming firmwares directory
	 * @param target
	 * @return true if all files exists, false otherwise
	 */
	public static boolean checkFirmwareInRoaming(ITargetPart target ,String type) {
		Firmware firmware = getFirmware(target, type);
		if(firmware != null) {
			// Only the downloaded archives are checked, not whether they were extracted.
			String firmwareName = getFilenameFromPath(firmware.getUrl());
			File firmwareFile = new File (MCUIdePlugin.getRoamingFirmwareLocation(), firmwareName);
			if(!firmwareFile.exists())
				return false;
			if(firmware.hasPatch()) {
				String patchName = getFilenameFromPath(firmware.getPatch());
				File patchFile = new File(MCUIdePlugin.getRoamingFirmwareLocation(), patchName);
				return patchFile.exists();
			}
			else
				return true;
		}
		else
			return false;
	}
	
	/**
	 * COPY OF checkFirmwareInRoaming USING MCUIdePlugin.getAdditionalFile()/firmwares LOCATION
	 * SEE {@link #getAdditionalFirmware(ITargetPart target, String type, IProgressMonitor monitor)}
	 * @param target
	 * @param type
	 * @return true if all files exists, false otherwise
	 */
	public static boolean checkFirmwareAdditional(ITargetPart target ,String type) {
		Firmware firmware = getFirmware(target, type);
		if(firmware != null) {
			String firmwareName = getFilenameFromPath(firmware.getUrl());
			File firmwareFile = new File (MCUIdePlugin.getAdditionalFile().getAbsolutePath() + File.separatorChar + "firmwares", firmwareName);
			if(!firmwareFile.exists())
				return false;
			if(firmware.hasPatch()) {
				String patchName = getFilenameFromPath(firmware.getPatch());
				File patchFile = new File(MCUIdePlugin.getAdditionalFile().getAbsolutePath() + File.separatorChar + "firmwares", patchName);
				return patchFile.exists();
			}
			else
				return true;
		}
		else
			return false;
	}
	
	/**
	 * Apply the fw update to the firmware directory following patch notes if there are
	 * @param firmware
	 * @param firmwareDirectory
	 * @param downloadDirectoryPath
	 * @param monitor
	 * @return the new patched firmware directory
	 * @throws MalformedURLException if the patch url is malformed
	 */
	private static File patchFirmwareDirectory(Firmware firmware, File firmwareDirectory, String downloadDirectoryPath, IProgressMonitor monitor) throws MalformedURLException {
		// The patch is extracted into the unpatched folder's parent, and the folder is then
		// renamed to the patched name so getPatchedDirectory finds it later. Nothing is extracted
		// when the patched folder already exists.
		if(firmwareDirectory != null && firmwareDirectory.exists() && firmware.hasPatch()) {
			String pathPatch = download(firmware.getPatch(), downloadDirectoryPath, monitor);
			File patchedFirmwareDirectory = getPatchedDirectory(firmware, firmwareDirectory);
			if(pathPatch != null && !patchedFirmwareDirectory.exists()) {
				String extractFolder = ZipUtils.extractPatch(pathPatch, firmwareDirectory.getParent(), true, monitor);
				if(extractFolder != null) 
					FileUtils.rename(firmwareDirectory, patchedFirmwareDirectory);
			}
			// The patched path is returned even when extraction or renaming did not happen, so it
			// may not exist.
			return patchedFirmwareDirectory;
		}
		else
			return firmwareDirectory;
	}

	/**
	 * Get the patched firmware directory name following patch notes if there are.
	 * @param firmware
	 * @param file
	 * @return the patched firmware directory or the real one if there are no patch, we don't check if the directory exists
	 */
	private static File getPatchedDirectory(Firmware firmware, File file) {
		// Derives the folder name the patched firmware lives under. The digits of the folder's own
		// version are overwritten, in order, by the digits of the patch version. Whether the
		// result exists is not checked.
		String version = firmware.getPatchVersion();
		if(version != null && file != null) {
			// The patch version may hold at most ten digits; an eleventh would index past this
			// array.
			char[] newVerTable = new char[10];
			String oldVer = FileUtils.getDirVersion(file);
			StringBuilder newVer = new StringBuilder(FileUtils.getDirVersion(file));
			// Digits are taken one at a time, not as numbers, so "1.10" yields the three digits 1,
			// 1, 0.
			Matcher matcher = Pattern.compile("([0-9])").matcher(version);
			int i = 0;
			while (matcher.find()) {
				newVerTable[i] = matcher.group(1).charAt(0);
				i++;
			}
			int patchDigits = i;
			i = 0;
			matcher = Pattern.compile("([0-9])").matcher(newVer);
			while(matcher.find()) {
				if(i == patchDigits) {
					// digits of the folder's version beyond those of the patch version are dropped
					newVer.setLength(matcher.start());
					break;
				}
				newVer.setCharAt(matcher.start(), newVerTable[i]);
				i++;
			}
			// replace swaps every occurrence of the old version text in the folder name, not only
			// the first.
			return new File(file.getParentFile(), file.getName().replace(oldVer, newVer));
		}
		else
			return file;
	}

	/**
	 * @brief download frontend to download sources and files from elements
	 * @param url paragraph attribute specifying file URI 
	 * @param desDir target Destination
	 * @return the download's location in String format
	 * @see {@link DownloadFile#download(String, IProgressMonitor)}
	 * @throws MalformedURLException 
	 */
	private static String download(String url,String desDir, IProgressMonitor monitor) throws MalformedURLException{
		// The download uses the server list held by MCUIdeResources.
		DownloadFile fileToDownload = new DownloadFile(url, MCUIdeResources.getInstance().getListServers());
		return fileToDownload.download(desDir, monitor);
		
	}

	/**
	 * 
	 * @param input a filename or a filepath
	 * @return the filename without the path
	 */
	private static String getFilenameFromPath(String input) {
		// A full URL is parsed for its file name, and anything that is not a URL is treated as a
		// plain path. Null or empty input gives null.
		if(input != null && !input.isEmpty()) {
			try {
				URL url = new URL(input);
				return FileUtils.getFileName(url);
			} catch (MalformedURLException e) {
				return FileUtils.getFileName(input);
			}
		}
		else 
			return null;
	}
	
}
