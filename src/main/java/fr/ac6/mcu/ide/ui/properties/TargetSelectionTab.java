/*
 * Shows a CDT build property tab where the user picks a target as series, MCU and board from three
 * linked read-only combos, and keeps the toolchain's mcu and board options in step with them. The
 * combos start filled from the full supported lists. Each combo's modify listener calls
 * updateCombo only when its text really changes, and updateCombo narrows or sets the other combos
 * by following the parent links between families, MCUs and boards. Choosing a board writes both
 * options to the current configuration, updateData pushes the stored option values back into the
 * combos, and performApply copies them between configurations.
 */
package fr.ac6.mcu.ide.ui.properties;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.Mcu;

import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.ui.properties.AbstractCBuildPropertyTab;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class TargetSelectionTab extends AbstractCBuildPropertyTab {

	/**
	 * Tags passed to updateCombo naming which combo changed, so it knows which way to cascade.
	 */
	public static final String COMBO_FAMILY_UPDATE = "family";
	public static final String COMBO_MCU_UPDATE = "mcu";
	public static final String COMBO_BOARD_UPDATE = "board";

	private IConfiguration config;
	private IToolChain toolchain;
	private Combo comboFamily;
	private Combo comboMcu;
	private Combo comboBoard;

	/**
	 * Last seen text of each combo; the listeners compare against it, so setting the same value
	 * again or clearing a combo starts no cascade.
	 */
	private String prevFamily = "";
	private String prevMcu = "";
	private String prevBoard = "";

	/**
	 * Full supported lists taken once when the tab is built, used only to fill the combos before
	 * any selection narrows them.
	 */
	private ArrayList<Board> listBoards = MCUIdeResources.getInstance().getListSupportedBoards();
	private ArrayList<Mcu> listMcus = MCUIdeResources.getInstance().getListSupportedMcus();
	private ArrayList<Family> listFamilies = MCUIdeResources.getInstance().getListSupportedShowFamilies();

	@Override
	public void createControls(Composite parent) {
		super.createControls(parent);
		usercomp.setLayout(new GridLayout(1, false));

		createTab();
	}

	private void createTab() {
		Group targetGroup = setupGroup(usercomp, "Target", 2, GridData.FILL_HORIZONTAL);

		setupLabel(targetGroup, "Series:", 1, 1);
		comboFamily = new Combo(targetGroup, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		comboFamily.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		comboFamily.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Empty text comes from removeAll while a list is rebuilt, so it is ignored;
				// prevFamily is still updated so the next real choice counts as a change.
				if (!comboFamily.getText().isEmpty() && !comboFamily.getText().equals(prevFamily)) {
					updateCombo(COMBO_FAMILY_UPDATE);
				}
				prevFamily = comboFamily.getText();
			}
		});

		setupLabel(targetGroup, "Mcu:", 1, 1);
		comboMcu = new Combo(targetGroup, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		comboMcu.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		comboMcu.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (!comboMcu.getText().isEmpty() && !comboMcu.getText().equals(prevMcu)) {
					updateCombo(COMBO_MCU_UPDATE);
				}
				prevMcu = comboMcu.getText();
			}
		});

		setupLabel(targetGroup, "Board:", 1, 1);
		comboBoard = new Combo(targetGroup, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		comboBoard.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		comboBoard.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (!comboBoard.getText().isEmpty() && !comboBoard.getText().equals(prevBoard)) {
					updateCombo(COMBO_BOARD_UPDATE);
					// The options are saved after updateCombo has run, so the MCU text written is
					// the one set from the board's parent.
					updateTargetOptions();
				}
				prevBoard = comboBoard.getText();
			}
		});

		Composite msgComposite = new Composite(usercomp, SWT.NONE);
		msgComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		msgComposite.setLayout(new GridLayout(2, false));

		Label lIcon = new Label(msgComposite, SWT.NONE);
		// Images built from descriptors hold system resources until disposed; the dispose listener
		// below frees both.
		final Image warningImage = MCUIdePlugin.getImageDescriptor("icons/warning_icon.png").createImage();
		lIcon.setImage(warningImage);

		Text tWarning = new Text(msgComposite, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.TRANSPARENT);
		tWarning.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tWarning.setText(
				"Changing target on existing executable or static library C/C++ project is highly NOT recommanded, dependencies and options might not be valid anymore. You have to manually reconfigure the project.");

		lIcon = new Label(msgComposite, SWT.NONE);
		final Image infoImage = MCUIdePlugin.getImageDescriptor("icons/info_icon.png").createImage();
		lIcon.setImage(infoImage);
		// The images made here go with the tab
		msgComposite.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				warningImage.dispose();
				infoImage.dispose();
			}
		});

		Text tInfo = new Text(msgComposite, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.TRANSPARENT);
		tInfo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tInfo.setText("If you need to work on another board. It is better to create a new project.");

		initialize();
	}

	private void initialize() {
		comboFamily.removeAll();
		for (Family family : listFamilies) {
			comboFamily.add(family.getName());
		}
		// Selects the first series if there is one; MCU and board start with no selection until
		// updateData or the user sets them.
		comboFamily.select(0);

		comboMcu.removeAll();
		for (Mcu mcu : listMcus) {
			comboMcu.add(mcu.getName());
		}

		comboBoard.removeAll();
		for (Board board : listBoards) {
			comboBoard.add(board.getName());
		}
	}

	@Override
	public boolean canBeVisible() {
		// Shown only on project-level pages whose project has the MCU nature; a folder or file
		// page, or a failure reading the nature, hides the tab.
		if (page.isForProject()) {
			IProjectNature nature;
			try {
				nature = page.getProject().getNature("fr.ac6.mcu.ide.core.MCUProjectNature");
				if (nature != null)
					return true;
				else
					return false;
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	protected void performApply(ICResourceDescription src, ICResourceDescription dst) {
		if (page.isForProject()) {
			// Copies the mcu and board option strings from the source configuration's toolchain
			// into the destination's, so applying carries the chosen target across configurations.
			IConfiguration srcCfg = getCfg(src.getConfiguration());
			IConfiguration dstCfg = getCfg(dst.getConfiguration());

			IOption mcuOpt = srcCfg.getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu");
			IOption boardOpt = srcCfg.getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board");

			try {
				dstCfg.getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu")
						.setValue(mcuOpt.getStringValue());
				dstCfg.getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board")
						.setValue(boardOpt.getStringValue());
			} catch (BuildException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the MCU and board combo texts into the active configuration's toolchain options,
	 * skipping an option the toolchain lacks and any value that already matches, so unchanged
	 * settings are not rewritten.
	 */
	private void updateTargetOptions() {
		IOption mcuOpt = getCfg().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu");
		IOption boardOpt = getCfg().getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board");

		try {
			if (mcuOpt != null) {
				if (!mcuOpt.getStringValue().equals(comboMcu.getText()))
					mcuOpt.setValue(comboMcu.getText());
			}

			if (boardOpt != null) {
				if (!boardOpt.getStringValue().equals(comboBoard.getText()))
					boardOpt.setValue(comboBoard.getText());
			}
		} catch (BuildException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void performDefaults() {
	}

	@Override
	protected void updateButtons() {
	}

	@Override
	protected void updateData(ICResourceDescription cfgd) {
		// A null description shows nothing new; the cached config and toolchain keep their
		// previous values.
		if (cfgd == null)
			return;

		config = getCfg(cfgd.getConfiguration());
		toolchain = config.getToolChain();

		update();
	}

	/**
	 * Loads the stored option values into the combos, MCU first so any cascade it starts rebuilds
	 * the board list before the board value is set; a read-only combo only takes text that is one
	 * of its items.
	 */
	private void update() {
		IOption mcuOpt = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.mcu");
		IOption boardOpt = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board");

		try {
			if (mcuOpt != null) {
				comboMcu.setText(mcuOpt.getStringValue());
			}

			if (boardOpt != null) {
				comboBoard.setText(boardOpt.getStringValue());
			}
		} catch (BuildException e) {
			e.printStackTrace();
		}
	}

	private void updateFamilyFromMcuCombo(Mcu mcu) {
		// Changes the series combo only when it differs from the MCU's parent family.
		if (!mcu.getParent().getName().equals(comboFamily.getText())) {
			comboFamily.setText(mcu.getParent().getName());
		}
	}

	private void updateMcuFamilyFromBoardCombo(Board board) {
		if (!board.getParent().getName().equals(comboMcu.getText())) {
			// Pre-setting prevMcu when it is empty makes the MCU listener see no change, so on a
			// first board choice the MCU is filled in without rebuilding the series and board
			// lists.
			if (prevMcu.isEmpty())
				prevMcu = board.getParent().getName();
			comboMcu.setText(board.getParent().getName());
		}
	}

	private void updateMcuBoardFromFamilyCombo(Family family) {
		ArrayList<String> listMcuName = new ArrayList<String>();
		// Local variable shadowing the field; it keeps the MCU shown before the lists are cleared
		// so it can be reselected if this family still contains it.
		String prevMcu = comboMcu.getText();
		comboMcu.removeAll();
		comboBoard.removeAll();

		for (ITargetPart target : family.getChildren()) {
			listMcuName.add(target.getName());
		}
		setComboItems(comboMcu, listMcuName, prevMcu);

		// With no MCU kept, the board list is the union over every MCU in the family; for example
		// MCUs A with boards x, y and B with z give x, y, z. Otherwise only the kept MCU's boards
		// are listed.
		if (comboMcu.getText().isEmpty()) {
			ArrayList<Mcu> listMcus = new ArrayList<>();
			for (String mcuName : listMcuName)
				listMcus.add(MCUIdeResources.getInstance().getMcu(mcuName));
			updateBoardFromMcusCombo(listMcus);
		} else {
			updateBoardFromMcuCombo(MCUIdeResources.getInstance().getMcu(comboMcu.getText()));
		}
	}

	/**
	 * Sorts the names in place, replaces the combo's items and reselects prevValue if it is among
	 * them; otherwise nothing is selected. For example items [b, a] with prevValue b become [a, b]
	 * and index 1 is selected.
	 */
	private void setComboItems(Combo combo, ArrayList<String> listItems, String prevValue) {
		int idx = 0;

		Collections.sort(listItems);
		String[] listItemsArray = listItems.toArray(new String[0]);
		combo.removeAll();
		combo.setItems(listItemsArray);

		if (prevValue != null && !prevValue.isEmpty()) {
			for (idx = 0; idx < listItemsArray.length; idx++) {
				if (prevValue.equals(listItemsArray[idx])) {
					combo.select(idx);
					break;
				}
			}
		}
	}

	private void updateBoardFromMcuCombo(Mcu mcu) {
		// Read before setComboItems clears the combo, so the current board stays selected when the
		// new MCU also has it.
		String prevBoard = comboBoard.getText();
		ArrayList<String> listBoardName = new ArrayList<String>();
		for (ITargetPart target : mcu.getChildren()) {
			listBoardName.add(target.getName());
		}

		setComboItems(comboBoard, listBoardName, prevBoard);
	}

	private void updateBoardFromMcusCombo(ArrayList<Mcu> listMcus) {
		String prevBoard = comboBoard.getText();
		ArrayList<String> listBoardName = new ArrayList<String>();

		for (Mcu mcu : listMcus) {
			for (ITargetPart target : mcu.getChildren()) {
				// Names are not deduplicated, so a board listed under several MCUs appears once
				// per MCU.
				listBoardName.add(target.getName());
			}
		}

		setComboItems(comboBoard, listBoardName, prevBoard);
	}

	/**
	 * Looks up a model object for each non-empty combo text, then cascades from the combo that
	 * changed: a series refills the MCU and board lists, an MCU sets its series and refills the
	 * boards, a board sets its MCU. When the changed combo's text finds no object, nothing
	 * happens.
	 */
	private void updateCombo(String comboSelected) {
		String familyName = comboFamily.getText();
		Family family = null;
		String mcuName = comboMcu.getText();
		Mcu mcu = null;
		String boardName = comboBoard.getText();
		Board board = null;

		if (familyName != null && !familyName.isEmpty()) {
			family = MCUIdeResources.getInstance().getFamily(familyName);
		}
		if (mcuName != null && !mcuName.isEmpty()) {
			mcu = MCUIdeResources.getInstance().getMcu(mcuName);
		}

		if (boardName != null && !boardName.isEmpty()) {
			board = MCUIdeResources.getInstance().getBoard(boardName);
		}

		if (comboSelected.equals(COMBO_FAMILY_UPDATE)) {
			if (family != null)
				updateMcuBoardFromFamilyCombo(family);
		} else if (comboSelected.equals(COMBO_MCU_UPDATE)) {
			if (mcu != null) {
				updateFamilyFromMcuCombo(mcu);
				updateBoardFromMcuCombo(mcu);
			}
		} else if (comboSelected.equals(COMBO_BOARD_UPDATE)) {
			if (board != null) {
				updateMcuFamilyFromBoardCombo(board);
			}
		}
	}

}
