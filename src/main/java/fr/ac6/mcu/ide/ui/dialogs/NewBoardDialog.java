/*
 * Collects a custom board's name, MCU and debug setup, then writes the board's files and hands the
 * Board back. open() builds the widgets, fills the combos through initialize(), and runs its own
 * event loop until the shell is disposed. The combos are chained by modify listeners: a new series
 * refills the MCU list and a new debug device refills its interfaces, and each change ends in
 * updateValid(). OK calls createNewBoard(), and a non-null nBoard afterwards is what makes open()
 * return true.
 */
package fr.ac6.mcu.ide.ui.dialogs;

import fr.ac6.mcu.ide.IMCUIdeConstants;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.engine.OpenOCDScriptGenerator;
import fr.ac6.mcu.ide.parser.TargetsParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog that defines a custom board: name, series and MCU, debug device and interface. On OK the
 * board is kept in the per-user folder (its definition in board_def/&lt;id&gt;.xml, its OpenOCD board
 * script in board_def/openocd/board/&lt;id&gt;.cfg), so that the catalogue finds it again at the next
 * start; adding it to the catalogue's list is left to the caller.
 */
public class NewBoardDialog extends Dialog {

	public static final String TITLE = "Create a new custom board";

	private Text textName;
	private Label lMsg;
	private Combo comboFamily;
	private Combo comboMcu;
	private Combo comboDbgDEV;
	private Combo comboDbgIF;
	private Button btnOk;

	/**
	 * Set before open(); initialize() reads them to preselect the combos.
	 */
	private String defaultFamily;
	private String defaultMcu;
	/**
	 * Null until OK succeeds; reset to null when saving fails, so open() and getNewBoard() then
	 * report no board.
	 */
	private Board nBoard;

	public NewBoardDialog(Shell parent) {
		super(parent);
	}

	/** The series selected when the dialog opens (a series name). */
	public void setDefaultFamily(String familyName) {
		defaultFamily = familyName;
	}

	/** The MCU selected when the dialog opens (an MCU name of the default series). */
	public void setDefaultMcu(String mcuName) {
		defaultMcu = mcuName;
	}

	/**
	 * @return the board defined, or null if none
	 */
	public Board getNewBoard() {
		return nBoard;
	}

	/**
	 * Open the dialog
	 * @return true if a board has been defined
	 */
	public boolean open() {
		Display display = getParent().getDisplay();
		final Shell shell = new Shell(getParent(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setText(TITLE);
		// A width floor of 400 pixels; a height of 0 leaves the height to pack().
		shell.setMinimumSize(400, 0);
		shell.setLayout(new GridLayout(2, false));

		new Label(shell, SWT.NONE).setText("Board name :");
		textName = new Text(shell, SWT.BORDER);
		textName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The name becomes the board id and its file names: letters, digits, '-' and '_' only
		textName.addListener(SWT.Verify, new Listener() {

			@Override
			public void handleEvent(Event e) {
				// e.text is only the inserted text, so a typed or pasted string containing any
				// other character is rejected whole, while a deletion (empty text) passes.
				e.doit = e.text.matches("[0-9A-Za-z_-]*");
			}
		});
		textName.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				updateValid();
			}
		});

		// Stays hidden until updateValid() finds the typed name in the catalogue.
		lMsg = new Label(shell, SWT.NONE);
		lMsg.setText("This board already exists");
		lMsg.setForeground(display.getSystemColor(SWT.COLOR_DARK_RED));
		lMsg.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		lMsg.setVisible(false);

