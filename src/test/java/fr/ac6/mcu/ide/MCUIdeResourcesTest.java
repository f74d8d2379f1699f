/*
 * Integration tests of the target catalogue, run in a started workbench. They cover lookups in the
 * shipped definitions, the merging of per-user custom and additional definition files with the
 * prompts shown on conflicts, and which OpenOCD script a project uses. Tests that write definition
 * files reset the catalogue in finally, so later tests see the shipped catalogue again.
 */
package fr.ac6.mcu.ide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.wizards.NewCProjectWizard;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.Mcu;

class MCUIdeResourcesTest {

	/**
	 * Starts the workbench once for all tests of the class.
	 */
	@BeforeAll
	static void ide() throws Exception {
		TestWorkbench.start();
	}

	@Test
	void shippedCatalogueLoadsAndIsLookedUp() throws Exception {
		// Fetched through TestWorkbench.ui, unlike reload() below.
		MCUIdeResources res = TestWorkbench.ui(MCUIdeResources::getInstance);
		// Lookup by the board's name form: "nucleo f401re" finds the board, while the id-like
		// "nucleo_f401re" finds nothing.
		Board board = res.getBoard("nucleo f401re");
		Mcu mcu = (Mcu) board.getParent();
		assertEquals("STM32F401RETx", mcu.getName());
		assertEquals(mcu, res.getMcu("stm32f401retx"));
		assertEquals(List.of(board), mcu.getChildren());
		assertEquals("STM32F4", mcu.getParent().getName());
		// The chain runs board, MCU, series STM32F4, top family stm32, which has no parent.
		assertEquals(res.getFamilyFromId("stm32"), mcu.getParent().getParent());
		assertNull(res.getFamilyFromId("stm32").getParent());
		assertNull(res.getBoard("nucleo_f401re"));
		// a series holds the MCUs of its sub-series; a series name of 8 characters or more is not shown
		assertEquals(List.of("STM32L476RGTx", "STM32L4R5ZITx"), names(res.getFamily("stm32l4").getChildren()));
		assertEquals(List.of("STM32", "STM32F4", "STM32L4"), names(res.getListSupportedShowFamilies()));
		// The MCU's SVD name leads to a loaded CMSIS device file; an unknown SVD name yields null.
		assertEquals("STM32F401x.svd", res.loadCMSISDevice(mcu.getSvd().getName()).getFileName());
		assertNull(res.loadCMSISDevice("STM32F9.svd"));
	}

