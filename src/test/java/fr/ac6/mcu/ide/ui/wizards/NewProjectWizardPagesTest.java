/*
 * Walks the new C project wizard through its two board pages with the test workbench. The
 * configuration page lists series and boards, filters them with check boxes and shows the chosen
 * board's details. It publishes its choices as page properties, read back through
 * MBSCustomPageManager, and creates and removes custom boards together with their definition and
 * debug script files. The firmware page enables libraries by what the board's series offers,
 * downloads firmware only after the licence dialog is accepted and publishes checked drivers,
 * utilities and layout options, which Finish turns into project folders. Each dialog raised by a
 * click is answered by an onShell action set up just before that click.
 */
package fr.ac6.mcu.ide.ui.wizards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static fr.ac6.mcu.ide.TestWorkbench.page;
import static fr.ac6.mcu.ide.TestWorkbench.wizard;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.TestWorkbench;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.parser.TargetsParser;
import fr.ac6.mcu.ide.ui.dialogs.NewBoardDialog;

/** The "MCU Configuration" and "Project Firmware configuration" pages in File > New > C Project. */
class NewProjectWizardPagesTest {

	@BeforeAll
	static void ide() throws Exception {
		TestWorkbench.start();
	}

	static void next() {
		TestWorkbench.click(wizard.getShell(), "Next >");
	}

	static boolean canGoNext() {
		// The button text may carry an '&' mnemonic marker, which is stripped before comparing.
		return TestWorkbench.find(wizard.getShell(), Button.class, b -> b.getText().replace("&", "").equals("Next >")).isEnabled();
	}

	/** The n-th combo of the page (series, board). */
	static Combo combo(int n) {
		int[] i = { 0 };
		// Same position counting as the dialog tests, limited to the current wizard page.
		return TestWorkbench.find(page(), Combo.class, c -> i[0]++ == n);
	}

	static Table table(int n) {
		int[] i = { 0 };
		// On the firmware page, table 0 lists drivers and table 1 lists utilities; on the
		// configuration page, table 0 holds the board details.
		return TestWorkbench.find(page(), Table.class, c -> i[0]++ == n);
	}

	static Button button(String label) {
		return TestWorkbench.find(page(), Button.class, b -> b.getText().equals(label));
	}

	static List<String> column(Table table, int col) {
		// One text per row, taken from column col, in row order.
		return Arrays.stream(table.getItems()).map(i -> i.getText(col)).toList();
	}

	static Object property(String page, String key) {
		// Reads a value that a wizard page published under its page id, so the tests check a
		// page's state without going through its widgets.
		return MBSCustomPageManager.getPageProperty(page, key);
	}

	static void closeWizard() throws Exception {
		// There is nothing to close once the shell is gone, for example after Finish; either
		// branch yields a boolean, so ui always has a result.
		TestWorkbench.ui(() -> wizard.getShell() == null || wizard.close());
	}

