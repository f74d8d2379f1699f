/*
 * Sets up a board's Utilities sources from a downloaded StdPeriph firmware archive, either as a
 * separate static-library workspace project or as a folder inside the parent project. The
 * constructors resolve board, MCU and family from toolchain options of the parent project's
 * default configuration. init first calls getLocalFirmware, which downloads and extracts the
 * firmware and also stores the chosen Firmware in a field that the copy steps later read for the
 * header name. The static-library path imports a template project, copies files, then sets the MCU
 * option, the specs-discovery command prefix, include paths and a macro. In both modes the
 * utilities copy runs before the Common copy, because it records the eval LCD header name that the
 * Common copy writes into the LCD log configuration.
 */
package fr.ac6.mcu.ide.process.internal.libraries;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.process.internal.ImportProjectManager;
import fr.ac6.mcu.ide.process.internal.TargetLibrariesManager;
import fr.ac6.mcu.ide.utils.FileUtils;
import fr.ac6.mcu.ide.utils.STM32LibUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.build.core.scannerconfig.CfgInfoContext;
import org.eclipse.cdt.build.core.scannerconfig.ICfgScannerConfigBuilderInfo2Set;
import org.eclipse.cdt.build.core.scannerconfig.ScannerConfigBuilder;
import org.eclipse.cdt.build.internal.core.scannerconfig.CfgDiscoveredPathManager;
import org.eclipse.cdt.build.internal.core.scannerconfig2.CfgScannerConfigProfileManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CIncludePathEntry;
import org.eclipse.cdt.core.settings.model.CMacroEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICIncludePathEntry;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.templateengine.process.ProcessHelper;
import org.eclipse.cdt.make.core.scannerconfig.IScannerConfigBuilderInfo2;
import org.eclipse.cdt.make.core.scannerconfig.IScannerInfoCollector;
import org.eclipse.cdt.make.core.scannerconfig.IScannerInfoCollectorCleaner;
import org.eclipse.cdt.make.core.scannerconfig.InfoContext;
import org.eclipse.cdt.make.internal.core.scannerconfig.DiscoveredPathInfo;
import org.eclipse.cdt.make.internal.core.scannerconfig.DiscoveredScannerInfoStore;
import org.eclipse.cdt.make.internal.core.scannerconfig2.SCProfileInstance;
import org.eclipse.cdt.make.internal.core.scannerconfig2.ScannerConfigProfileManager;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

@Deprecated
public class UtilitiesLibrary_o implements IMCULibrary{

	/**
	 * Appended to the board name with dashes turned into underscores; see getProjectName.
	 */
	private static String PROJECT_SUFFIX = "_UTILITIES";
	
	private static String EVAL_DIR 				= "STM32_EVAL";
	private static String UTILITIES_PARENT_SRC 	= "Utilities";
	private static String UTILITIES_COMMON_DIR 	= "Common";
	private static String MACRO_STDPERIPH 		= "USE_STDPERIPH_DRIVER";
	private static String EVAL_LCD_H 			= "_eval_lcd.h";
	private static String TEMPLATE_LCD_LOG_CONF = "lcd_log_conf_template.h";
	private static String LCD_LOG_CONF 			= "lcd_log_conf.h";
	/**
	 * Placeholder include name inside the LCD log configuration template, replaced by the eval LCD
	 * header actually found in the copied utilities.
	 */
	private static String INCLUDE_TO_REMPLACE 	= "stm32xxx_eval_lcd.h";
	
	/**
	 * Toolchain prefix prepended to the specs-discovery run command in addOptions; the contains
	 * check there keeps it from being added twice.
	 */
	private String 	prefix;
	private Family 	family;
	private Mcu 	mcu;
	/**
	 * When no board is resolved, getProjectName returns null and getLocalFirmware looks up
	 * firmware on mcu instead.
	 */
	private Board 	board;
	/**
	 * Left null until setProject or initAsStaticLib sets it; getIncludes, addInclude and exists
	 * all work on this project.
	 */
	private IProject 	project;
	private IProject 	parentProject;
	/**
	 * Root of the extracted firmware, set by init; the copy steps do nothing while it is null.
	 */
	private File 		firmwareFile;
	/**
	 * Set as a side effect of getLocalFirmware; its name picks the utilities directory, so the
	 * copy steps need getLocalFirmware to have run first.
	 */
	private Firmware  	firmware;
	
