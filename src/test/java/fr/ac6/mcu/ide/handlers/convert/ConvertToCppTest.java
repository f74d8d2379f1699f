/*
 * Checks that running the convert-to-C++ command on a plain C executable project, selected in the
 * Project Explorer, adds the C++ nature and copies the C settings to the C++ language. The test
 * first writes known include paths and macros into the gcc language setting of every
 * configuration. It then selects the project and runs the command on the UI thread. Finally it
 * expects the same entries, in the same order, in the g++ setting. The helpers rebuild the
 * expected entries from each configuration's name, so each configuration gets values of its own.
 */
package fr.ac6.mcu.ide.handlers.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CIncludePathEntry;
import org.eclipse.cdt.core.settings.model.CMacroEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.wizards.NewCProjectWizard;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.ac6.mcu.ide.TestWorkbench;

class ConvertToCppTest {

	@BeforeAll
	static void ide() throws Exception {
		// The IDE is started once per JVM; later calls return the running display.
		TestWorkbench.start();
	}

	@Test
	void cProjectSelectedInProjectExplorerBecomesCppWithItsCSettings() throws Exception {
		IProject project = NewCProjectWizard.createProject("to_cpp", null, ManagedBuildManager.EXE_PROJECT_TYPE_ID, null);
		ICProjectDescription des = CoreModel.getDefault().getProjectDescription(project);
		for (ICConfigurationDescription cfg : des.getConfigurations()) {
			// setting() fails with NoSuchElementException when the configuration has no gcc
			// language setting.
			ICLanguageSetting c = setting(cfg, "org.eclipse.cdt.core.gcc");
			c.setSettingEntries(ICSettingEntry.INCLUDE_PATH, includes(cfg));
			c.setSettingEntries(ICSettingEntry.MACRO, macros(cfg));
		}
		// The edited description only takes effect once it is set back on the project.
		CoreModel.getDefault().setProjectDescription(project, des);

		// The selection is made before the command runs, in the same UI task; any failure on the
		// UI thread is rethrown here as an AssertionError.
		TestWorkbench.ui(() -> {
			ISetSelectionTarget explorer = (ISetSelectionTarget) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.showView(IPageLayout.ID_PROJECT_EXPLORER);
			explorer.selectReveal(new StructuredSelection(project));
			return PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("fr.ac6.mcu.ide.commands.convertToCpp", null);
		});

		assertTrue(project.hasNature("org.eclipse.cdt.core.ccnature"));
		for (ICConfigurationDescription cfg : CoreModel.getDefault().getProjectDescription(project).getConfigurations()) {
			ICLanguageSetting cpp = setting(cfg, "org.eclipse.cdt.core.g++");
			// The lists are compared by position, so the order of the copied entries counts as
			// well as their content.
			assertEquals(includes(cfg), cpp.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH));
			assertEquals(macros(cfg), cpp.getSettingEntriesList(ICSettingEntry.MACRO));
		}
	}

	private static List<ICLanguageSettingEntry> includes(ICConfigurationDescription cfg) {
		return List.of(new CIncludePathEntry("/to_cpp/inc", 0), new CIncludePathEntry("/to_cpp/" + cfg.getName(), 0));
	}

	private static List<ICLanguageSettingEntry> macros(ICConfigurationDescription cfg) {
		// The second macro is named after the configuration, so a configuration named Debug
		// expects DEBUG=1; the two configurations are told apart this way.
		return List.of(new CMacroEntry("STM32F4", "", 3), new CMacroEntry(cfg.getName().toUpperCase(), "1", 0));
	}

	private static ICLanguageSetting setting(ICConfigurationDescription cfg, String languageId) {
		// Only the root folder's language settings are searched.
		return Arrays.stream(cfg.getRootFolderDescription().getLanguageSettings()).filter(l -> languageId.equals(l.getLanguageId())).findFirst().get();
	}
}
