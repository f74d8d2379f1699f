/*
 * Runs each firmware library installer's init against a fresh executable project targeted at
 * STM32F4DISCOVERY, or at NUCLEO-F401RE for one test. The tests check the files copied in and the
 * include paths written to every language of every configuration. With the third constructor
 * argument true, an installer builds a separate static library project. staticLib() checks that
 * project's name, its .cproject and its MCU option. Otherwise the library goes into a folder of
 * the application project. One test points the firmware download folder at a zip it writes with an
 * unusual layout. It restores the default folder in a finally block, since the setting is shared
 * by every later test.
 */
package fr.ac6.mcu.ide.process.internal.libraries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.wizards.NewCProjectWizard;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.TestWorkbench;
import fr.ac6.mcu.ide.process.SetProjectStructureOperation;
import fr.ac6.mcu.ide.utils.STM32LibUtils;

/** Each installer's init on an STM32F4DISCOVERY project, its firmware from the firmware server stand-in. */
class LibraryInstallersTest {

	/**
	 * A single monitor is shared by all calls; it only ignores progress and cancellation.
	 */
	static final NullProgressMonitor MONITOR = new NullProgressMonitor();
	static final String OPTION = "fr.ac6.managedbuild.option.gnu.cross.";
	static final String PREFIX = "arm-none-eabi-";

	@BeforeAll
	static void ide() throws Exception {
		TestWorkbench.start();
	}

	/** An executable project as the wizard's Finish makes it for the STM32F4DISCOVERY board. */
	static IProject mcuProject(String name) throws Exception {
		IProject project = NewCProjectWizard.createProject(name, null, ManagedBuildManager.EXE_PROJECT_TYPE_ID, null);
		// Sets the board, MCU and toolchain prefix the installers read.
		SetProjectStructureOperation.setTarget(project, "STM32F4DISCOVERY", "STM32F407VGTx", PREFIX);
		return project;
	}

	/** The static library project of lib: made from the template, its .cproject written (Debug and Release ids apart), the MCU set. */
	static IProject staticLib(IMCULibrary lib, String name) throws Exception {
		IProject project = lib.getProject();
		assertEquals(name, project.getName());
		// The raw .cproject on disk is read to check the name written into it.
		String cproject = Files.readString(project.getFile(".cproject").getLocation().toFile().toPath());
		assertTrue(cproject.contains("name=\"" + name + "\""));
		// The greedy pattern keeps the digits after the last ".debug." and after the last
		// ".release."; for example, 123 and 456 pass, while equal ids fail. A pattern with no
		// match returns the whole text unchanged.
		assertNotEquals(cproject.replaceAll("(?s).*\\.debug\\.(\\d+).*", "$1"), cproject.replaceAll("(?s).*\\.release\\.(\\d+).*", "$1"));
		// Every configuration, not only the default one, must carry the target MCU.
		for (IConfiguration cfg : ManagedBuildManager.getBuildInfo(project).getManagedProject().getConfigurations())
			assertEquals("STM32F407VGTx", cfg.getToolChain().getOptionBySuperClassId(OPTION + "mcu").getValue());
		return project;
	}

	static void assertFiles(IProject project, String... paths) {
		for (String path : paths)
			assertTrue(project.getFile(path).exists(), path);
	}

	/** Every language of every configuration of the project has these include paths, in this order, as workspace paths. */
	static void assertIncludes(IProject project, String... paths) {
		for (ICConfigurationDescription cfg : CoreModel.getDefault().getProjectDescription(project).getConfigurations())
			for (ICLanguageSetting lang : cfg.getRootFolderDescription().getLanguageSettings())
				assertEquals(List.of(paths).stream().map(path -> path + "/" + ICSettingEntry.VALUE_WORKSPACE_PATH).collect(Collectors.toList()),
						lang.getSettingEntriesList(ICSettingEntry.INCLUDE_PATH).stream()
						.map(entry -> entry.getValue() + "/" + entry.getFlags()).collect(Collectors.toList()), cfg.getName());
	}