		new Label(shell, SWT.NONE).setText("Series :");
		comboFamily = new Combo(shell, SWT.BORDER | SWT.READ_ONLY);
		comboFamily.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		comboFamily.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				updateMcus();
			}
		});

		new Label(shell, SWT.NONE).setText("Mcu :");
		comboMcu = new Combo(shell, SWT.BORDER | SWT.READ_ONLY);
		comboMcu.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		comboMcu.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				updateValid();
			}
		});

		new Label(shell, SWT.NONE).setText("Debug device :");
		comboDbgDEV = new Combo(shell, SWT.BORDER | SWT.READ_ONLY);
		comboDbgDEV.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		comboDbgDEV.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				updateDbgIFs();
			}
		});

		new Label(shell, SWT.NONE).setText("Debug interface :");
		comboDbgIF = new Combo(shell, SWT.BORDER | SWT.READ_ONLY);
		comboDbgIF.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		comboDbgIF.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				updateValid();
			}
		});

		Label separator = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// Empty until saving fails; it then shows the exception's message.
		final Label lError = new Label(shell, SWT.WRAP);
		lError.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		lError.setForeground(display.getSystemColor(SWT.COLOR_DARK_RED));

		btnOk = new Button(shell, SWT.PUSH);
		btnOk.setText("OK");
		btnOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnOk.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The shell is disposed only if both files are written; on an exception it stays
				// open, so the user can change the input and press OK again.
				try {
					createNewBoard();
					shell.dispose();
				} catch (Exception ex) {
					nBoard = null;
					lError.setText("The board could not be saved: " + ex.getMessage());
					// Re-lays out the shell so the label, now holding text, gets room.
					shell.layout();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		Button btnCancel = new Button(shell, SWT.PUSH);
		btnCancel.setText("Cancel");
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnCancel.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Filled only after every widget, btnOk included, exists, so the updateValid() calls the
		// combos trigger can enable OK.
		initialize();
		// Enter in the dialog presses OK when it is enabled.
		shell.setDefaultButton(btnOk);
		shell.pack();
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		// True only when createNewBoard() ran without throwing; Cancel and the title bar leave
		// nBoard null.
		return nBoard != null;
	}

	private void initialize() {
		ArrayList<String> listFamilies = new ArrayList<String>();
		// Series names are sorted, so the combo is alphabetical whatever the catalogue's order.
		for (Family family : MCUIdeResources.getInstance().getListSupportedShowFamilies()) {
			listFamilies.add(family.getName());
		}
		Collections.sort(listFamilies);
		comboFamily.setItems(listFamilies.toArray(new String[0]));
		// An unknown or unset default gives -1 from indexOf, which Math.max turns into 0, the
		// first series; e.g. with STM32, STM32F4, STM32L4 a default of "STM32F4" selects index 1.
		comboFamily.select(Math.max(0, listFamilies.indexOf(defaultFamily)));
		// Called explicitly so the MCU list matches the selected series whether or not select()
		// raised a modify event.
		updateMcus();
		if (defaultMcu != null) {
			// indexOf returns -1 for an MCU outside the chosen series, and SWT ignores an
			// out-of-range index, so no MCU is then selected and OK stays disabled.
			comboMcu.select(comboMcu.indexOf(defaultMcu));
		}
		// Devices appear in the map's key order; the first is selected and its interfaces listed.
		comboDbgDEV.setItems(OpenOCDScriptGenerator.getMapSupportedDebugDev().keySet().toArray(new String[0]));
		comboDbgDEV.select(0);
		updateDbgIFs();
	}

	/** The MCUs of the selected series. */
	private void updateMcus() {
		ArrayList<String> listMcus = new ArrayList<String>();
		// A series name not in the catalogue yields null and so an empty MCU list.
		Family family = MCUIdeResources.getInstance().getFamily(comboFamily.getText());
		if (family != null) {
			for (ITargetPart mcu : family.getChildren()) {
				listMcus.add(mcu.getName());
			}
		}
		Collections.sort(listMcus);
		// Replaces the whole list; updateValid() then judges whether an MCU is still chosen.
		comboMcu.setItems(listMcus.toArray(new String[0]));
		updateValid();
	}

	/** The interfaces of the selected debug device, the first one selected. */
	private void updateDbgIFs() {
		// get returns null when the text is not a device key, e.g. when the map is empty, and an
		// empty interface list is then shown.
		ArrayList<String> listDbgIF = OpenOCDScriptGenerator.getMapSupportedDebugDev().get(comboDbgDEV.getText());
		comboDbgIF.setItems(listDbgIF == null ? new String[0] : listDbgIF.toArray(new String[0]));
		// Selects the first interface; on an empty list the out-of-range index is ignored and OK
		// stays disabled.
		comboDbgIF.select(0);
		updateValid();
	}

	/** OK only with a new name and every field chosen. */
	private void updateValid() {
		// Returns while the OK button is not yet built, since there is nothing to enable then.
		if (btnOk == null) {
			return;
		}
		boolean exists = boardExists(textName.getText());
		lMsg.setVisible(exists);
		// All five conditions must hold; e.g. a new name with an MCU chosen but a device with no
		// interfaces leaves OK disabled.
		btnOk.setEnabled(!textName.getText().isEmpty() && !exists && !comboMcu.getText().isEmpty() && !comboDbgDEV.getText().isEmpty()
				&& !comboDbgIF.getText().isEmpty());
	}

	/** A board of the catalogue has this name, compared as the catalogue compares script names. */
	private boolean boardExists(String boardName) {
		for (Board board : MCUIdeResources.getInstance().getListSupportedBoards()) {
			// Both names pass through formattedStr, so names that formattedStr maps to the same
			// string count as the same board.
			if (MCUIdeResources.formattedStr(board.getName()).equals(MCUIdeResources.formattedStr(boardName)))
				return true;
		}
		return false;
	}

	private void createNewBoard() throws Exception {
		// The lower-cased name is both the id and the file stem: "My-Board" gives id my-board,
		// board_def/my-board.xml, and board/my-board.cfg under the OpenOCD scripts folder.
		nBoard = new Board(textName.getText().toLowerCase());
		nBoard.setName(textName.getText());
		nBoard.setCustom(true);
		// getMcu looks up by the shown name; OK is enabled only once an MCU of the selected
		// series' list is chosen.
		nBoard.setMcuId(MCUIdeResources.getInstance().getMcu(comboMcu.getText()).getId());
		nBoard.setDbgDEV(comboDbgDEV.getText());
		nBoard.setDbgIF(comboDbgIF.getText());
		// Both files go under board_def in the per-user folder; the definition is written first
		// and recorded on the board, then the OpenOCD script is generated.
		File boardDefDir = new File(MCUIdePlugin.getRoamingLocation(), MCUIdeResources.BOARD_DEF_DIR);
		File defFile = new File(boardDefDir, nBoard.getId() + ".xml");
		TargetsParser.writeBoard(nBoard, defFile);
		nBoard.setDefFile(defFile);
		OpenOCDScriptGenerator.generateBoardScript(nBoard,
				new File(boardDefDir, IMCUIdeConstants.OPENOCD_SCRIPTS_DIR + File.separatorChar + "board" + File.separatorChar + nBoard.getId() + ".cfg"));
	}
}
