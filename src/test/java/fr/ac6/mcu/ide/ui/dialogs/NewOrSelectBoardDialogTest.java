/*
 * Drives the board dialog through the test workbench in two passes. The first pass fills the
 * new-board form and checks that OK is refused for an empty form, an existing name and an unknown
 * mcu, then checks that a custom board comes back. The second pass switches to picking an existing
 * board and checks that OK is refused until a listed board is selected. Each pass sets up its
 * shell action with onShell before calling open, so the action is in place when the dialog
 * appears.
 */
package fr.ac6.mcu.ide.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.TestWorkbench;
import fr.ac6.mcu.ide.core.Board;

class NewOrSelectBoardDialogTest {

	static final String TITLE = "No board found : Define new board or select an existing board";

	@BeforeAll
	static void ide() throws Exception {
		TestWorkbench.start();
	}

	/** The combos of the dialog in their order: series, mcu, board, debug device, debug interface. */
	static Combo combo(Shell shell, int index) {
		int[] i = { 0 };
		// The predicate counts each combo it is asked about and matches the one whose position
		// equals index, so the result follows the order in which find tests the combos; the
		// counter sits in a one-element array because a lambda can only capture effectively final
		// locals.
		return TestWorkbench.find(shell, Combo.class, c -> i[0]++ == index);
	}

	static Board open() throws Exception {
		return TestWorkbench.ui(() -> {
			NewOrSelectBoardDialog dialog = new NewOrSelectBoardDialog(MCUIdePlugin.getActiveWorkbenchShell(), null);
			// open returns true only when OK closed the dialog; otherwise this gives null, so a
			// cancelled dialog makes the later board checks fail.
			return dialog.open() ? dialog.getNewBoard() : null;
		});
	}

	@Test
	void definesANewBoardOrReturnsAnExistingOne() throws Exception {
		TestWorkbench.onShell(TITLE, shell -> {
			TestWorkbench.click(shell, "Ok");
			assertFalse(shell.isDisposed(), "OK with an empty form");
			Text name = TestWorkbench.find(shell, Text.class, t -> t.getEditable());
			name.setText("Nucleo F401RE!");
			// Input holding a space or '!' is rejected as a whole, so the field stays empty rather
			// than keeping its valid characters.
			assertEquals("", name.getText(), "a name of letters, digits, - and _ only");
			name.setText("nucleo_f401re");
			assertTrue(TestWorkbench.find(shell, Label.class, l -> l.getText().equals("This board already exists")).getVisible());
			combo(shell, 0).setText("STM32F4");
			assertEquals(2, combo(shell, 1).getItemCount(), "the series' mcus");
			combo(shell, 1).setText("STM32F401RETx");
			combo(shell, 3).setText("ST-LinkV2");
			combo(shell, 4).setText("JTAG");
			TestWorkbench.click(shell, "Ok");
			assertFalse(shell.isDisposed(), "OK with an existing name");
			name.setText("my_board");
			// A prefix of a real mcu name matches no mcu, and this already disables OK instead of
			// only being refused on click.
			combo(shell, 1).setText("STM32F401RE"); // an mcu name being typed
			assertFalse(TestWorkbench.find(shell, Button.class, b -> b.getText().equals("Ok")).isEnabled(), "OK with no such mcu");
			combo(shell, 1).setText("STM32F401RETx");
			TestWorkbench.click(shell, "Ok");
			assertTrue(shell.isDisposed());
		});
		Board board = open();
		assertEquals("my_board", board.getName());
		assertTrue(board.isCustom());
		// The stored mcu id is the lower-case form of the name picked in the combo: STM32F401RETx
		// gives stm32f401retx.
		assertEquals("stm32f401retx", board.getMcuId());
		assertEquals("ST-LinkV2/JTAG", board.getDbgDEV() + "/" + board.getDbgIF());

		TestWorkbench.onShell(TITLE, shell -> {
			TestWorkbench.click(shell, "Use existing board");
			combo(shell, 0).setText("STM32");
			combo(shell, 1).setText("STM32F407VGTx");
			// Picking series and mcu narrows the board combo to that mcu's boards, one here.
			assertEquals(1, combo(shell, 2).getItemCount(), "the mcu's boards");
			TestWorkbench.click(shell, "Ok");
			assertFalse(shell.isDisposed(), "OK with no board chosen");
			combo(shell, 2).setText("STM32F4DISCO"); // a board name being typed
			TestWorkbench.click(shell, "Ok");
			assertFalse(shell.isDisposed(), "OK with no such board");
			combo(shell, 2).select(0);
			TestWorkbench.click(shell, "Ok");
		});
		// assertSame requires the catalogue's own Board object to be returned, not an equal copy.
		assertSame(MCUIdeResources.getInstance().getBoard("STM32F4DISCOVERY"), open());
	}
}
