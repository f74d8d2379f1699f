/*
 * Drives the C Project wizard to build MCU projects and checks what the project-structure step
 * leaves behind. Covered are the toolchain options, the natures, the source folders with their
 * exclusions, the include paths and macros, the referenced library projects and the copied
 * firmware files. Each test calls TestWorkbench.newProject, which clicks the given labels in order
 * on the firmware page and then presses Finish. The tests share one workspace, so projects made by
 * one test stay in place for the next. The last test deletes the NUCLEO-F401RE StdPeriph library
 * so that it begins from a known state. The small static helpers read back the state of the first
 * configuration and the first language setting.
 */
package fr.ac6.mcu.ide.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.ac6.mcu.firmware.MCUFirmwarePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.TestWorkbench;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.process.internal.FirmwarePopulateEngine;
import fr.ac6.mcu.ide.ui.wizards.SetProjectStructureWizardPage;

class ProjectStructureOperationTest {

	static final String STD_PERIPH = "Standard Peripheral Library (StdPeriph)";
	static final String HAL = "Hardware Abstraction Layer (Cube HAL)";
	static final String IN_PROJECT = SetProjectStructureWizardPage.LABEL_RADIO_DRIVER_AS_SOURCES;
	static final String EXTRACT = "Extract all firmware in separate folder";
	static final String MCU_NATURE = "fr.ac6.mcu.ide.core.MCUProjectNature";
	/**
	 * Set in ide(), because the workspace exists only after the workbench has started.
	 */
	static IWorkspaceRoot ROOT;

	@BeforeAll
	static void ide() throws Exception {
		TestWorkbench.start();
		ROOT = ResourcesPlugin.getWorkspace().getRoot();
	}

	/**
	 * Only the first configuration is looked at, so the assertions say nothing about the other
	 * configurations.
	 */
	static ICConfigurationDescription config(IProject project) {
		return CoreModel.getDefault().getProjectDescription(project).getConfigurations()[0];
	}

	/** The names of the C language entries of that kind. */
	static List<String> entries(IProject project, int kind) {
		List<String> values = new ArrayList<String>();
		// Reads the first language setting of the root folder; kind is a CDT ICSettingEntry
		// constant, 1 for include paths and 4 for macros.
		for (ICLanguageSettingEntry entry : config(project).getRootFolderDescription().getLanguageSettings()[0].getSettingEntriesList(kind)) {
			values.add(entry.getName());
		}
		return values;
	}

	/** The source folders, each with its exclusions. */
	static Set<String> sources(IProject project) {
		Set<String> sources = new HashSet<String>();
		for (ICSourceEntry entry : config(project).getSourceEntries()) {
			// Each folder becomes one string of its path followed by its exclusion patterns, for
			// example "/app_hal/HAL_Driver[Src/stm32f4xx_hal_msp_template.c]", or "/app/src[]"
			// with none.
			sources.add(entry.getFullPath() + Arrays.toString(entry.getExclusionPatterns()));
		}
		return sources;
	}

	static String option(IProject project, String name) {
		// The option is looked up by its superclass id under the cross toolchain prefix in the
		// default configuration; a missing option gives a NullPointerException.
		return ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration().getToolChain()
				.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross." + name).getValue().toString();
	}

	static String read(IProject project, String path) throws Exception {
		// Reads the file from its location on disk rather than through the workspace.
		return Files.readString(project.getFile(path).getLocation().toFile().toPath());
	}

	@Test
	void executableProjectGetsItsStructureAndFirmware() throws Exception {
		// StdPeriph as a static library, through the series' script
		IProject app = TestWorkbench.newProject("app_stdperiph", "Executable", "STM32F4DISCOVERY", STD_PERIPH, "STM32_USB_OTG_Driver");
		// The board, MCU and prefix options are checked together, so one failure message shows all
		// three.
		assertEquals(List.of("STM32F4DISCOVERY", "STM32F407VGTx", "arm-none-eabi-"), List.of(option(app, "board"), option(app, "mcu"), option(app, "prefix")));
		assertTrue(app.hasNature(MCU_NATURE));
		assertTrue(sources(app).containsAll(Set.of("/app_stdperiph/src[]", "/app_stdperiph/inc[]", "/app_stdperiph/startup[]")));
		IProject lib = ROOT.getProject("stm32f4discovery_stdperiph_lib");
		// The library has to be referenced both by the project description and by the
		// configuration's reference info.
		assertEquals(List.of(lib), List.of(app.getDescription().getReferencedProjects()));
		assertTrue(config(app).getReferenceInfo().containsKey(lib.getName()));
		assertTrue(entries(app, 1).contains("/stm32f4discovery_stdperiph_lib/Libraries/STM32F4xx_StdPeriph_Driver/inc"));
		assertTrue(lib.getFile("Libraries/STM32_USB_OTG_Driver/src/usb_core.c").exists());
		assertTrue(app.getFile("src/system_stm32f4xx.c").exists());
		assertTrue(read(app, "src/main.c").contains("#include \"stm32f4xx.h\""));
		// A list comparison, so the macros must match in both order and count.
		assertEquals(List.of("USE_STDPERIPH_DRIVER", "STM32F4XX", "ARM_MATH_CM4", "USE_USB_OTG_FS"), entries(app, 4));
	}