	@Test
	void customAndAdditionalDefinitionsJoinAndCustomBoardsGoWithTheirFiles() throws Exception {
		File roaming = new File(MCUIdePlugin.getRoamingLocation());
		// custom.xml adds a new board and repeats nucleo-f401re with another debug device;
		// my_board.cfg is the script expected to go with the custom board.
		File custom = write(new File(roaming, "board_def/custom.xml"),
				"<board id='my-board' name='My-Board' mcu='stm32f401retx'/>"
				+ "<board id='nucleo-f401re' name='NUCLEO-F401RE' mcu='stm32f401retx' dbgdev='ST-LinkV3'/>");
		File script = write(new File(roaming, "board_def/openocd/board/my_board.cfg"), null);
		// extra.xml adds series and an MCU, reuses an existing MCU id, names an unknown MCU in
		// board ghost, and redefines stm32f4discovery.
		File additional = write(new File(MCUIdePlugin.getAdditionalFile(), "extra.xml"),
				"<family id='stm32g0' name='STM32G0' parent='stm32'/><family id='stm32l4plus' name='STM32L4+' parent='stm32l4'/>"
				+ "<mcu id='stm32g071rbtx' name='STM32G071RBTx' family='stm32g0'/>"
				+ "<mcu id='stm32f401retx' name='STM32F401RETx' family='stm32f4' core='changed'/>"
				+ "<board id='nucleo-g071rb' name='NUCLEO-G071RB' mcu='stm32g071rbtx' tested='true'/>"
				+ "<board id='ghost' name='Ghost' mcu='stm32x9'/>"
				+ "<board id='stm32f4discovery' name='STM32F4DISCOVERY' mcu='stm32f407vgtx' dbgdev='ST-LinkV3'/>");
		try {
			boolean[] unknownMcuShown = {false};
			// Each conflict dialog is answered by its title when it appears: series and board
			// duplicates with OK, the MCU duplicate with Cancel, and an unknown MCU with OK while
			// recording that it was shown.
			TestWorkbench.onShell("This serie already exists", shell -> TestWorkbench.click(shell, "OK"));
			TestWorkbench.onShell("This mcu already exists", shell -> TestWorkbench.click(shell, "Cancel"));
			TestWorkbench.onShell("Not existing MCU", shell -> {
				unknownMcuShown[0] = true;
				TestWorkbench.click(shell, "OK");
			});
			TestWorkbench.onShell("This board already exists", shell -> TestWorkbench.click(shell, "OK"));
			// loaded off the UI thread, as the startup download does
			MCUIdeResources res = reload();
			assertTrue(unknownMcuShown[0]);
			assertEquals("STM32L4+", res.getFamilyFromId("stm32l4plus").getName());
			Board myBoard = res.getBoardFromId("my-board");
			assertTrue(myBoard.isCustom());
			// The repeated custom nucleo-f401re adds no second board and keeps the shipped
			// ST-LinkV2-1 device.
			assertEquals(1, res.getListSupportedBoards().stream().filter(b -> b.getId().equals("nucleo-f401re")).count());
			assertEquals("ST-LinkV2-1", res.getBoardFromId("nucleo-f401re").getDbgDEV());
			assertEquals("STM32G0", res.getMcu("STM32G071RBTx").getParent().getName());
			// tested='true' from an additional file still gives an untested board.
			assertFalse(res.getBoardFromId("nucleo-g071rb").isTested());
			assertNull(res.getBoardFromId("ghost"));
			// Cancel on the MCU prompt leaves the shipped core in place.
			assertEquals("ARM Cortex-M4", res.getMcuFromId("stm32f401retx").getCore());
			// The additional file's debug device replaces the shipped one for this board.
			assertEquals("ST-LinkV3", res.getBoardFromId("stm32f4discovery").getDbgDEV());
			// an MCU overwrite that the user accepts is made
			write(additional, "<mcu id='stm32f401retx' name='STM32F401RETx' family='stm32f4' core='changed'/>");
			TestWorkbench.onShell("This mcu already exists", shell -> TestWorkbench.click(shell, "OK"));
			assertEquals("changed", reload().getMcuFromId("stm32f401retx").getCore());

			// Removing a custom board also deletes its definition file and its script.
			res.removeBoardFromListSupportedBoards(myBoard);
			assertNull(res.getBoardFromId("my-board"));
			assertFalse(custom.exists());
			assertFalse(script.exists());
		} finally {
			custom.delete();
			script.delete();
			additional.delete();
			additional.getParentFile().delete();
			TestWorkbench.resetCatalogue();
		}
	}

	@Test
	void projectOpenOCDScriptComesBeforeTheGlobalOne() throws Exception {
		// A managed C project whose board option names NUCLEO-F401RE.
		IProject project = NewCProjectWizard.createProject("openocd_script", null, ManagedBuildManager.EXE_PROJECT_TYPE_ID, null);
		ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration().getToolChain()
				.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board").setValue("NUCLEO-F401RE");
		File global = write(new File(MCUIdePlugin.getRoamingLocation(), "st_board/nucleo_f401re.cfg"), null);
		try {
			// With no script in the project, the global one in st_board is chosen; once the
			// project folder holds Nucleo-F401RE.cfg, that one wins.
			assertEquals(global, MCUIdeResources.getInstance().getOpenOCDScriptFile(project));
			File local = write(new File(project.getLocation().toFile(), "Nucleo-F401RE.cfg"), null);
			assertEquals(local, MCUIdeResources.getInstance().getOpenOCDScriptFile(project));
		} finally {
			global.delete();
			project.delete(true, null);
		}
	}

	/** Writes a definition file (targets holding content), or an empty file when content is null. */
	private static File write(File file, String content) throws Exception {
		file.getParentFile().mkdirs();
		// Content is wrapped in a single targets element; null gives an empty file, as used for
		// scripts.
		Files.writeString(file.toPath(), content == null ? "" : "<targets>" + content + "</targets>");
		return file;
	}

	private static MCUIdeResources reload() throws Exception {
		// Drops the loaded catalogue so getInstance() parses every definition file again, here on
		// the calling thread.
		TestWorkbench.resetCatalogue();
		return MCUIdeResources.getInstance();
	}

	private static List<String> names(List<? extends ITargetPart> parts) {
		List<String> names = new ArrayList<String>();
		parts.forEach(p -> names.add(p.getName()));
		return names;
	}
}