	/** In a download folder of its own, in place of the server's StdPeriph package: a package of these files (paths under its root folder). */
	static void firmwarePackage(String dir, String... files) throws Exception {
		// Besides returning the folder, this sets the firmware download folder preference that the
		// installers read.
		File folder = TestWorkbench.downloadDir(dir);
		folder.mkdirs();
		// The zip takes the name of the server's StdPeriph package, so the installers find it in
		// place of the real one.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "stm32f4_dsp_stdperiph_lib.zip")))) {
			for (String file : files) {
				// Every file sits under one root folder named after the StdPeriph release.
				zip.putNextEntry(new ZipEntry("STM32F4xx_DSP_StdPeriph_Lib_V1.8.0/" + file));
				// Each file holds the same single include line; only the presence and place of the
				// files matter.
				zip.write("#include \"stm32xxx_eval_lcd.h\"\n".getBytes());
			}
		}
	}

	static void deleteProject(String name) throws Exception {
		// Both flags are true, so the contents on disk go too and local changes don't block the
		// deletion.
		ResourcesPlugin.getWorkspace().getRoot().getProject(name).delete(true, true, MONITOR);
	}

	@Test
	void installersTakeAFirmwareLaidOutOtherwise() throws Exception {
		// no CMSIS core folder, no device folder of the series; release notes among the utilities,
		// a Common folder with the LCD log template and no eval LCD header
		firmwarePackage("other_layout", "Libraries/CMSIS/Device/ST/Release_Notes.html", "Utilities/Release_Notes.html",
				"Utilities/STM32F4-Discovery/stm32f4_discovery.h", "Utilities/Common/lcd_log_conf_template.h");
		// The finally block returns the download folder to its default even when an assertion
		// fails.
		try {
			// The shared library project is deleted first, so init builds it from this zip and
			// does not reuse an earlier one.
			deleteProject("STM32F4_CMSIS");
			CmsisLibrary_o cmsis = new CmsisLibrary_o(mcuProject("cmsis_o_layout_lib"), PREFIX, true);
			cmsis.init(MONITOR);
			// The core and device include paths are expected even though the package has no such
			// folders.
			assertIncludes(staticLib(cmsis, "STM32F4_CMSIS"), "/STM32F4_CMSIS/core", "/STM32F4_CMSIS/device");
			deleteProject("STM32F4_CMSIS");
			IProject app = mcuProject("cmsis_o_layout_app");
			new CmsisLibrary_o(app, PREFIX).init(MONITOR);
			assertIncludes(app, "/cmsis_o_layout_app/STM32F4_CMSIS/core", "/cmsis_o_layout_app/STM32F4_CMSIS/device");

			deleteProject("STM32F4DISCOVERY_UTILITIES");
			UtilitiesLibrary_o utilities = new UtilitiesLibrary_o(mcuProject("utilities_o_layout_lib"), PREFIX, true);
			utilities.init(MONITOR);
			// lcd_log_conf.h is expected, made from the template, although the package has only
			// lcd_log_conf_template.h.
			assertFiles(staticLib(utilities, "STM32F4DISCOVERY_UTILITIES"), "stm32f4_discovery.h", "Common/lcd_log_conf.h");
			deleteProject("STM32F4DISCOVERY_UTILITIES");
			// in projects that have a Common folder of their own
			app = mcuProject("utilities_o_layout_app");
			// A Common folder in the project itself must not stop the copy into
			// STM32F4DISCOVERY_UTILITIES/Common.
			app.getFolder("Common").create(true, true, MONITOR);
			new UtilitiesLibrary_o(app, PREFIX).init(MONITOR);
			assertFiles(app, "STM32F4DISCOVERY_UTILITIES/stm32f4_discovery.h", "STM32F4DISCOVERY_UTILITIES/Common/lcd_log_conf.h");
			app = mcuProject("utilities_layout_app");
			app.getFolder("Common").create(true, true, MONITOR);
			new UtilitiesLibrary(app, PREFIX, false).init(MONITOR);
			// Unlike UtilitiesLibrary_o, this installer also adds the Common folder to the include
			// paths.
			assertIncludes(app, "/utilities_layout_app/STM32F4DISCOVERY_UTILITIES", "/utilities_layout_app/STM32F4DISCOVERY_UTILITIES/Common");
		} finally {
			TestWorkbench.defaultDownloadDir();
		}
	}

	@Test
	void cmsisAsStaticLibrary() throws Exception {
		// The same STM32F4_CMSIS name may already exist from the layout test; staticLib checks the
		// state init leaves.
		CmsisLibrary lib = new CmsisLibrary(mcuProject("cmsis_app"), PREFIX, true);
		lib.init(MONITOR);
		IProject project = staticLib(lib, "STM32F4_CMSIS");
		assertFiles(project, "core/core_cm4.h", "device/stm32f4xx.h", "device/system_stm32f4xx.c");
		// The list is wrapped in an ArrayList because the method is given a list it may change;
		// the path is expected after the two CMSIS ones.
		lib.addInclude(new ArrayList<String>(List.of("/STM32F4_STDPERIPH")), MONITOR);
		assertIncludes(project, "/STM32F4_CMSIS/core", "/STM32F4_CMSIS/device", "/STM32F4_STDPERIPH");
	}

	@Test
	void cmsisOWithinProject() throws Exception {
		IProject app = mcuProject("cmsis_o_app");
		new CmsisLibrary_o(app, PREFIX).init(MONITOR);
		assertFiles(app, "STM32F4_CMSIS/core/core_cm4.h", "STM32F4_CMSIS/device/stm32f4xx.h", "STM32F4_CMSIS/device/system_stm32f4xx.c");
		assertIncludes(app, "/cmsis_o_app/STM32F4_CMSIS/core", "/cmsis_o_app/STM32F4_CMSIS/device");
	}

	@Test
	void stdPeriphWithinProject() throws Exception {
		IProject app = mcuProject("stdperiph_app");
		new StdPeriphLibrary(app, PREFIX, false).init(MONITOR);
		assertFiles(app, "STM32F4_STDPERIPH/stm32f4xx_conf.h", "STM32F4_STDPERIPH/inc/stm32f4xx_gpio.h", "STM32F4_STDPERIPH/src/stm32f4xx_gpio.c");
		assertIncludes(app, "/stdperiph_app/STM32F4_STDPERIPH", "/stdperiph_app/STM32F4_STDPERIPH/inc");
	}

	@Test
	void stdPeriphOAsStaticLibrary() throws Exception {
		StdPeriphLibrary_o lib = new StdPeriphLibrary_o(mcuProject("stdperiph_o_app"), PREFIX, true);
		lib.init(MONITOR);
		IProject project = staticLib(lib, "STM32F4_STDPERIPH");
		assertFiles(project, "stm32f4xx_conf.h", "inc/stm32f4xx_gpio.h", "src/stm32f4xx_gpio.c");
		assertIncludes(project, "/STM32F4_STDPERIPH", "/STM32F4_STDPERIPH/inc");
	}

	@Test
	void utilitiesAsStaticLibrary() throws Exception {
		UtilitiesLibrary lib = new UtilitiesLibrary(mcuProject("utilities_app"), PREFIX, true);
		lib.init(MONITOR);
		IProject project = staticLib(lib, "STM32F4DISCOVERY_UTILITIES");
		assertFiles(project, "stm32f4_discovery.h", "stm32f4_discovery.c");
		assertIncludes(project, "/STM32F4DISCOVERY_UTILITIES");
	}

	@Test
	void utilitiesForABoardWithoutAHeaderOfItsOwn() throws Exception {
		// NUCLEO-F401RE takes its series' firmware, whose name is no header
		for (boolean asStaticLib : new boolean[] { true, false }) {
			IProject app = NewCProjectWizard.createProject("nucleo_utilities_" + asStaticLib, null, ManagedBuildManager.EXE_PROJECT_TYPE_ID, null);
			SetProjectStructureOperation.setTarget(app, "NUCLEO-F401RE", "STM32F401RETx", PREFIX);
			new UtilitiesLibrary(app, PREFIX, asStaticLib).init(MONITOR);
		}
		// The static library's name is the board name with its hyphen turned into an underscore.
		assertIncludes(ResourcesPlugin.getWorkspace().getRoot().getProject("NUCLEO_F401RE_UTILITIES"), "/NUCLEO_F401RE_UTILITIES");
		// In the false case the folder goes inside the project under that same name.
		assertIncludes(ResourcesPlugin.getWorkspace().getRoot().getProject("nucleo_utilities_false"), "/nucleo_utilities_false/NUCLEO_F401RE_UTILITIES");
	}

	@Test
	void utilitiesOWithinProject() throws Exception {
		IProject app = mcuProject("utilities_o_app");
		new UtilitiesLibrary_o(app, PREFIX).init(MONITOR);
		assertFiles(app, "STM32F4DISCOVERY_UTILITIES/stm32f4_discovery.h", "STM32F4DISCOVERY_UTILITIES/stm32f4_discovery.c");
		assertIncludes(app, "/utilities_o_app/STM32F4DISCOVERY_UTILITIES");
	}

	@Test
	void driverFolderWithinProject() throws Exception {
		IProject app = mcuProject("driver_app");
		// Uses the StdPeriph firmware already held locally for the board; no download folder is
		// set here.
		File firmware = STM32LibUtils.getLocalFirmware(MCUIdeResources.getInstance().getBoard("STM32F4DISCOVERY"), "StdPeriph", MONITOR);
		DriverLibrary lib = new DriverLibrary(app, PREFIX);
		// The installer is given just the USB OTG driver folder of that firmware.
		lib.setFirmwareFile(new File(firmware, "Libraries/STM32_USB_OTG_Driver"));
		lib.init(MONITOR);
		// exists() reads the workspace tree, not the disk, so the tree is refreshed before the
		// files are checked.
		app.refreshLocal(IProject.DEPTH_INFINITE, MONITOR);
		assertFiles(app, "STM32_USB_OTG_Driver/inc/usb_core.h", "STM32_USB_OTG_Driver/src/usb_core.c");
		assertIncludes(app, "/driver_app/STM32_USB_OTG_Driver", "/driver_app/STM32_USB_OTG_Driver/inc");
	}
}