	private boolean 	asStaticLib;
	
	/**
	 * Name of the last copied file ending in the eval LCD suffix; written by the utilities copy,
	 * read by the Common copy, and null when no such file was copied.
	 */
	private String eval_lcd_h;
	
	/**
	 * Constructor
	 * @param parentProject
	 * @param prefix
	 */
	public UtilitiesLibrary_o(IProject parentProject, String prefix) {
		this.parentProject 	= parentProject;
		this.prefix 		= prefix;
		// Option values are read from the toolchain of the parent project's default configuration
		// and resolved through the shared resource registry.
		board = MCUIdeResources.getInstance().getBoard( ManagedBuildManager.getBuildInfo(parentProject).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board").getValue().toString());
		mcu   = MCUIdeResources.getInstance().getMcu(ManagedBuildManager.getBuildInfo(parentProject).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu").getValue().toString());
		// The family comes from the parent id of the target resolved for the same MCU option
		// value.
		family = MCUIdeResources.getInstance().getFamilyFromId(MCUIdeResources.getInstance().getTarget(ManagedBuildManager.getBuildInfo(parentProject).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu").getValue().toString()).getParentId());
		// Default mode copies sources into the parent project rather than building a separate
		// library project.
		asStaticLib = false;
	}
	/**
	 * Constructor
	 * @param parentProject
	 * @param prefix
	 * @param asStaticLib
	 */
	public UtilitiesLibrary_o(IProject parentProject, String prefix, boolean asStaticLib) {
		this.parentProject 	= parentProject;
		this.prefix 		= prefix;
		// Same lookups as the two-argument constructor; only the mode flag is taken from the
		// caller.
		board = MCUIdeResources.getInstance().getBoard( ManagedBuildManager.getBuildInfo(parentProject).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board").getValue().toString());
		mcu   = MCUIdeResources.getInstance().getMcu(ManagedBuildManager.getBuildInfo(parentProject).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu").getValue().toString());
		family = MCUIdeResources.getInstance().getFamilyFromId(MCUIdeResources.getInstance().getTarget(ManagedBuildManager.getBuildInfo(parentProject).getDefaultConfiguration().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu").getValue().toString()).getParentId());
		this.asStaticLib 	= asStaticLib;
	}
	@Override
	public IProject getProject() {
		return this.project;
	}
	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
	
	@Override
	public void init(IProgressMonitor monitor) {
		// Downloads and extracts the firmware, and also records the matching Firmware that the
		// copy steps use.
		this.firmwareFile = getLocalFirmware(monitor);
		// Nothing is created or configured when no firmware was found or the download or
		// extraction failed.
		if(this.firmwareFile==null||!this.firmwareFile.exists()) return; 
		if(isStaticLib())
			initAsStaticLib(monitor);
		else
			initWithinProject(monitor);
	}
	@Override
	public void initAsStaticLib(IProgressMonitor monitor) {
		// The handle is stored before the existence check, so an already existing library project
		// is still reported by getProject, getIncludes and exists.
		IProject proj = ResourcesPlugin.getWorkspace().getRoot().getProject(getProjectName());
		setProject(proj);
		// An existing project is reused as is: no files are copied and no options are changed.
		if(!proj.exists()){
        	/*import archive project*/
	        ImportProjectManager importManager = new ImportProjectManager(monitor);
	        // Unpacks the static-library template archive into a new workspace project named after
	        // the board.
	        importManager.archiveIntoWorkspace(getTemplate(), getProjectName());
	       
	        try {
				TargetLibrariesManager.replaceCProjectManifest(proj);
			} catch (CoreException e) {
				e.printStackTrace();
			}
	        
	        // Passes the field set by setProject above, which refers to the same project as proj.
	        copySources(project, monitor);
	        
	        try {
				addOptions(project,monitor);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
    }
	private void addOptions(IProject project, IProgressMonitor monitor) throws CoreException {
	    // The monitor is used directly here, so callers must pass a non-null one.
	    monitor.subTask("Configure library option");
	    
		/* add build options */
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		// A project without managed build info gets neither option changes nor include paths.
		if (buildInfo == null) return;
		IConfiguration[] configs = buildInfo.getManagedProject().getConfigurations();
		for (IConfiguration config : configs) {
			/* mcu */
		    IToolChain toolchain = config.getToolChain();
			IOption option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu");
		    // Every configuration of the library gets the parent's MCU, so it builds for the same
		    // target.
		    ManagedBuildManager.setOption(config, toolchain, option, mcu.getName());


			/* check scanner config */
        	ICfgScannerConfigBuilderInfo2Set cbi = CfgScannerConfigProfileManager.getCfgScannerConfigBuildInfo(config);
        	Map<CfgInfoContext, IScannerConfigBuilderInfo2> map = cbi.getInfoMap();
        	for (CfgInfoContext cfgInfoContext : map.keySet()) {
        		IScannerConfigBuilderInfo2 bi = map.get(cfgInfoContext);
        		// Only the command of the specs-file discovery provider is adjusted; other
        		// providers keep their settings.
        		String providerId = "specsFile";
	        	/* apply prefix for run command */
        		String runCommand = bi.getProviderRunCommand(providerId);
	        	// Prefixes the specs discovery command only once. Text up to the last '-' in the
	        	// whole command, arguments included, is dropped before the prefix is prepended.
	        	// For example, prefix "arm-none-eabi-" and command "x-gcc" give
	        	// "arm-none-eabi-gcc".
	        	if (!runCommand.contains(prefix)){
	        		if (runCommand.contains("-"))
	        			runCommand = runCommand.substring(runCommand.lastIndexOf("-") + 1);
	        		bi.setProviderRunCommand(providerId, prefix+runCommand);
	        	}

	        	/* save scannerconfig */
	        	try {
					// The new run command is persisted before the discovered state is reset below.
					bi.save();
				} catch (CoreException e) {
					e.printStackTrace();
				}
		        // Stores a newly constructed path-info object for this context into the discovered
		        // scanner-info state of the project.
		        DiscoveredPathInfo pathInfo = new DiscoveredPathInfo(project);
		        InfoContext infoContext = cfgInfoContext.toInfoContext();
		        DiscoveredScannerInfoStore dsiStore = DiscoveredScannerInfoStore.getInstance();
		        try {
					dsiStore.saveDiscoveredScannerInfoToState(project, infoContext, pathInfo);
				} catch (CoreException e) {
					e.printStackTrace();
				}

		        /* remove scannerconfig */
		        CfgDiscoveredPathManager cdpManager = CfgDiscoveredPathManager.getInstance();
		    	// Discovered entries and, when the collector supports it, collected results are
		    	// cleared so that the scanner build below gathers them again with the new command.
		    	cdpManager.removeDiscoveredInfo(project, cfgInfoContext);
		    	// Same map entry as bi, fetched again and checked for null before its profile is
		    	// used.
		    	IScannerConfigBuilderInfo2 buildInfo2 = map.get(cfgInfoContext);
		    	if (buildInfo2 != null) {
		    		ScannerConfigProfileManager scpManager = ScannerConfigProfileManager.getInstance();
		    		String selectedProfileId = buildInfo2.getSelectedProfileId();
		    		SCProfileInstance profileInstance = scpManager.getSCProfileInstance(project, infoContext, selectedProfileId);
		    		IScannerInfoCollector collector = profileInstance.getScannerInfoCollector();
		    		if (collector instanceof IScannerInfoCollectorCleaner){
		    			((IScannerInfoCollectorCleaner)collector).deleteAll(project);
		    		}
		    		buildInfo2 = null;
		    	}
        	}
		}
		
		/* saving */
		ManagedBuildManager.saveBuildInfo(project, true);
		/* scan config */
		for (IConfiguration config : configs) {
			// Runs scanner discovery for each configuration with the settings saved just above.
			ScannerConfigBuilder.build(config, 1, new NullProgressMonitor());
		}

		/* add include paths and macro */
   		ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(project);
		for (ICConfigurationDescription conf : cdesc.getConfigurations()) {
			ICFolderDescription folderDescription = conf.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
			//add include entries
			CIncludePathEntry entry = new CIncludePathEntry("/"+project.getName(), ICSettingEntry.VALUE_WORKSPACE_PATH);
			CIncludePathEntry commonEntry = new CIncludePathEntry("/"+project.getName()+"/"+UTILITIES_COMMON_DIR, ICSettingEntry.VALUE_WORKSPACE_PATH);
		   	for (int idx = 0; idx < languageSettings.length; idx++) {
		   		ICLanguageSetting lang = languageSettings[idx];
		   		List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);
		   		projectIncludePaths.add(entry);
		   		// The Common entry is added only if copySources created that folder; entries are
		   		// appended without checking for ones already present.
		   		if(project.getFolder(UTILITIES_COMMON_DIR).exists()) projectIncludePaths.add(commonEntry);
		   		lang.setSettingEntries(ICSettingEntry.INCLUDE_PATH, projectIncludePaths);
		   		List<ICLanguageSettingEntry> listMacro = lang.getSettingEntriesList(ICSettingEntry.MACRO);
		   		// The macro is defined with an empty value and flagged built-in and read-only.
		   		listMacro.add(new CMacroEntry(MACRO_STDPERIPH, "", ICSettingEntry.BUILTIN | ICSettingEntry.READONLY));
		   		lang.setSettingEntries(ICSettingEntry.MACRO, listMacro);
		   		/* reset */
		   		lang.setSettingEntries(ICSettingEntry.MACRO_FILE, new ArrayList<ICLanguageSettingEntry>());
		   	}
		}
	
		// All include, macro and macro-file changes are committed in this one call; a
		// CoreException reaches initAsStaticLib, which prints it.
		CoreModel.getDefault().setProjectDescription(project, cdesc, true, null);
		
	}
	@Override
	public String getProjectName() {
		// Every dash is replaced, so board "AB-CD-1" gives "AB_CD_1_UTILITIES".
		if(board!=null)
			return board.getName().replace("-","_") + PROJECT_SUFFIX;
		return null;
	}
	@Override
	public ArrayList<String> getIncludes() {
		// Returns an empty list while no project is set; the Common path is listed only if that
		// folder exists.
		ArrayList<String> includeList = new ArrayList<String>();
		if(project!=null){
			includeList.add("/"+project.getName());
			if(project.getFolder(UTILITIES_COMMON_DIR).exists())
				includeList.add("/"+project.getName()+"/"+UTILITIES_COMMON_DIR);
		}
		return includeList;
	}
	
	@Override
	public void addInclude(ArrayList<String> includeList, IProgressMonitor monitor) {
		ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(project);
		for (ICConfigurationDescription conf : cdesc.getConfigurations()) {
			ICFolderDescription folderDescription = conf.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
			//add include entries
			ArrayList<ICIncludePathEntry> includeEntries = new ArrayList<ICIncludePathEntry>();
			// Each string is taken as a workspace path, e.g. "/LIB_UTILITIES".
			for( String incl : includeList)
				includeEntries.add(new CIncludePathEntry(incl, ICSettingEntry.VALUE_WORKSPACE_PATH));
		   	for (int idx = 0; idx < languageSettings.length; idx++) {
		   		ICLanguageSetting lang = languageSettings[idx];
		   		List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);
		   		for(ICIncludePathEntry entry : includeEntries )
		   			projectIncludePaths.add(entry);
		   		lang.setSettingEntries(ICSettingEntry.INCLUDE_PATH, projectIncludePaths);
		   	}
		}
		try {
			CoreModel.getDefault().setProjectDescription(project, cdesc, true, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
	
	private void copySources(IProject project, IProgressMonitor monitor){
		// A non-null firmwareFile implies firmware was set, since getLocalFirmware only downloads
		// after finding one.
		if(firmwareFile!=null)
			try {
				// Utilities are copied first so eval_lcd_h is known when copyCommon rewrites the
				// LCD log template.
				copyUtilities(project, firmware.getName(), firmwareFile.getAbsolutePath());
				copyCommon(project, firmware.getName(), firmwareFile.getAbsolutePath());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (CoreException e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Copies the top-level files of the matching utilities directory into the root of project;
	 * header is the firmware name.
	 */
	private void copyUtilities(IProject project, String header, String rootPath) throws MalformedURLException, IOException, CoreException{
		/*search particular directory for board or MCU*/
		File parentDir = new File(rootPath, UTILITIES_PARENT_SRC);
		// Boards whose name contains "eval" in any case are searched under Utilities/STM32_EVAL,
		// others directly under Utilities.
		if(board.getName().toLowerCase().contains("eval")){
			parentDir = new File(rootPath, UTILITIES_PARENT_SRC + File.separatorChar + EVAL_DIR );
		}
		
		/* search in parent directory*/
		File utilitiesDir = null;
		for(File f: parentDir.listFiles()){
			// First pass: an entry whose lowercased name equals the header name cut at ".h"; with
			// header "abc.h", an entry named "ABC" matches.
			if(f.getName().toLowerCase().equals(header.toLowerCase().subSequence(0, header.indexOf(".h")))){
				utilitiesDir = f;	
				break;
			}
		}
		/* if dir not found, search in directories */
		if(utilitiesDir==null){
			// Second pass: the first subdirectory that holds a file named exactly like the header,
			// compared case-sensitively.
			boolean isFound = false;
			for(File f : parentDir.listFiles()){
				if(!f.isDirectory())
					continue;
				for(String filename : f.list()){
					if(filename.equals(header)){
						utilitiesDir = f;
						isFound = true;
						break;
					}
				}
				if(isFound)
					break;
			}
		}
		
		if(utilitiesDir!=null){
			
			/*copie du contenue du zip*/
			for(File file: utilitiesDir.listFiles()){	
				// Only regular files are copied; subdirectories of the utilities directory are not
				// descended into.
				if(file.isFile()){
					String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
					// The text read from the file is encoded again with the platform default
					// charset before being written.
					InputStream contents = new ByteArrayInputStream(fileContents.getBytes());
					IFile iFile = project.getFile(file.getName());
	                // Creating a file that already exists throws a CoreException, which stops the
	                // remaining copies and is printed by copySources.
	                iFile.create(contents, true, null);
	                iFile.refreshLocal(IFile.DEPTH_ONE, null);
	                project.refreshLocal(IProject.DEPTH_INFINITE, null);
	                // Records the eval LCD header name, e.g. "xyz_eval_lcd.h", for the Common
	                // copy.
	                if(file.getName().endsWith(EVAL_LCD_H))
	                	this.eval_lcd_h = file.getName();
				}
			}
			
		}
	}
	
	/**
	 * Copies the files of the Common directory into a Common folder at the project root, renaming
	 * and patching the LCD log template.
	 */
	private void copyCommon(IProject project, String header, String rootPath) throws MalformedURLException, IOException, CoreException{
		/*search particular directory for board or MCU*/
		File parentDir = new File(rootPath, UTILITIES_PARENT_SRC);
		if(board.getName().toLowerCase().contains("eval")){
			parentDir = new File(rootPath, UTILITIES_PARENT_SRC + File.separatorChar + EVAL_DIR );
		}
		
		/* search "Common" in parent directory*/
		File commonDir = null;
		for(File f: parentDir.listFiles()){
			// The Common directory is matched case-insensitively, so "common" or "COMMON" also
			// qualify.
			if(f.getName().toLowerCase().equals(UTILITIES_COMMON_DIR.toLowerCase())){
				commonDir = f;
				break;
			}
		}
		
		if(commonDir!=null){
			try{
	    		/* create directory */
	    		IFolder ifolder = project.getFolder(UTILITIES_COMMON_DIR);
	    		// If the folder already exists the create call throws, and the catch below skips
	    		// every Common file.
	    		ifolder.create(true, true, new NullProgressMonitor());
	    		/* copy files */
	    		for(File file: commonDir.listFiles()){	
					if(file.isFile()){
						String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
						String fileName = file.getName();
						/* replace template */
						if(file.getName().equals(TEMPLATE_LCD_LOG_CONF)){
							fileName = LCD_LOG_CONF;
							if(this.eval_lcd_h != null)
								fileContents = fileContents.replace(INCLUDE_TO_REMPLACE, this.eval_lcd_h);
						}
						InputStream contents = new ByteArrayInputStream(fileContents.getBytes());
						IFile iFile = project.getFile(UTILITIES_COMMON_DIR + File.separatorChar + fileName);
		                iFile.create(contents, true, null);
		                iFile.refreshLocal(IFile.DEPTH_ONE, null);
		                project.refreshLocal(IProject.DEPTH_INFINITE, null);
					}
				}
			
            } catch (CoreException e) {
            	e.printStackTrace();
            }
		}

	}
	
	/**
	 * Returns the first firmware of the target whose type is exactly "StdPeriph", or null when
	 * there is none.
	 */
	private Firmware getStdFirmware(ITargetPart target) {
		for (Firmware firmware : target.getListFirmwares()) {
			if (firmware.getType().equals("StdPeriph")) {
				return firmware;
			}
		}
		return null;
	}
	
	/**
	 * True only for names ending in ".h" or ".c".
	 */
	private boolean isCFile(File file){
      	if( !file.getName().endsWith(".h")&&
          	  !file.getName().endsWith(".c"))
          	return false;
      	return true;
    }
	
	/**
	 * Builds the path of template_static_lib.zip under the static_lib folder of the plugin
	 * templates directory; returns null if the resource location cannot be resolved.
	 */
	private static String getTemplate(){
        try {
			return MCUIdePlugin.getResourceLocation() + File.separatorChar + MCUIdeResources.TEMPLATES_DIR + File.separatorChar + "static_lib" + 
				   File.separatorChar + "template_static_lib" + ".zip";
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        return null;
	}
	
	@Override
	public void initWithinProject(IProgressMonitor monitor) {
		
		// Sources land in a folder named after getProjectName inside the parent project, not in a
		// separate project.
		copySourcesInProject(parentProject, monitor);
		
		ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(parentProject);
		for (ICConfigurationDescription conf : cdesc.getConfigurations()) {
			ICFolderDescription folderDescription = conf.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
			//add include entries
			CIncludePathEntry entry = new CIncludePathEntry("/"+parentProject.getName()+"/"+getProjectName(), ICSettingEntry.VALUE_WORKSPACE_PATH);
			CIncludePathEntry commonEntry = new CIncludePathEntry("/"+parentProject.getName()+"/"+getProjectName()+"/"+UTILITIES_COMMON_DIR, ICSettingEntry.VALUE_WORKSPACE_PATH);
		   	for (int idx = 0; idx < languageSettings.length; idx++) {
		   		ICLanguageSetting lang = languageSettings[idx];
		   		List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);
		   		projectIncludePaths.add(entry);
		   		// The Common include is added only when copyCommonInProject created that folder.
		   		if(parentProject.getFolder(getProjectName()+File.separatorChar+UTILITIES_COMMON_DIR).exists()) projectIncludePaths.add(commonEntry);
		   		lang.setSettingEntries(ICSettingEntry.INCLUDE_PATH, projectIncludePaths);
		   	}
		}
		try {
			CoreModel.getDefault().setProjectDescription(parentProject, cdesc, true, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Same order as copySources: the utilities copy sets eval_lcd_h before the Common copy reads
	 * it.
	 */
	private void copySourcesInProject(IProject project, IProgressMonitor monitor){
		if(firmwareFile!=null)
			try {
				copyUtilitiesInProject(project, firmware.getName(), firmwareFile.getAbsolutePath());
				copyCommonInProject(project, firmware.getName(), firmwareFile.getAbsolutePath());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (CoreException e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Finds the utilities directory as copyUtilities does, but writes files under the
	 * getProjectName folder of the given project.
	 */
	private void copyUtilitiesInProject(IProject project, String header, String rootPath) throws MalformedURLException, IOException, CoreException{
		/*search particular directory for board or MCU*/
		File parentDir = new File(rootPath, UTILITIES_PARENT_SRC);
		if(board.getName().toLowerCase().contains("eval")){
			parentDir = new File(rootPath, UTILITIES_PARENT_SRC + File.separatorChar + EVAL_DIR );
		}
		
		/* search in parent directory*/
		File utilitiesDir = null;
		for(File f: parentDir.listFiles()){
			if(f.getName().toLowerCase().equals(header.toLowerCase().subSequence(0, header.indexOf(".h")))){
				utilitiesDir = f;	
				break;
			}
		}
		/* if dir not found, search in directories */
		if(utilitiesDir==null){
			boolean isFound = false;
			for(File f : parentDir.listFiles()){
				if(!f.isDirectory())
					continue;
				for(String filename : f.list()){
					if(filename.equals(header)){
						utilitiesDir = f;
						isFound = true;
						break;
					}
				}
				if(isFound)
					break;
			}
		}
		
		if(utilitiesDir!=null){
			
			/*copie du contenue du zip*/
			for(File file: utilitiesDir.listFiles()){	
				if(file.isFile()){
					String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
					InputStream contents = new ByteArrayInputStream(fileContents.getBytes());
					IFile iFile = project.getFile(getProjectName()+ File.separatorChar + file.getName());
					// Missing parent folders are created first, because creating a file in a
					// missing folder fails.
					if(!iFile.getParent().exists())
						ProcessHelper.mkdirs(project, project.getFolder(iFile.getParent().getProjectRelativePath()));
	                iFile.create(contents, true, null);
	                iFile.refreshLocal(IFile.DEPTH_ONE, null);
	                project.refreshLocal(IProject.DEPTH_INFINITE, null);
	                if(file.getName().endsWith(EVAL_LCD_H))
	                	this.eval_lcd_h = file.getName();
				}
			}
			
		}
	}
	
	private void copyCommonInProject(IProject project, String header, String rootPath) throws MalformedURLException, IOException, CoreException{
		/*search particular directory for board or MCU*/
		File parentDir = new File(rootPath, UTILITIES_PARENT_SRC);
		if(board.getName().toLowerCase().contains("eval")){
			parentDir = new File(rootPath, UTILITIES_PARENT_SRC + File.separatorChar + EVAL_DIR );
		}
		
		/* search "Common" in parent directory*/
		File commonDir = null;
		for(File f: parentDir.listFiles()){
			if(f.getName().toLowerCase().equals(UTILITIES_COMMON_DIR.toLowerCase())){
				commonDir = f;
				break;
			}
		}
		
		if(commonDir!=null){
			try{
	    		/* create directory */
	    		IFolder ifolder = project.getFolder(this.getProjectName() + File.separatorChar + UTILITIES_COMMON_DIR);
	    		if(!ifolder.exists())
	    			ProcessHelper.mkdirs(project, ifolder);
	    		/* copy files */
	    		for(File file: commonDir.listFiles()){	
					if(file.isFile()){
						String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
						String fileName = file.getName();
						/* replace template */
						if(file.getName().equals(TEMPLATE_LCD_LOG_CONF)){
							fileName = LCD_LOG_CONF;
							if(this.eval_lcd_h != null)
								fileContents = fileContents.replace(INCLUDE_TO_REMPLACE, this.eval_lcd_h);
						}
						InputStream contents = new ByteArrayInputStream(fileContents.getBytes());
						// The patched template and every other Common file go under the library
						// folder's Common subfolder.
						IFile iFile = project.getFile(this.getProjectName() + File.separatorChar + UTILITIES_COMMON_DIR + File.separatorChar + fileName);
						if(!iFile.getParent().exists())
							ProcessHelper.mkdirs(project, project.getFolder(iFile.getParent().getProjectRelativePath()));
		                iFile.create(contents, true, null);
		                iFile.refreshLocal(IFile.DEPTH_ONE, null);
		                project.refreshLocal(IProject.DEPTH_INFINITE, null);
					}
				}
			
            } catch (CoreException e) {
            	e.printStackTrace();
            }
		}

	}
	
	@Override
	public File getLocalFirmware(IProgressMonitor monitor) {
		// The board is preferred as the firmware source; the MCU is used only when no board was
		// resolved.
		ITargetPart target = null;
		if(board!=null)
			target = board;
		else
			target = mcu;
		
		firmware = getStdFirmware(target);
		
		if (firmware!=null){
			try {
				// Downloads the archive into the roaming firmware location and extracts it there;
				// an IOException is printed and null is returned.
				String path = FileUtils.download(firmware.getUrl(), MCUIdePlugin.getRoamingFirmwareLocation(), monitor);
				File firmwareFile = STM32LibUtils.extractLibraryFromZip(path, MCUIdePlugin.getRoamingFirmwareLocation(), monitor);
				return firmwareFile;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	@Override
	public boolean isStaticLib() {
		return this.asStaticLib;
	}
	@Override
	public boolean exists() {
		// True only when a project is set and it exists in the workspace.
		if(this.project!=null && this.project.exists() )
			return true;
		return false;
	}
}