	@Test
	void mcuConfigurationListsFiltersShowsAndMakesAndRemovesCustomBoards() throws Exception {
		TestWorkbench.openWizard("mcuConfiguration", "Executable");
		try {
			TestWorkbench.ui(() -> {
				assertEquals(SetConfigWizardPage.PAGE_TITLE, wizard.getCurrentPage().getTitle());
				assertEquals(List.of("STM32", "STM32F4", "STM32L4"), List.of(combo(0).getItems()));
				assertEquals(List.of("NUCLEO-F401RE", "NUCLEO-L4R5ZI", "STM32F4DISCOVERY", "STM32L476G-EVAL"), List.of(combo(1).getItems()));
				// Next stays disabled until a board is chosen.
				assertFalse(canGoNext(), "no board chosen");
				combo(1).setText("NUCLEO-F401RE");
				// The details table has one row per property, with two Memory rows for this board.
				assertEquals(List.of("Mcu", "Core", "Package", "Memory", "Memory"), column(table(0), 0));
				assertEquals("STM32F401RETx", table(0).getItem(0).getText(1));
				assertTrue(canGoNext());
				assertEquals("STM32F4", property(SetConfigWizardPage.PAGE_ID, SetConfigWizardPage.TARGET_FAMILY), "the board's series, the first one kept");
				// The button is disabled for a board from the catalogue and enabled once a custom
				// board is selected.
				assertFalse(button("Remove this custom board").isEnabled());
				return null;
			});
			// The new-board dialog is raised by the click below and starts on the current board's
			// mcu; the action only names the board and confirms.
			TestWorkbench.onShell(NewBoardDialog.TITLE, shell -> {
				assertEquals("STM32F401RETx", TestWorkbench.find(shell, Combo.class, c -> c.getText().startsWith("STM32F4")).getText());
				TestWorkbench.find(shell, Text.class, t -> true).setText("My_Board");
				TestWorkbench.click(shell, "OK");
			});
			Board board = TestWorkbench.ui(() -> {
				TestWorkbench.click(page(), "Create a new custom board");
				assertEquals("My_Board", combo(1).getText());
				assertTrue(button("Remove this custom board").isEnabled());
				return MCUIdeResources.getInstance().getBoard("My_Board");
			});
			// The definition file is named after the board id, which is the lower-case name:
			// My_Board gives board_def/my_board.xml in the roaming location.
			File def = new File(MCUIdePlugin.getRoamingLocation(), "board_def/my_board.xml");
			assertEquals(def, board.getDefFile());
			// The file is parsed anew, so the check covers what was written to disk rather than
			// the object held in memory.
			TargetsParser parser = new TargetsParser(def.getPath());
			parser.parse();
			Board kept = parser.getListBoards().get(0);
			// Id, name, mcu id, debug device and debug interface joined by spaces; the debug
			// settings come from the dialog's defaults because only the name was typed.
			assertEquals("my_board My_Board stm32f401retx ST-LinkV2 SWD",
					String.join(" ", kept.getId(), kept.getName(), kept.getMcuId(), kept.getDbgDEV(), kept.getDbgIF()));
			File script = MCUIdeResources.getInstance().getOpenOCDGlobalScriptFile(board);
			assertEquals(new File(MCUIdePlugin.getRoamingLocation(), "board_def/openocd/board/my_board.cfg"), script);
			// The debug script sources the target configuration of the board's series,
			// stm32f4x.cfg for this F4 mcu.
			assertTrue(Files.readString(script.toPath()).contains("source [find target/stm32f4x.cfg]"));

			// Confirms the removal dialog raised by the click below.
			TestWorkbench.onShell("Remove custom board", shell -> TestWorkbench.click(shell, "OK"));
			TestWorkbench.ui(() -> {
				TestWorkbench.click(page(), "Remove this custom board");
				assertFalse(List.of(combo(1).getItems()).contains("My_Board"));
				assertFalse(canGoNext());
				return null;
			});
			// Removal drops the board from the catalogue and deletes both its files.
			assertNull(MCUIdeResources.getInstance().getBoard("My_Board"));
			assertFalse(def.exists());
			assertFalse(script.exists());
		} finally {
			closeWizard();
		}
	}

