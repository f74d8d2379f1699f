/*
 * Builds a new MCU project from the choices on two wizard pages. run writes the board, MCU and
 * prefix into every build configuration and creates the src, inc and startup folders. It may
 * generate a custom board definition and import a firmware project. For a non-empty project it
 * populates the firmware, writes library macros, generates a minimal program, registers the
 * firmware source folders, sets exclusions and the indexer scope, then refreshes; an empty project
 * only gets a minimal program. setTarget is public and static so the library-project flavour can
 * reuse it.
 */
package fr.ac6.mcu.ide.process;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.CDefine;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.engine.MinimalProjectGenerator;
import fr.ac6.mcu.ide.process.internal.FirmwarePopulateEngine;
import fr.ac6.mcu.ide.process.internal.TargetLibrariesManager;
import fr.ac6.mcu.ide.utils.STM32LibUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CMacroEntry;
import org.eclipse.cdt.core.settings.model.CSourceEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.core.settings.model.WriteAccessException;
import org.eclipse.cdt.internal.core.pdom.indexer.IndexerPreferences;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class SetProjectStructureOperation implements IRunnableWithProgress
{
	/*-------------------------------------------------------------------------
	 * Constants
	 */
	public static final String PATH_SEPARATOR = "/";
	
	/**
	 * Folder names created directly under the project root and registered as source entries.
	 */
	public static final String SOURCES_DIR = "src";
	public static final String INCLUDES_DIR = "inc";
	public static final String STARTUP_DIR = "startup";

	private static final String MACRO_STDPERIPH = "USE_STDPERIPH_DRIVER" ;
	private static final String MACRO_HAL = "USE_HAL_DRIVER" ;
	public static final String STD_PERIPH_LIB = "stdperiph";
	public static final String HAL_LIB = "hal";

	/*-------------------------------------------------------------------------
	 * Attributes
	 */
	private IProject project;
	/**
	 * Set from the engine after population; null means the firmware was put into the main project
	 * itself.
	 */
	private IProject libProj;
	private Board	board;

	/*-------------------------------------------------------------------------
	 * Implementation of IRunnableWithProgress
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
	{
		// Each property is cast to String; emptyPrj, firmImport, driverLoc and libType are used
		// with equals later, so they must be non-null.
		String projectName = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", "crossProjectName");
		String prefix =		(String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", "crossCommandPrefix");
		String boardName = 	(String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", "targetBoard");
		String emptyPrj = 	(String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "empty");
		String firmImport = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "firmware_import");
		String driverLoc = 	(String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "driver");
		String libType = 	(String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "lib_type");
		String listDrivers = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "list_drivers");
		String listUtilities = (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetProjectStructureWizardPage", "list_utilities");

		board = MCUIdeResources.getInstance().getBoard(boardName);
		
		project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		// There is no build-info check here, so setTarget relies on the project having managed
		// build data.
		if(!project.exists())
			return;
		// Target options are written before any firmware step, so population sees the chosen board
		// and MCU.
		setTarget(project, boardName, (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", "targetMcu"), prefix);
		
		//Create the src, inc and startup source folders
		createProjectDefaultStructure(monitor);
		
		//for a custom board, generate its board definition into the project
		if(board != null)
		{
			// The custom board definition is generated for both empty and populated projects.
			if(board.isCustom())
			{
				MinimalProjectGenerator.generateCustomBoardDefinition(project);
			}
		}
		// A list contributes only if it contains ':'; for example, "gpio:rcc" gives [gpio, rcc],
		// while "gpio" alone contributes nothing.
		ArrayList<String> listAdditionals = new ArrayList<String>();
		if(listDrivers!=null && listDrivers.contains(":")){
			List<String> listAddDrivers = Arrays.asList(listDrivers.split(":"));
			if(listAddDrivers != null)
				listAdditionals.addAll(listAddDrivers);
		}
		if(listUtilities!=null && listUtilities.contains(":")){
			List<String> listAddUtilities = Arrays.asList(listUtilities.split(":"));
			if(listAddUtilities != null)
				listAdditionals.addAll(listAddUtilities);
		}
		// The firmware import depends only on its own flag and also runs for empty projects.
		if(firmImport.equals("true")){
			TargetLibrariesManager.createFirmwareProject(board, libType, monitor);
		}
		// Only the exact string "false" populates; any other value takes the empty-project branch.
		if(emptyPrj.equals("false"))
		{
			FirmwarePopulateEngine engine = new FirmwarePopulateEngine(project, libType, listAdditionals, prefix);
			
			// Add std peripheral driver
			if(driverLoc.equals("static_lib"))
				engine.launch(monitor);
			// Other driver locations launch nothing, but every step below still runs.
			if(driverLoc.equals("in_project"))
				engine.launchWithinProject(monitor);
			
			// Read after the launch, since that is where a separate library project may be
			// created.
			libProj = engine.getLibProject();
			//Set symbols in any case
			configureLibrarySymbols(project, board, libType);
			if (libProj != null)
			{
				configureLibrarySymbols(libProj, board, libType);
			}
			engine.setExtraSymbols(project);
			if (libProj != null)
				engine.setExtraSymbols(libProj);
			//Generate the minimal program matching the board and firmware
			if(board != null && board.isCustom())
				MinimalProjectGenerator.generateCustomMinimal(project);
			else if(!engine.isNativeFirmware())
				MinimalProjectGenerator.generateIncompleteFirmwareMinimal(project);
				
			//Register every firmware source folder as a source entry
			for (IFolder ifolder : FirmwarePopulateEngine.getListSourceFolder(project))
			{
				try
				{
					// Each folder is registered separately, so a failure is printed and the
					// remaining folders are still processed.
					createSourceFolder(monitor, project, ifolder);
				}
				catch (WriteAccessException e)
				{
					e.printStackTrace();
				}
				catch (CoreException e)
				{
					e.printStackTrace();
				}
			}
			try
			{
				// Exclusions are set against the library project when one exists, and against the
				// main project otherwise.
				if (libProj != null)
				{
					engine.setExcluded(project, libProj);
				}
				else
				{
					engine.setExcluded(project, project);
				}
				if (libProj!=null)
				{	
					// The indexer scope is changed on only one project: the library project if
					// present, otherwise the main one.
					setIndexerMode(libProj, 1);
				}
				else
				{
					setIndexerMode(project, 1);
				}
				// Both trees are refreshed after all description changes; a CoreException from any
				// step in this block skips the rest of it.
				project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
				if (libProj != null)
					libProj.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
			}
			catch (CoreException e1)
			{
				e1.printStackTrace();
			}
			
		}
		else
		{
			//Empty project: generate a minimal program
			MinimalProjectGenerator.generateMinimal(project);
		}
		

	}
	
	/*-------------------------------------------------------------------------
	 * Local services
	 */
	
	/**
	 * The board, MCU and command prefix chosen on "MCU Configuration" go to the toolchain options
	 * of every configuration, where the firmware population reads them, and the project becomes an
	 * MCU project.
	 */
	public static void setTarget(IProject project, String board, String mcu, String prefix)
	{
		// Every configuration of the managed project gets the same three option values, looked up
		// on its toolchain by superclass id.
		for (IConfiguration config : ManagedBuildManager.getBuildInfo(project).getManagedProject().getConfigurations())
		{
			IToolChain toolchain = config.getToolChain();
			ManagedBuildManager.setOption(config, toolchain, toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board"), board);
			ManagedBuildManager.setOption(config, toolchain, toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu"), mcu);
			ManagedBuildManager.setOption(config, toolchain, toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.prefix"), prefix);
		}
		// The options are saved before the project description is changed below.
		ManagedBuildManager.saveBuildInfo(project, true);
		try
		{
			IProjectDescription description = project.getDescription();
			// The nature list grows by one; for example, [a, b] becomes [a, b,
			// fr.ac6.mcu.ide.core.MCUProjectNature], with no check for an existing entry.
			String[] natures = Arrays.copyOf(description.getNatureIds(), description.getNatureIds().length + 1);
			natures[natures.length - 1] = "fr.ac6.mcu.ide.core.MCUProjectNature";
			description.setNatureIds(natures);
			project.setDescription(description, null);
		}
		catch (CoreException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The folders are created in order src, inc, startup; if one create or registration throws,
	 * the remaining folders are skipped and the exception is printed.
	 */
	private void createProjectDefaultStructure(IProgressMonitor monitor)
	{
		IFolder ifolder;
		try
		{
			ifolder = project.getFolder(SOURCES_DIR);
			ifolder.create(true, true, monitor);
			createSourceFolder(monitor, project, ifolder);
			ifolder = project.getFolder(INCLUDES_DIR);
			ifolder.create(true, true, monitor);
			createSourceFolder(monitor, project, ifolder);
			ifolder = project.getFolder(STARTUP_DIR);
			ifolder.create(true, true, monitor);
			createSourceFolder(monitor, project, ifolder);
		}
		catch (CoreException e)
		{
			e.printStackTrace();
		}

	}
	


	
	private void createSourceFolder(IProgressMonitor monitor, IProject projectHandle, IFolder ifolder) throws CoreException, WriteAccessException {
		// The new entry covers the whole folder with no exclusion patterns and no flags.
		ICSourceEntry newEntry= new CSourceEntry(ifolder,null,0);
		ICProjectDescription description=CCorePlugin.getDefault().getProjectDescription(projectHandle);
		ICConfigurationDescription configs[]=description.getConfigurations();
		for(int i=0;i<configs.length;i++){
			ICConfigurationDescription config=configs[i];
			ICSourceEntry entries[]=config.getSourceEntries();

			//drop single-segment entries (such as the project root), keep the others
			Set<ICSourceEntry> set=new HashSet<ICSourceEntry>();
			// Entries whose path has one segment are dropped, so "/proj" goes while "/proj/src"
			// stays; after the first call the project root no longer counts as a source folder.
			for(int j=0;j<entries.length;j++){
				if (new Path(entries[j].getValue()).segmentCount() == 1)
					continue;
				set.add(entries[j]);
			}

			// The set removes an entry equal to one already kept, and the array order follows the
			// HashSet, not insertion order.
			set.add(newEntry);
			config.setSourceEntries(set.toArray(new ICSourceEntry[set.size()]));

		}
		// All configurations are saved in one call; a CoreException or WriteAccessException is
		// left to the caller.
		CCorePlugin.getDefault().setProjectDescription(projectHandle, description,
			false, monitor);
	}
	
	private void configureLibrarySymbols(IProject project, ITargetPart target, String libType)
	{
		
		// The project must already have a CDT description; des is not null-checked.
		ICProjectDescription des = CoreModel.getDefault().getProjectDescription(project);
		
		ICConfigurationDescription confArray[] = des.getConfigurations();
		for(ICConfigurationDescription confDes : confArray)
		{
			ICFolderDescription folderDescription = confDes.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
			// Same macro update as in the library variant. Existing macro names keep firmware
			// symbols from being added twice.
			for (int idx = 0; idx < languageSettings.length; idx++) {
				ICLanguageSetting lang = languageSettings[idx];
				// The macro list is changed in place here and written back once per language
				// setting.
				List<ICLanguageSettingEntry> listMacro = lang.getSettingEntriesList(ICSettingEntry.MACRO);
				String libMacro = "";
				if(libType.equals(STD_PERIPH_LIB))
				 libMacro = MACRO_STDPERIPH;
				if(libType.equals(HAL_LIB))
					libMacro = MACRO_HAL;
				
				// An empty libMacro means the library type matched neither constant.
				if(!libMacro.isEmpty())
					listMacro.add(new CMacroEntry(libMacro, "", ICSettingEntry.BUILTIN | ICSettingEntry.READONLY));
				ArrayList<String> listSymbols = new ArrayList<String>();
				listSymbols.addAll(getListFirmwareSymbols(target, libType));

				// For example, if the firmware gives [STM32F4, USE_HAL_DRIVER] and USE_HAL_DRIVER
				// was just added, only STM32F4 is added below.
				for (ICLanguageSettingEntry entry : listMacro)
					listSymbols.remove(entry.getName());

				for (String firmMacro : listSymbols)
					listMacro.add(new CMacroEntry(firmMacro, "", ICSettingEntry.BUILTIN | ICSettingEntry.READONLY));
				lang.setSettingEntries(ICSettingEntry.MACRO, listMacro);
				// Macro-file entries are replaced with an empty list each time.
				lang.setSettingEntries(ICSettingEntry.MACRO_FILE, new ArrayList<ICLanguageSettingEntry>() );
			}
		}
		try {
			CoreModel.getDefault().setProjectDescription(project, des, true, null);
		}
		catch (CoreException e)
		{
			e.printStackTrace();
		}
		
		
	}
	
	/*-------------------------------------------------------------------------
	 * Accessing data in the firmware
	 */
	

	

	
	private ArrayList < String > getListFirmwareSymbols(ITargetPart target, String type)
	{
		ArrayList < String > listSymbols = new ArrayList < String > ();
		// Without a matching firmware the list is empty, so only the library macro, if any, gets
		// added.
		Firmware fw = STM32LibUtils.getFirmware(target, type);
		if(fw != null){
			for (CDefine cdef : fw.getListCDefines())
				listSymbols.add(cdef.getDefineValue());
			return listSymbols;
		}
		
		return listSymbols;

	}
	
	/**
	 * Set the indexer scope of the project; for scope 1, unused headers
	 * are no longer indexed with the default language
	 * @param project
	 * @param mode
	 */
	private void setIndexerMode(IProject project, int mode){
		
		// The scope is set for every mode, but only mode 1 also writes the header property,
		// passing the same mode back with the updated properties.
		IndexerPreferences.setScope(project, mode);
		if(mode == 1){
			Properties props = IndexerPreferences.getProperties(project);
			props.setProperty("indexUnusedHeadersWithDefaultLang", "false");
			IndexerPreferences.setProperties(project, mode, props);
			}
	}
}
