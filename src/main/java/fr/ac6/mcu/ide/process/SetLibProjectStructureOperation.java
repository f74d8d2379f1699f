/*
 * Sets up the library-project flavour of a new MCU project from choices stored on two wizard
 * pages. run reads those choices, resolves the board and the workspace project, and writes the
 * target options through SetProjectStructureOperation.setTarget. It then copies custom-board files
 * and may import a firmware project. Unless the project is empty, it populates the firmware
 * through the library variants of FirmwarePopulateEngine and writes library macros into the main
 * project and into any separate library project. The project, libProj and board fields are filled
 * in run and read only within that run.
 */
package fr.ac6.mcu.ide.process;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.CDefine;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.process.internal.FirmwarePopulateEngine;
import fr.ac6.mcu.ide.process.internal.TargetLibrariesManager;
import fr.ac6.mcu.ide.utils.FileUtils;
import fr.ac6.mcu.ide.utils.STM32LibUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CMacroEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class SetLibProjectStructureOperation implements IRunnableWithProgress
{
	/*-------------------------------------------------------------------------
	 * Constants
	 */
	public static final String PATH_SEPARATOR = "/";
	
	/**
	 * At most one of these macros is added per language setting, chosen by an exact match of the
	 * wizard's lib_type against STD_PERIPH_LIB or HAL_LIB; any other library type adds neither.
	 */
	private static final String MACRO_STDPERIPH = "USE_STDPERIPH_DRIVER" ;
	private static final String MACRO_HAL = "USE_HAL_DRIVER" ;
	public static final String STD_PERIPH_LIB = "stdperiph";
	public static final String HAL_LIB = "hal";

	/*-------------------------------------------------------------------------
	 * Attributes
	 */
	private IProject project;
	/**
	 * Taken from the engine after population; when it is null, only the main project gets symbols
	 * and a refresh.
	 */
	private IProject libProj;
	/**
	 * Checked for null before the custom-board steps, but passed unchecked to
	 * createFirmwareProject and configureLibrarySymbols.
	 */
	private Board	board;

	/*-------------------------------------------------------------------------
	 * Implementation of IRunnableWithProgress
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
	{
		// Each property is cast to String; emptyPrj, firmImport, driverLoc and libType are later
		// used with equals, so they must be non-null, while the two lists are null-checked.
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
		// A missing project ends the run silently with nothing changed.
		if(!project.exists())
			return;
		
		// setTarget dereferences the build info without a check, so returning here keeps it from
		// failing on a project without managed build data.
		IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
		if(info == null)
			return;
		SetProjectStructureOperation.setTarget(project, boardName, (String) MBSCustomPageManager.getPageProperty("fr.ac6.mcu.ide.build.SetConfigWizardPage", "targetMcu"), prefix);
				
		//for a custom board, copy its .def file and its OpenOCD script into the project
		try
		{
			if(board != null)
			{
				if(board.isCustom())
				{
					// If the first copy throws, the OpenOCD script is not copied; the exception is
					// printed and the run goes on.
					FileUtils.copyFileIntoProject(board.getDefFile(), project);
					FileUtils.copyFileIntoProject(MCUIdeResources.getInstance().getOpenOCDScriptFile(project), project);
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		ArrayList<String> listAdditionals = new ArrayList<String>();
		// A list is used only if it contains ':'; for example, "gpio:rcc" adds gpio and rcc, while
		// a single name such as "gpio" adds nothing.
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
		// The engine is built before the emptiness check, so it exists even when it is never
		// launched.
		FirmwarePopulateEngine engine = new FirmwarePopulateEngine(project, libType, listAdditionals, prefix);
		// The firmware import depends only on its own flag and also runs for empty projects.
		if(firmImport.equals("true")){
			TargetLibrariesManager.createFirmwareProject(board, libType, monitor);
		}
		// Only the exact string "false" triggers population; any other value skips all steps
		// below.
		if(emptyPrj.equals("false"))
		{
			// Copie std peripheral driver
			if(driverLoc.equals("static_lib"))
				engine.launchLib(monitor);
			// A driver location other than these two launches nothing, but the symbol and refresh
			// steps still run.
			if(driverLoc.equals("in_project"))
				engine.launchWithinLibProject(monitor);
			
			// Read after the launch, since that is where the engine may create the library
			// project.
			libProj = engine.getLibProject();
			//Set symbols in any case
			configureLibrarySymbols(project, board, libType);
			if (libProj != null)
			{
				configureLibrarySymbols(libProj, board, libType);
			}
			// Extra symbols are added after the library macros, to each project that received
			// them.
			engine.setExtraSymbols(project);
			if (libProj != null)
				engine.setExtraSymbols(libProj);
			try {
				// Both trees are refreshed to full depth; a failure is printed and ignored.
				project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
				if (libProj != null)
					libProj.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
			}
			catch (CoreException e1)
			{
				e1.printStackTrace();
			}
			
		}
		

	}
	
	/*-------------------------------------------------------------------------
	 * Local services
	 */
	

	
	private void configureLibrarySymbols(IProject project, ITargetPart target, String libType)
	{
		
		// The project must already carry a CDT description, since des is used without a null
		// check.
		ICProjectDescription des = CoreModel.getDefault().getProjectDescription(project);
		
		ICConfigurationDescription confArray[] = des.getConfigurations();
		for(ICConfigurationDescription confDes : confArray)
		{
			ICFolderDescription folderDescription = confDes.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
			for (int idx = 0; idx < languageSettings.length; idx++) {
				ICLanguageSetting lang = languageSettings[idx];
				// The macro list is edited, then written back below.
				List<ICLanguageSettingEntry> listMacro = lang.getSettingEntriesList(ICSettingEntry.MACRO);
				// An empty libMacro means the library type matched neither constant, so no library
				// macro is added.
				String libMacro = "";
				if(libType.equals(STD_PERIPH_LIB))
				 libMacro = MACRO_STDPERIPH;
				if(libType.equals(HAL_LIB))
					libMacro = MACRO_HAL;
				
				// The library macro is appended without a name check; only firmware symbols are
				// filtered against existing entries.
				if(!libMacro.isEmpty())
					listMacro.add(new CMacroEntry(libMacro, "", ICSettingEntry.BUILTIN | ICSettingEntry.READONLY));
				ArrayList<String> listSymbols = new ArrayList<String>();
				listSymbols.addAll(getListFirmwareSymbols(target, libType));

				// Firmware symbols already present by name are dropped; for example, [STM32F4,
				// USE_HAL_DRIVER] with USE_HAL_DRIVER already present leaves only STM32F4 to add;
				// remove drops just the first matching occurrence.
				for (ICLanguageSettingEntry entry : listMacro)
					listSymbols.remove(entry.getName());

				for (String firmMacro : listSymbols)
					listMacro.add(new CMacroEntry(firmMacro, "", ICSettingEntry.BUILTIN | ICSettingEntry.READONLY));
				// The edited list replaces the macro entries of this language setting, and the
				// description is saved once after every configuration is done.
				lang.setSettingEntries(ICSettingEntry.MACRO, listMacro);
				// Macro files are cleared each time.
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
		// When no firmware matches the target and type, the list stays empty and no firmware
		// symbols are added.
		Firmware fw = STM32LibUtils.getFirmware(target, type);
		if(fw != null){
			for (CDefine cdef : fw.getListCDefines())
				listSymbols.add(cdef.getDefineValue());
			return listSymbols;
		}
		
		return listSymbols;

	}
}