	@Test
	void firmwareConfigurationDownloadsTheFirmwareOnceTheLicenceIsAcceptedAndItsChoicesReachFinish() throws Exception {
		// The test's own download directory; the finally block restores the default one.
		File downloads = TestWorkbench.downloadDir("wizard-downloads");
		TestWorkbench.openWizard("firmwareConfiguration", "Executable");
		try {
			TestWorkbench.ui(() -> {
				combo(1).setText("STM32L476G-EVAL");
				next();
				assertEquals(SetProjectStructureWizardPage.PAGE_TITLE, wizard.getCurrentPage().getTitle());
				assertFalse(button("Standard Peripheral Library (StdPeriph)").isEnabled(), "no StdPeriph firmware for the L4");
				assertTrue(button("Hardware Abstraction Layer (Cube HAL)").isEnabled());
				// Going back and picking another board rebuilds the library choices on the next
				// page.
				TestWorkbench.click(wizard.getShell(), "< Back");
				combo(1).setText("NUCLEO-F401RE");
				next();
				assertTrue(button("Standard Peripheral Library (StdPeriph)").isEnabled());
				assertTrue(button("Hardware Abstraction Layer (Cube HAL)").isEnabled());
				TestWorkbench.click(page(), "Standard Peripheral Library (StdPeriph)");
				assertEquals("Target firmware has not been found, please download it", message());
				return null;
			});
			// The first download click is declined: the message stays the same and the download
			// directory is not even created.
			TestWorkbench.onShell("Firmware license agreement", shell -> TestWorkbench.click(shell, "Decline"));
			TestWorkbench.ui(() -> {
				TestWorkbench.click(page(), "Download target firmware");
				assertEquals("Target firmware has not been found, please download it", message());
				return null;
			});
			assertFalse(downloads.exists(), "nothing downloaded without the licence");
			TestWorkbench.onShell("Firmware license agreement", shell -> TestWorkbench.click(shell, "Accept"));
			TestWorkbench.ui(() -> {
				// The checks right after this click already see the found firmware, the disabled
				// button and the filled tables.
				TestWorkbench.click(page(), "Download target firmware");
				assertEquals("Firmware \"STM32F4xx_DSP_StdPeriph_Lib_V1.8.0\" has been found.", message());
				assertFalse(button("Download target firmware").isEnabled());
				assertEquals(List.of("STM32_USB_OTG_Driver"), column(table(0), 0));
				assertEquals(List.of("FreeRTOS"), column(table(1), 0));
				TestWorkbench.click(page(), "STM32_USB_OTG_Driver");
				TestWorkbench.click(page(), "FreeRTOS");
				TestWorkbench.click(page(), "Extract all firmware in separate folder");
				TestWorkbench.click(page(), SetProjectStructureWizardPage.LABEL_RADIO_DRIVER_AS_SOURCES);
				return null;
			});
			String id = SetProjectStructureWizardPage.PAGE_ID;
			// Choices are published as strings: flags as "true" or "false", and lists as each name
			// followed by a colon, for example "FreeRTOS:".
			assertEquals("stdperiph", property(id, SetProjectStructureWizardPage.LIBRARY_TYPE));
			assertEquals("true", property(id, SetProjectStructureWizardPage.FIRMWARE_EXTRACT));
			assertEquals("in_project", property(id, SetProjectStructureWizardPage.DRIVER_LOC));
			assertEquals("STM32_USB_OTG_Driver:", property(id, SetProjectStructureWizardPage.LIST_DRIVERS));
			assertEquals("FreeRTOS:", property(id, SetProjectStructureWizardPage.LIST_UTILITIES));
			assertEquals("false", property(id, SetProjectStructureWizardPage.EMPTY_PROJECT));
			TestWorkbench.ui(() -> {
				// Finish creates the project named when the wizard was opened, with the checked
				// driver under Libraries and the utility under Utilities/Third_Party.
				TestWorkbench.click(wizard.getShell(), "Finish");
				return null;
			});
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("firmwareConfiguration");
			assertTrue(project.getFolder("Libraries/STM32_USB_OTG_Driver").exists());
			assertTrue(project.getFolder("Utilities/Third_Party/FreeRTOS").exists());
			project.delete(true, null);
		} finally {
			closeWizard();
			TestWorkbench.defaultDownloadDir();
		}
	}