	@Test
	void staticLibraryProjectGetsItsFirmware() throws Exception {
		// EXTRACT also imports the series' firmware as a project of its own, which is checked at
		// the end of this test.
		IProject stdPeriph = TestWorkbench.newProject("lib_stdperiph", "Static Library", "NUCLEO-F401RE", STD_PERIPH, EXTRACT);
		assertTrue(stdPeriph.hasNature(MCU_NATURE));
		IProject lib = ROOT.getProject("nucleo-f401re_stdperiph_lib");
		assertEquals(List.of(lib), List.of(stdPeriph.getDescription().getReferencedProjects()));
		assertTrue(entries(stdPeriph, 1).contains("/nucleo-f401re_stdperiph_lib/Libraries/STM32F4xx_StdPeriph_Driver/inc"));
		assertTrue(lib.getFile("Libraries/STM32F4xx_StdPeriph_Driver/src/stm32f4xx_gpio.c").exists());
		// The firmware project is named after the StdPeriph package's root folder.
		assertTrue(ROOT.getProject("STM32F4xx_DSP_StdPeriph_Lib_V1.8.0").exists());
	}

	@Test
	void firmwareInTheProjectThroughTheBoardsOwnScript() throws Exception {
		// HAL in the project, the F4 patch downloaded first; the firmware imported as a project too
		TestWorkbench.onShell("Firmware license agreement", shell -> TestWorkbench.click(shell, "Accept"));
		// The labels are clicked in this order: the HAL download comes before the in-project
		// placement, the FatFs middleware and the extraction.
		IProject hal = TestWorkbench.newProject("app_hal", "Executable", "STM32F4DISCOVERY", HAL, "Download target firmware", IN_PROJECT, "FatFs", EXTRACT);
		assertTrue(read(hal, "src/main.c").contains("#include \"main.h\""));
		assertTrue(hal.getFile("Utilities/STM32F4-Discovery/stm32f4_discovery.h").exists());
		assertTrue(hal.getFile("Middlewares/Third_Party/FatFs/src/ff.c").exists());
		// Only FatFs was picked, so no ST middleware folder is copied.
		assertFalse(hal.getFolder("Middlewares/ST").exists());
		assertEquals(List.of("USE_HAL_DRIVER", "ARM_MATH_CM4", "USE_STM32F4_DISCO"), entries(hal, 4));
		assertTrue(entries(hal, 1).containsAll(List.of("${ProjDirPath}/HAL_Driver/Inc", "${ProjDirPath}/CMSIS/device", "${ProjDirPath}/inc",
				"${ProjDirPath}/Middlewares/Third_Party/FatFs/src", "${ProjDirPath}/Utilities/STM32F4-Discovery")));
		// An exact set: the HAL folder is a source folder, but the MSP template is excluded from
		// it.
		assertEquals(Set.of("/app_hal/src[]", "/app_hal/inc[]", "/app_hal/startup[]", "/app_hal/Middlewares[]",
				"/app_hal/HAL_Driver[Src/stm32f4xx_hal_msp_template.c]"), sources(hal));
		IProject firmware = ROOT.getProject("STM32Cube_FW_F4_V1.27.1");
		// A closed project's nature can't be read, so the project is opened first.
		firmware.open(null);
		assertTrue(firmware.hasNature("fr.ac6.mcu.ide.core.MCUFirmwareProjectNature"));
		assertTrue(firmware.getFile("Drivers/STM32F4xx_HAL_Driver/Inc/stm32f4xx_hal.h").exists());

		// a static library project with HAL in it
		IProject lib = TestWorkbench.newProject("lib_hal", "Static Library", "STM32F4DISCOVERY", HAL, IN_PROJECT, "STM32_USB_Device_Library");
		assertTrue(lib.getFile("HAL_Driver/Src/stm32f4xx_hal.c").exists());
		assertTrue(lib.getFile("Middlewares/ST/STM32_USB_Device_Library/Core/Src/usbd_core.c").exists());
		// A static library gets no src folder, unlike the executables above.
		assertFalse(lib.getFolder("src").exists());
		assertTrue(entries(lib, 1).containsAll(List.of("${ProjDirPath}/HAL_Driver/Inc", "${ProjDirPath}/Middlewares/ST/STM32_USB_Device_Library/Core/Inc")));
		assertEquals(List.of("USE_HAL_DRIVER", "ARM_MATH_CM4", "USE_STM32F4_DISCO"), entries(lib, 4));
	}

