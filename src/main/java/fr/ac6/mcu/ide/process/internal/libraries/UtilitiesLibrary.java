/*
 * Supplies the board utility sources from a firmware package's Utilities tree, either as a
 * separate static-library workspace project or as a folder inside the parent project.
 * initAsStaticLib imports a template archive into a new project, copies the sources, then sets the
 * MCU option, resets scanner discovery and adds include paths and a macro. initWithinProject
 * copies into a subfolder of the parent project and adds only include paths there. In both modes
 * the board-specific utility folder is copied before the Common folder, because the first copy
 * records the board's LCD header name in eval_lcd_h, which the second uses to rewrite the LCD log
 * configuration template. Boards whose name contains "eval" take their sources from
 * Utilities/STM32_EVAL instead of Utilities.
 */
package fr.ac6.mcu.ide.process.internal.libraries;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.process.internal.ImportProjectManager;
import fr.ac6.mcu.ide.process.internal.TargetLibrariesManager;
import fr.ac6.mcu.ide.utils.STM32LibUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class UtilitiesLibrary extends AbstractMCULibrary {

	private static String PROJECT_SUFFIX = "_UTILITIES";
	
	/**
	 * Used as a subfolder of Utilities in place of Utilities itself when the board name contains
	 * "eval", in any letter case.
	 */
	private static String EVAL_DIR = "STM32_EVAL";
	private static String UTILITIES_PARENT_SRC = "Utilities";
	/**
	 * Shared folder copied beside the board files; include paths for it are added only when the
	 * folder exists in the target project.
	 */
	private static String UTILITIES_COMMON_DIR = "Common";
	/**
	 * Defined with an empty value in every language setting of the static-library project;
	 * initWithinProject does not add it.
	 */
	private static String MACRO_STDPERIPH = "USE_STDPERIPH_DRIVER"; 
	
	/**
	 * Suffix that marks the board LCD header among the copied utility files; the last such file
	 * copied is remembered in eval_lcd_h.
	 */
	private static String LCD_H = "_lcd.h";
	/**
	 * When this template is found in Common it is written under LCD_LOG_CONF instead, with every
	 * occurrence of INCLUDE_TO_REMPLACE replaced by the remembered LCD header name.
	 */
	private static String TEMPLATE_LCD_LOG_CONF = "lcd_log_conf_template.h";
	private static String LCD_LOG_CONF = "lcd_log_conf.h";
	private static String INCLUDE_TO_REMPLACE = "stm32xxx_eval_lcd.h";
	
	/**
	 * Name of the last copied file ending in _lcd.h, or null when none was copied; set by the
	 * utilities copy, read by the Common copy that follows it, and never reset afterwards.
	 */
	private String eval_lcd_h;
	
	public UtilitiesLibrary(IProject parentProject, String prefix) {
		super(parentProject, prefix); 
	}
	
	public UtilitiesLibrary(IProject parentProject, String prefix, boolean asStaticLib) {
		super(parentProject, prefix, asStaticLib);
	}
	
	/**
	 * Does nothing when a project with the library name already exists, so that project keeps its
	 * sources and settings. Otherwise the template is imported under that name, its manifest
	 * replaced, sources copied and options added in that order; addOptions checks whether Common
	 * was copied, so the copy must come first. A manifest failure is printed and the later steps
	 * still run.
	 */
	@Override
	public void initAsStaticLib(IProgressMonitor monitor) {
		
		// getProject only returns a handle; whether the project exists is checked next.
		IProject proj = ResourcesPlugin.getWorkspace().getRoot().getProject(getProjectName());
		setProject(proj);
		if (!proj.exists()) {

			ImportProjectManager importManager = new ImportProjectManager(monitor);
			importManager.archiveIntoWorkspace(getTemplate(), getProjectName());
			
			try {
				TargetLibrariesManager.replaceCProjectManifest(proj);
			} catch (CoreException e) {
				e.printStackTrace();
			}
			
			copySources(project, monitor);
			
			try {
				addOptions(project, monitor);
				
			} catch (CoreException e) {

				e.printStackTrace();
			} 		
		}
	}
	
	
	/**
	 * Configures every managed-build configuration in three passes: per configuration, set the MCU
	 * option and reset scanner discovery; then save build info and rerun discovery; then, through
	 * the CDT project description, add include paths and the macro and clear macro files. Returns
	 * without changes when the project has no managed build info.
	 */
	private void addOptions(IProject project, IProgressMonitor monitor) throws CoreException {
		
		monitor.subTask("Configure library option");

		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if (buildInfo == null) {
			return;
		}
			
		IConfiguration[] configs = buildInfo.getManagedProject().getConfigurations();
		
		for (IConfiguration config : configs) {
			
			IToolChain toolchain = config.getToolChain();	
			// The toolchain MCU option of each configuration is set to the selected MCU's name.
			IOption option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu");
			ManagedBuildManager.setOption(config, toolchain, option, mcu.getName());
			
			// Each scanner-config context of the configuration gets its specsFile provider command
			// prefixed and its previously discovered data discarded.
			ICfgScannerConfigBuilderInfo2Set cbi = CfgScannerConfigProfileManager.getCfgScannerConfigBuildInfo(config);
			@SuppressWarnings("deprecation")
			Map<CfgInfoContext,IScannerConfigBuilderInfo2> map = cbi.getInfoMap();
			Set<CfgInfoContext> keys = map.keySet();
			Iterator<CfgInfoContext> iterator = keys.iterator();
			
			while(iterator.hasNext()) {
			
			    CfgInfoContext cfgInfoContext = iterator.next();
			    IScannerConfigBuilderInfo2 bi = map.get(cfgInfoContext);

			    String providerId = "specsFile";
				String runCommand =  bi.getProviderRunCommand(providerId);
				// Skipped when the command already contains the prefix, so a rerun does not prefix
				// it twice.
				if (!runCommand.contains(prefix)) {
					
					// Keeps only the text after the last '-', so the old prefix is replaced rather
					// than kept. For example, with prefix "arm-none-eabi-", "arm-elf-gcc" becomes
					// "arm-none-eabi-gcc". A command with no '-' is kept whole and prefixed.
					if (runCommand.contains("-")) {
						runCommand = runCommand.substring(runCommand.lastIndexOf("-") + 1);
					}
					bi.setProviderRunCommand(providerId, prefix + runCommand);
				}
		
				try {
					// A save failure is printed and the discovery reset below still runs.
					bi.save();
				} catch (CoreException e) {
					e.printStackTrace();
				}
				// A fresh DiscoveredPathInfo is saved as the stored state for this context,
				// replacing what was there, before the path manager's cached info for the context
				// is removed.
				DiscoveredPathInfo pathInfo = new DiscoveredPathInfo(project);
				InfoContext infoContext = cfgInfoContext.toInfoContext();
				DiscoveredScannerInfoStore dsiStore = DiscoveredScannerInfoStore.getInstance();

				try {
					dsiStore.saveDiscoveredScannerInfoToState(project, infoContext, pathInfo);
				} catch (CoreException e) {
					e.printStackTrace();
				}
				CfgDiscoveredPathManager cdpManager = CfgDiscoveredPathManager.getInstance();
				cdpManager.removeDiscoveredInfo(project, cfgInfoContext);

				IScannerConfigBuilderInfo2 buildInfo2 = map.get(cfgInfoContext);
				if (buildInfo2 != null) {
					ScannerConfigProfileManager scpManager = ScannerConfigProfileManager.getInstance();
					String selectedProfileId = buildInfo2.getSelectedProfileId();
					SCProfileInstance profileInstance = scpManager.getSCProfileInstance(project, infoContext, selectedProfileId);
					// Collectors that support cleaning also drop all data they gathered for the
					// project under the context's selected profile.
					IScannerInfoCollector collector = profileInstance.getScannerInfoCollector();
					if (collector instanceof IScannerInfoCollectorCleaner) {
						((IScannerInfoCollectorCleaner)collector).deleteAll(project);
					}
					buildInfo2 = null;
				}

			}
		}
		
		// Build info is saved before discovery reruns, so the rewritten commands and MCU option
		// are in place when it runs.
		ManagedBuildManager.saveBuildInfo(project, true);
		
		for(IConfiguration config : configs) {
			
			ScannerConfigBuilder.build(config, 1, new NullProgressMonitor());
		}

		// Edits below change this description object and take effect only when it is passed to
		// setProjectDescription at the end.
		ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(project);
		for (ICConfigurationDescription conf : cdesc.getConfigurations()) {
			
			ICFolderDescription folderDescription = conf.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();

			// Built once per configuration and shared by all its language settings; for project
			// X_EVAL_UTILITIES these are /X_EVAL_UTILITIES and /X_EVAL_UTILITIES/Common.
			CIncludePathEntry entry = new CIncludePathEntry("/" + project.getName(), ICSettingEntry.VALUE_WORKSPACE_PATH);
			CIncludePathEntry commonEntry = new CIncludePathEntry("/" + project.getName() + "/" + UTILITIES_COMMON_DIR, ICSettingEntry.VALUE_WORKSPACE_PATH);

			for (int idx = 0; idx < languageSettings.length; idx++) {
				ICLanguageSetting lang = languageSettings[idx];
				
				//Adding the library into the include paths
				List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);
				// Appended without checking for an equal entry, so calling this twice would list
				// the path twice.
				projectIncludePaths.add(entry);
				if (project.getFolder(UTILITIES_COMMON_DIR).exists()) {
					projectIncludePaths.add(commonEntry);
				}
				lang.setSettingEntries(ICSettingEntry.INCLUDE_PATH, projectIncludePaths);
				
											
				// USE_STDPERIPH_DRIVER is added with an empty value, flagged built-in and
				// read-only.
				List<ICLanguageSettingEntry> listMacro = lang.getSettingEntriesList(ICSettingEntry.MACRO);
				//MACRO_STDPERIPH
				listMacro.add(new CMacroEntry(MACRO_STDPERIPH, "", ICSettingEntry.BUILTIN | ICSettingEntry.READONLY));
				
				lang.setSettingEntries(ICSettingEntry.MACRO, listMacro);
				
				//clear the macro files
				List<ICLanguageSettingEntry> newsymbols = new ArrayList<ICLanguageSettingEntry>();
				// Setting an empty list removes every macro-file entry of this language setting.
				lang.setSettingEntries(ICSettingEntry.MACRO_FILE, newsymbols);
			}
		}
		CoreModel.getDefault().setProjectDescription(project, cdesc, true, null);
	}

	
	@Override
	public String getProjectName() {
		if (board != null) {
			// Dashes in the board name become underscores, so board "X-EVAL" gives
			// "X_EVAL_UTILITIES"; with no board the name is null.
			return board.getName().replace("-", "_") + PROJECT_SUFFIX;
		}
		return null;
	}
	

	@Override
	public ArrayList<String> getIncludes() {

		// Returns the same workspace paths addOptions writes, or an empty list when no project is
		// set; Common is listed only if that folder exists.
		ArrayList<String> includeList = new ArrayList<String>();
		if (project != null) {
			includeList.add("/" + project.getName());
			if (project.getFolder(UTILITIES_COMMON_DIR).exists()) {
				includeList.add("/" + project.getName() + "/" + UTILITIES_COMMON_DIR);
			}
		}
		return includeList;
	}
	
	
	private void copySources(IProject project, IProgressMonitor monitor) {
		
		// Nothing is copied when no firmware file is set.
		if (firmwareFile == null) {
			return;
		}
		try {
			// Utilities are copied before Common so eval_lcd_h is known when the LCD log template
			// is rewritten. An exception from the first copy skips the second; all exceptions are
			// printed, not rethrown.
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
	 * Finds the folder for the firmware header under the Utilities root and copies each regular
	 * file in it, not its subfolders, to the project root. When no folder name matches, a second
	 * pass takes the first subfolder, in listFiles order, that holds a file named exactly like the
	 * header, case included.
	 */
	private void copyUtilities(IProject project, String header, String rootPath) throws MalformedURLException, IOException, CoreException {
		
		File parentDir = new File(rootPath, UTILITIES_PARENT_SRC);
		// The board name is checked for "eval" case-insensitively; for example "X-Eval" selects
		// rootPath/Utilities/STM32_EVAL.
		if (board.getName().toLowerCase().contains("eval")) {
			parentDir = new File(rootPath, UTILITIES_PARENT_SRC + File.separatorChar + EVAL_DIR);
		}
		
		File utilitiesDir = null;
		
		if (parentDir.exists() && header.contains(".h")) {
			
			for(File f : parentDir.listFiles()) {
				// First looks for a folder named like the firmware header minus ".h", ignoring
				// case. For example, header "stm32f4xx.h" matches folder "STM32F4XX". A firmware
				// whose name is no header (a series' firmware) skips the search.
				if (f.getName().toLowerCase().equals(header.toLowerCase().subSequence(0, header.indexOf(".h")))) {
					utilitiesDir = f;
					break;
				}
			}
			
			if (utilitiesDir == null) {
				//search if header is available in one folder of Utilities/
				boolean isFound = false;
				for(File f : parentDir.listFiles()) {
					
					if (!f.isDirectory()) {
						continue;
					}
					
					for(String filename : f.list()) {
						
						if (filename.equals(header)) {
							utilitiesDir = f;
							isFound = true;
							break;
						}
					}
					
					if (isFound) {
						break;
					}
				}
			}
		}
		
		if (utilitiesDir != null && utilitiesDir.exists()) {
						
			for(File file : utilitiesDir.listFiles()) {

				if (file.isFile()) {
					
					String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
												
					InputStream contents = new ByteArrayInputStream(fileContents.getBytes());
					
					IFile iFile = project.getFile(file.getName());
					// Creating a file that already exists fails with a CoreException, which leaves
					// this method and stops the remaining copies.
					iFile.create(contents, true, null);
				
					iFile.refreshLocal(IResource.DEPTH_ONE, null);
			
					project.refreshLocal(IResource.DEPTH_INFINITE, null);
					
					// Remembered for copyCommon; when several files match, the last one listed
					// wins.
					if (file.getName().endsWith(LCD_H)) {
						eval_lcd_h = file.getName();
					}
				}
			}
		}
	}
	
	/**
	 * Copies the regular files of the Common folder, whose name is matched case-insensitively
	 * under the Utilities root, into a Common folder at the project root, renaming the LCD log
	 * template on the way.
	 */
	private void copyCommon(IProject project, String header, String rootPath) throws MalformedURLException, IOException, CoreException {
		
		File parentDir = new File(rootPath, UTILITIES_PARENT_SRC);
		if (board.getName().toLowerCase().contains("eval")) {
			parentDir = new File(rootPath, UTILITIES_PARENT_SRC + File.separatorChar + EVAL_DIR);
		}

		File commonDir = null;
		
		if (parentDir.exists()) {
			
			for(File f : parentDir.listFiles()) {
				if (f.getName().toLowerCase().equals(UTILITIES_COMMON_DIR.toLowerCase())) {
					commonDir = f;
					break;
				}
			}
		}
		
		if (commonDir != null) {
			try {

				// This folder is created at the project root, and the files below go into it.
				IFolder ifolder = project.getFolder(UTILITIES_COMMON_DIR);
		        // If the folder already exists, create fails and the catch below skips every
		        // Common file.
		        ifolder.create(true, true, new NullProgressMonitor());
		        
				if (commonDir.exists()) {
					
					for(File file : commonDir.listFiles()) {

						if (file.isFile()) {		
							String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
							String fileName = file.getName();
							
							// For example, with eval_lcd_h "x_eval_lcd.h", lcd_log_conf_template.h
							// is written as Common/lcd_log_conf.h with each "stm32xxx_eval_lcd.h"
							// replaced by "x_eval_lcd.h"; with no LCD header only the name
							// changes.
							if (file.getName().equals(TEMPLATE_LCD_LOG_CONF)) {
								fileName = LCD_LOG_CONF;
								//replace the generic eval LCD header include with the board's one
								if (eval_lcd_h != null) {
									fileContents = fileContents.replace(INCLUDE_TO_REMPLACE, eval_lcd_h);
								}
							}
							InputStream contents = new ByteArrayInputStream(fileContents.getBytes());
							
							IFile iFile = project.getFile(UTILITIES_COMMON_DIR + File.separatorChar + fileName);
							iFile.create(contents, true, null);
						
							iFile.refreshLocal(IResource.DEPTH_ONE, null);
					
							project.refreshLocal(IResource.DEPTH_INFINITE, null);
						}
					}
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the path of the static-library template archive under the plugin's resource location;
	 * returns null after printing the error when that location cannot be resolved.
	 */
	private static String getTemplate() {

		try {
			return MCUIdePlugin.getResourceLocation()+File.separatorChar+MCUIdeResources.TEMPLATES_DIR+File.separatorChar+"static_lib"+File.separatorChar+"template_static_lib.zip";
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * For non-custom boards, copies the sources into a folder named after getProjectName() inside
	 * the parent project and adds its include paths there; custom boards get nothing. Unlike
	 * addOptions, no macro, MCU option or discovery setting is touched.
	 */
	@Override
	public void initWithinProject(IProgressMonitor monitor) {

		if (!board.isCustom()) {
			copySourcesInProject(parentProject, monitor);
			
			ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(parentProject);
			for (ICConfigurationDescription conf : cdesc.getConfigurations()) {
				
				ICFolderDescription folderDescription = conf.getRootFolderDescription();
				ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
	
				// For parent P and board X-EVAL these are /P/X_EVAL_UTILITIES and
				// /P/X_EVAL_UTILITIES/Common.
				CIncludePathEntry entry = new CIncludePathEntry("/" + parentProject.getName() + "/" + getProjectName(), ICSettingEntry.VALUE_WORKSPACE_PATH);
				CIncludePathEntry commonEntry = new CIncludePathEntry("/" + parentProject.getName() + "/" + getProjectName() 
						+ "/" + UTILITIES_COMMON_DIR, ICSettingEntry.VALUE_WORKSPACE_PATH);
				
				for (int idx = 0; idx < languageSettings.length; idx++) {
					ICLanguageSetting lang = languageSettings[idx];
					
					//Adding the library into the include paths
					List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH);
					projectIncludePaths.add(entry);
					
					// Checked after the copy, so the Common path is added only when
					// copyCommonInProject created that folder.
					if (parentProject.getFolder(getProjectName()+File.separatorChar+UTILITIES_COMMON_DIR).exists()) {
						projectIncludePaths.add(commonEntry);
					}
					lang.setSettingEntries(ICSettingEntry.INCLUDE_PATH, projectIncludePaths);
				}
			}
			try {
				// A failure to apply the description is printed, not rethrown.
				CoreModel.getDefault().setProjectDescription(parentProject, cdesc, true, null);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same order and error handling as copySources: utilities first, so eval_lcd_h is set before
	 * Common is copied.
	 */
	private void copySourcesInProject(IProject project, IProgressMonitor monitor) {
		
		if (firmwareFile == null) {
			return;
		}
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
	 * Same folder search as copyUtilities, but files go into the library-named subfolder of the
	 * given project instead of its root.
	 */
	private void copyUtilitiesInProject(IProject project, String header, String rootPath) throws MalformedURLException, IOException, CoreException {
		
		File parentDir = new File(rootPath, UTILITIES_PARENT_SRC);
		if (board.getName().toLowerCase().contains("eval")) {
			parentDir = new File(rootPath, UTILITIES_PARENT_SRC + File.separatorChar + EVAL_DIR);
		}
		
		File utilitiesDir = null;
		
		// Unlike copyUtilities, a null header skips the search, as does one that lacks ".h".
		if (parentDir.exists() && header != null && header.contains(".h")) {
			
			for(File f : parentDir.listFiles()) {
				if (f.getName().toLowerCase().equals(header.toLowerCase().substring(0, header.indexOf(".h")))) {
					utilitiesDir = f;
					break;
				}
			}
			
			if (utilitiesDir == null) {
				//search if header is available in one folder of Utilities/
				boolean isFound = false;
				for(File f : parentDir.listFiles()) {

					if (!f.isDirectory()) {
						continue;
					}

					for(String filename : f.list()) {
						
						if (filename.equals(header)) {
							utilitiesDir = f;
							isFound = true;
							break;
						}
					}
					
					if (isFound) {
						break;
					}
				}
			}
		}
		
		if (utilitiesDir != null && utilitiesDir.exists()) {
						
			for(File file : utilitiesDir.listFiles()) {

				if (file.isFile()) {
					
					String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());
												
					InputStream contents = new ByteArrayInputStream(fileContents.getBytes());
					// For parent P and board X-EVAL, a file foo.h lands at
					// P/X_EVAL_UTILITIES/foo.h.
					IFile iFile = project.getFile(getProjectName()+File.separatorChar+file.getName());
					
					// The library-named subfolder is created when missing, so the first copied
					// file creates it.
					if (!iFile.getParent().exists()) {
						ProcessHelper.mkdirs(project, project.getFolder(iFile.getParent().getProjectRelativePath()));
					}
					iFile.create(contents, true, null);
				
					iFile.refreshLocal(IResource.DEPTH_ONE, null);
			
					project.refreshLocal(IResource.DEPTH_INFINITE, null);
					
					if (file.getName().endsWith(LCD_H)) {
						eval_lcd_h = file.getName();
					}
				}
			}
		}
	}
	
	/**
	 * Like copyCommon, but the Common folder lives under the library-named subfolder and is
	 * created only when missing, so an existing folder does not stop the copy.
	 */
	private void copyCommonInProject(IProject project, String header, String rootPath) throws MalformedURLException, IOException, CoreException {
		
		File parentDir = new File(rootPath, UTILITIES_PARENT_SRC);
		if (board.getName().toLowerCase().contains("eval")) {
			parentDir = new File(rootPath, UTILITIES_PARENT_SRC + File.separatorChar + EVAL_DIR);
		}

		File commonDir = null;
		
		if (parentDir.exists()) {
			
			for(File f : parentDir.listFiles()) {
				if (f.getName().toLowerCase().equals(UTILITIES_COMMON_DIR.toLowerCase())) {
					commonDir = f;
					break;
				}
			}
		}
		
		if (commonDir != null) {
			try {

				IFolder ifolder = project.getFolder(getProjectName() + File.separatorChar + UTILITIES_COMMON_DIR);
				if (!ifolder.exists()) {
					ProcessHelper.mkdirs(project, ifolder);
				}
		        
				if (commonDir.exists()) {
					
					for(File file : commonDir.listFiles()) {

						if (file.isFile()) {		
							
							String fileName = file.getName();
							
							String fileContents = STM32LibUtils.readFromFile(file.toURI().toURL());	
							
							
							if (file.getName().equals(TEMPLATE_LCD_LOG_CONF)) {
								fileName = LCD_LOG_CONF;
								
								//replace the generic eval LCD header include with the board's one
								if (eval_lcd_h != null) {
								fileContents = fileContents.replace(INCLUDE_TO_REMPLACE, eval_lcd_h);
								}
							}
							InputStream contents = new ByteArrayInputStream(fileContents.getBytes());
													
							IFile iFile = project.getFile(getProjectName()+File.separatorChar+UTILITIES_COMMON_DIR+File.separatorChar+fileName);
							
							if (!iFile.getParent().exists()) {
								ProcessHelper.mkdirs(project, project.getFolder(iFile.getParent().getProjectRelativePath()));
							}
							
							// An existing file with the same name still makes create fail, which
							// skips the rest of Common through the catch below.
							iFile.create(contents, true, null);
						
							iFile.refreshLocal(IResource.DEPTH_ONE, null);
					
							project.refreshLocal(IResource.DEPTH_INFINITE, null);
						}
					}
				}	
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}
	
}