	@Test
	void checkedDriversAndUtilitiesAreThoseOfTheLibraryShown() throws Exception {
		// A fresh download directory, so that both libraries must be downloaded in this test.
		TestWorkbench.downloadDir("library-switch");
		TestWorkbench.openWizard("libraries", "Executable");
		try {
			TestWorkbench.ui(() -> {
				combo(1).setText("NUCLEO-F401RE");
				next();
				return null;
			});
			// Both libraries downloaded, the StdPeriph one shown last
			for (String library : List.of("Hardware Abstraction Layer (Cube HAL)", "Standard Peripheral Library (StdPeriph)")) {
				TestWorkbench.onShell("Firmware license agreement", shell -> TestWorkbench.click(shell, "Accept"));
				TestWorkbench.ui(() -> {
					TestWorkbench.click(page(), library);
					TestWorkbench.click(page(), "Download target firmware");
					return null;
				});
			}
			// The driver and utility are checked while StdPeriph is shown; selecting HAL
			// afterwards replaces the tables with HAL rows.
			TestWorkbench.ui(() -> {
				TestWorkbench.click(page(), "STM32_USB_OTG_Driver");
				TestWorkbench.click(page(), "FreeRTOS");
				TestWorkbench.click(page(), "Hardware Abstraction Layer (Cube HAL)");
				assertEquals(List.of("STM32_USB_Device_Library"), column(table(0), 0));
				return null;
			});
			String id = SetProjectStructureWizardPage.PAGE_ID;
			// Switching library clears the published lists, so checks made on one library's rows
			// never reach another's.
			assertEquals("", property(id, SetProjectStructureWizardPage.LIST_DRIVERS), "the HAL rows show unchecked");
			assertEquals("", property(id, SetProjectStructureWizardPage.LIST_UTILITIES));
		} finally {
			closeWizard();
			TestWorkbench.defaultDownloadDir();
		}
	}

	static String message() {
		// Matching "irmware" catches labels starting with either "Firmware" or "firmware"; the
		// text is trimmed before it is compared.
		return TestWorkbench.find(page(), Label.class, l -> l.getText().contains("irmware")).getText().trim();
	}

	@Test
	void boardFiltersUntestedBoardsAndPublishedTarget() throws Exception {
		// A board file placed in the additional-file location; resetCatalogue reloads the
		// catalogue so the board is listed, and the finally block removes the file and reloads
		// again.
		File additional = new File(MCUIdePlugin.getAdditionalFile(), "extra.xml");
		additional.getParentFile().mkdirs();
		Files.writeString(additional.toPath(), "<targets><board id='nucleo-f407' name='NUCLEO-F407' mcu='stm32f407vgtx'/></targets>");
		TestWorkbench.resetCatalogue();
		TestWorkbench.openWizard("rules", "Executable");
		try {
			TestWorkbench.ui(() -> {
				// Each click toggles a filter box; this one and the next hide two kinds of boards.
				TestWorkbench.click(page(), "Show ST NUCLEO boards");
				assertEquals(List.of("STM32F4DISCOVERY", "STM32L476G-EVAL"), List.of(combo(1).getItems()));
				TestWorkbench.click(page(), "Show ST Discovery boards");
				combo(0).setText("STM32L4");
				assertEquals(List.of("STM32L476G-EVAL"), List.of(combo(1).getItems()));
				combo(0).setText("STM32F4");
				// With those kinds hidden, the F4 series has no board left until untested boards
				// are shown.
				assertEquals(List.of(), List.of(combo(1).getItems()));
				TestWorkbench.click(page(), "Show not tested ST boards");
				// An untested board is listed with a suffix, but TARGET_BOARD holds its plain
				// name.
				assertEquals(List.of("NUCLEO-F407 [not tested]"), List.of(combo(1).getItems()));
				combo(1).select(0);
				return null;
			});
			String id = SetConfigWizardPage.PAGE_ID;
			assertEquals("NUCLEO-F407", property(id, SetConfigWizardPage.TARGET_BOARD));
			// The mcu is published in display case although the file gives it in lower case:
			// stm32f407vgtx becomes STM32F407VGTx.
			assertEquals("STM32F407VGTx", property(id, SetConfigWizardPage.TARGET_MCU));
			// The project name published here is the name the wizard was opened with.
			assertEquals("rules", property(id, SetConfigWizardPage.CROSS_PROJECT_NAME));
			assertEquals("arm-none-eabi-", property(id, SetConfigWizardPage.CROSS_COMMAND_PREFIX));
		} finally {
			closeWizard();
			additional.delete();
			additional.getParentFile().delete();
			TestWorkbench.resetCatalogue();
		}
	}
}