	@Test
	void projectWithoutFirmwareGetsAMinimalProgramAndItsCustomBoardsDefinition() throws Exception {
		// No labels are passed, so no firmware is picked.
		IProject empty = TestWorkbench.newProject("app_empty", "Executable", "NUCLEO-F401RE");
		assertEquals(Set.of("/app_empty/src[]", "/app_empty/inc[]", "/app_empty/startup[]"), sources(empty));
		// Without firmware, main.c includes nothing.
		assertFalse(read(empty, "src/main.c").contains("#include"));

		Board custom = new Board("my-board");
		custom.setName("My-Board");
		custom.setMcuId("stm32f401retx");
		custom.setCustom(true);
		// The custom board is put into the catalogue only while the wizard runs, so that it can be
		// picked by name.
		MCUIdeResources.getInstance().getListSupportedBoards().add(custom);
		IProject mine = TestWorkbench.newProject("app_custom", "Executable", "My-Board");
		MCUIdeResources.getInstance().getListSupportedBoards().remove(custom);
		// After the removal the catalogue no longer knows the board, yet the lookup through the
		// project still returns it with its MCU id.
		assertNull(MCUIdeResources.getInstance().getTarget("My-Board"));
		assertEquals("stm32f401retx", ((Board) MCUIdeResources.getInstance().getTarget(mine, "My-Board")).getMcuId());
	}

	@Test
	void scriptIsTheTargetsOwnOrItsNearestParentsForTheFirmwareVersion() throws Exception {
		// NUCLEO-L4R5ZI > STM32L4R5ZITx > STM32L4Plus > STM32L4, which has one
		assertTrue(FirmwarePopulateEngine.firmwareScriptExists(MCUIdeResources.getInstance().getBoard("NUCLEO-L4R5ZI"), "hal"));
		assertFalse(FirmwarePopulateEngine.firmwareScriptExists(MCUIdeResources.getInstance().getBoard("STM32L476G-EVAL"), "stdperiph"));
		File dir = Files.createTempDirectory("scripts").toFile();
		new File(dir, "board_hal.txt").createNewFile();
		new File(dir, "board_hal_1.1.txt").createNewFile();
		// A script whose name carries the requested version wins: "1.1" picks board_hal_1.1.txt.
		assertEquals("board_hal_1.1.txt", MCUFirmwarePlugin.getFirmwareScriptFrom(dir, "board_hal", "1.1").getFile().getName());
		// With no script for version "1.2", the unversioned board_hal.txt is used.
		assertEquals("board_hal.txt", MCUFirmwarePlugin.getFirmwareScriptFrom(dir, "board_hal", "1.2").getFile().getName());
		// No file has that base name, so the result is null.
		assertNull(MCUFirmwarePlugin.getFirmwareScriptFrom(dir, "board_stdperiph", null));
	}

	@Test
	void existingLibraryIsReusedWithItsSymbolsIncludesAndExclusionsOnce() throws Exception {
		IProject lib = ROOT.getProject("nucleo-f401re_stdperiph_lib");
		// The library is force-deleted so that reuse_first creates it afresh.
		lib.delete(true, null);
		TestWorkbench.newProject("reuse_first", "Executable", "NUCLEO-F401RE", STD_PERIPH);
		lib.getFile("Libraries/CMSIS/Include/core_cm4.h").delete(true, null);
		IProject second = TestWorkbench.newProject("reuse_second", "Executable", "NUCLEO-F401RE", STD_PERIPH, "STM32_USB_OTG_Driver");
		assertEquals(List.of(lib), List.of(second.getDescription().getReferencedProjects()));
		assertFalse(lib.getFile("Libraries/CMSIS/Include/core_cm4.h").exists());
		// The driver picked only by the second project is still added to the reused library.
		assertTrue(lib.getFile("Libraries/STM32_USB_OTG_Driver/src/usb_core.c").exists());
		List<String> includes = entries(lib, 1);
		// Set size equal to list size means no include path was added twice.
		assertEquals(new HashSet<String>(includes).size(), includes.size());
		assertTrue(includes.contains("${ProjDirPath}/Libraries/STM32_USB_OTG_Driver/inc"));
		List<String> macros = entries(lib, 4);
		// Each macro appears exactly once, even though two projects installed into the library.
		assertEquals(List.of(1, 1, 1), List.of(Collections.frequency(macros, "STM32F4XX"), Collections.frequency(macros, "ARM_MATH_CM4"),
				Collections.frequency(macros, "USE_USB_OTG_FS")));
		// An exact set: only the library root is a source folder, with the FMC driver excluded.
		assertEquals(Set.of("/nucleo-f401re_stdperiph_lib[Libraries/STM32F4xx_StdPeriph_Driver/src/stm32f4xx_fmc.c]"), sources(lib));
	}
}
