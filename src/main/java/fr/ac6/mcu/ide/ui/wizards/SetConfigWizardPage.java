/*
 * Implements a CDT managed-build wizard page where the user picks a series and then a board, with
 * checkboxes choosing which kinds of boards are listed. Changing a checkbox or the series rebuilds
 * the board combo: series, then its MCUs, then their boards, then the checkbox filters, then a
 * sorted list. Choosing a board resolves its parent MCU into selectedMcu and publishes target,
 * board, MCU and family as page properties under PAGE_ID, fills the MCU info table and asks the
 * wizard to refresh its buttons. createControl must run before any update method, because those
 * read the widgets directly.
 */
package fr.ac6.mcu.ide.ui.wizards;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.core.Memory;
import fr.ac6.mcu.ide.ui.dialogs.NewBoardDialog;

import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPage;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardContainer2;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/**
 * Registered under PAGE_ID so the wizard and other pages can read its properties. Title,
 * description and name come from the constants below, and the matching setters ignore what they
 * are given.
 */
public class SetConfigWizardPage extends MBSCustomPage
{

	// Identifier of this custom page in the wizard
	public static final String PAGE_ID = "fr.ac6.mcu.ide.build.SetConfigWizardPage";
	public static final String PAGE_NAME = "SetConfigWizardPage";
	public static final String PAGE_TITLE = "MCU Configuration";
	public static final String PAGE_DESCRIPTION = "Select the board and configurations";
	/**
	 * Keys 48 to 53 name properties stored under PAGE_ID through MBSCustomPageManager.
	 */
	public static final String CROSS_PROJECT_NAME = "crossProjectName";
	public static final String CROSS_COMMAND_PREFIX = "crossCommandPrefix";
	public static final String CROSS_COMMAND_PATH = "crossCommandPath";
	public static final String TARGET_FAMILY = "targetFamily";
	public static final String TARGET_MCU = "targetMcu";
	public static final String TARGET_BOARD = "targetBoard";
	/**
	 * Tokens passed to updateCombo, which has branches only for the family and board tokens.
	 */
	public static final String COMBO_FAMILY_UPDATE = "family";
	public static final String COMBO_MCU_UPDATE = "mcu";
	public static final String COMBO_BOARD_UPDATE = "board";
	/**
	 * The leading space matters: stripUnsupportedSuffix cuts at this exact text, so board names must
	 * not contain it.
	 */
	public final static String UNSUPPORTED_SUFFIX = " [not tested]";

	// The GUI
	private Composite composite;

	private Button stBoardDiscoCheck;
	private Button stBoardEvalCheck;
	private Button stBoardNucleoCheck;
	private Button customBoardCheck;
	private Button notTestedBoardCheck;
	private Combo familyCombo;
	private Combo boardCombo;

	private Button btnNewBoard;
	private Button btnRemoveBoard;

	/**
	 * Last text seen in each combo, so the modify listeners rebuild only on a real change;
	 * prevBoard is kept without the not-tested suffix.
	 */
	private String prevFamily = ""; //$NON-NLS-1$
	private String prevBoard = ""; //$NON-NLS-1$

	/**
	 * Name of the selected board's parent MCU; it is set only by updateMcuFamilyFromBoardCombo and
	 * stays empty until a board is resolved. It feeds TARGET_MCU, TARGET_FAMILY and the info
	 * table.
	 */
	private String selectedMcu = ""; //$NON-NLS-1$

	private Table infoTable;

	/**
	 * Loaded from the resources singleton in the constructor; listBoards is read again after each
	 * add or remove of a custom board.
	 */
	ArrayList<Board> listBoards;
	ArrayList<Mcu> listMcus;
	ArrayList<Family> listFamilies;

	/**
	 * Returned to the wizard by isCustomPageComplete; the board listener sets it true whenever the
	 * board combo text is non-empty.
	 */
	private boolean isComplete = false;

	/* Keys for the shared defaults map */
	public static final String SHARED_DEFAULTS_PREFIX_KEY = "prefix"; // $NON-NLS-1$
	public static final String SHARED_DEFAULTS_PATH_KEY = "path"; // $NON-NLS-1$

	/**
	 * Seeds default path, prefix and empty board properties before any control exists, so later
	 * pages can read them even if this page is never touched; TARGET_FAMILY and TARGET_MCU get no
	 * default here.
	 */
	public SetConfigWizardPage()
	{

		// Needed to identify this custom page in the wizard
		this.pageID = PAGE_ID;

		// Set default properties
		MBSCustomPageManager.addPageProperty(PAGE_ID, CROSS_COMMAND_PATH, "${openstm32_compiler_path}");
		MBSCustomPageManager.addPageProperty(PAGE_ID, CROSS_COMMAND_PREFIX, "arm-none-eabi-");
		MBSCustomPageManager.addPageProperty(PAGE_ID, TARGET_BOARD, "");

		listBoards = MCUIdeResources.getInstance().getListSupportedBoards();
		listMcus = MCUIdeResources.getInstance().getListSupportedMcus();
		listFamilies = MCUIdeResources.getInstance().getListSupportedShowFamilies();
	}

	/**
	 * The project name is typed on another page, so it is copied into CROSS_PROJECT_NAME each time
	 * the wizard asks whether this page is complete.
	 */
	@Override
	protected boolean isCustomPageComplete()
	{
		updateProjectNameProperty();

		return isComplete;
	}

	@Override
	public String getName()
	{
		return SetConfigWizardPage.PAGE_NAME;
	}

	// Main function to create the GUI into the page
	@Override
	public void createControl(Composite parent)
	{
		// Main composite
		composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Both builders must run before initialize, which sets checkbox states and fills the
		// combos those builders create.
		createBoardTypeSelection(composite);
		createBoardChoiceSelection(composite);

		// Initialize all widgets to have a good initial state and update the
		// Page according to them
		initialize();
	}

	/**
	 * Five checkboxes in a two-column grid; every one, when toggled, reruns the family update so
	 * the board list is refiltered for the current series.
	 */
	private void createBoardTypeSelection(Composite composite)
	{
		// New Composite containing the board type checkboxes
		Composite compositeBoard = new Composite(composite, SWT.NONE);
		compositeBoard.setLayout(new GridLayout(2, true));
		compositeBoard.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));

		// Checkboxes filtering the boards shown to the user
		stBoardDiscoCheck = new Button(compositeBoard, SWT.CHECK); // for ST Discovery board
		stBoardDiscoCheck.setText("Show ST Discovery boards");
		stBoardDiscoCheck.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		stBoardDiscoCheck.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				updateCombo(COMBO_FAMILY_UPDATE);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});

		stBoardEvalCheck = new Button(compositeBoard, SWT.CHECK); // for ST EVAL board
		stBoardEvalCheck.setText("Show ST EVAL boards");
		stBoardEvalCheck.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		stBoardEvalCheck.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				updateCombo(COMBO_FAMILY_UPDATE);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});

		stBoardNucleoCheck = new Button(compositeBoard, SWT.CHECK); // for ST NUCLEO board
		stBoardNucleoCheck.setText("Show ST NUCLEO boards");
		stBoardNucleoCheck.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		stBoardNucleoCheck.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				updateCombo(COMBO_FAMILY_UPDATE);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});

		customBoardCheck = new Button(compositeBoard, SWT.CHECK); // for custom board
		customBoardCheck.setText("Show custom boards");
		customBoardCheck.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		customBoardCheck.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				updateCombo(COMBO_FAMILY_UPDATE);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});

		notTestedBoardCheck = new Button(compositeBoard, SWT.CHECK); // for not tested board
		notTestedBoardCheck.setText("Show not tested ST boards");
		// Spans both columns, so it sits alone on the last row.
		notTestedBoardCheck.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
		notTestedBoardCheck.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				updateCombo(COMBO_FAMILY_UPDATE);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});

		// Without additional content the checkbox is hidden and excluded from the layout;
		// initialize never selects it, so getFilteredListBoard then adds no not-tested boards.
		if (! MCUIdePlugin.hasAdditional())
		{ // Hide the Show not tested ST boards checkbox

			notTestedBoardCheck.setVisible(false);
			GridData gd = (GridData) notTestedBoardCheck.getLayoutData();
			gd.exclude = true;
		}

	}

	/**
	 * Three-column grid: label plus a combo spanning two cells per row, then the buttons, a
	 * separator and the info table spanning all three.
	 */
	private void createBoardChoiceSelection(Composite composite)
	{
		// New Composite containing family and board label and text zone
		Composite compositeSelect = new Composite(composite, SWT.NONE);
		compositeSelect.setLayout(new GridLayout(3, false));
		compositeSelect.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		// Label Combo for board and family selection by the user
		Label familyLbl = new Label(compositeSelect, SWT.None);
		familyLbl.setText("Series : ");

		familyCombo = new Combo(compositeSelect, SWT.BORDER | SWT.READ_ONLY);
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		familyCombo.setLayoutData(layoutData);
		familyCombo.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{				
				// An empty text, as after removeAll, or an unchanged series does not rebuild the
				// board list; the family property is still refreshed.
				if (!familyCombo.getText().isEmpty() && !familyCombo.getText().equals(prevFamily))
				{
					// It's a different family						
					updateCombo(COMBO_FAMILY_UPDATE);
				}
				updateFamilyProperty();
				prevFamily = familyCombo.getText();
			}
		});

		Label boardLbl = new Label(compositeSelect, SWT.None);
		boardLbl.setText("Board : ");

		boardCombo = new Combo(compositeSelect, SWT.BORDER | SWT.READ_ONLY);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		boardCombo.setLayoutData(layoutData);
		// Drives the rest of the page: it resolves the MCU, updates completeness, the remove
		// button, every property and the info table.
		boardCombo.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{				
				if (!boardCombo.getText().isEmpty())
				{					
					// prevBoard holds the stripped name, so "X [not tested]" and "X" count as the
					// same board and cause no lookup.
					if (! stripUnsupportedSuffix(boardCombo.getText()).equals(prevBoard))
					{
						updateCombo(COMBO_BOARD_UPDATE);
					}					
					setComplete(true);
				}
				else
				{
					setComplete(false);
				}
				// Order matters: updateCombo above sets selectedMcu, which the MCU and family
				// properties and the info table read.
				updateRemoveButton();
				updateBoardProperty();
				updateMcuProperty();
				updateFamilyProperty();
				updateMcuInfo();
				prevBoard = stripUnsupportedSuffix(boardCombo.getText());
				// Makes the wizard ask isCustomPageComplete again, so Next and Finish follow the
				// new state.
				getWizard().getContainer().updateButtons();
			}
		});

		Label space;

		// Add Board button
		space = new Label(compositeSelect, SWT.None); // Add empty space for new button
		btnNewBoard = new Button(compositeSelect, SWT.PUSH);
		btnNewBoard.setText("Create a new custom board");
		btnNewBoard.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The dialog is preset with the current series and, when a board is shown, that board's
		// MCU. A created board is added to the shared board list, the page is rebuilt, the first
		// series is chosen and the new board's name is put in the board combo.
		btnNewBoard.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				NewBoardDialog dialog = new NewBoardDialog(composite.getShell());
				dialog.setDefaultFamily(familyCombo.getText());
				if (! boardCombo.getText().isEmpty())
				{
					dialog.setDefaultMcu(getSelectedBoard().getParent().getName());
				}
				boolean hasNew = dialog.open();
				if (hasNew)
				{
					Board nBoard = dialog.getNewBoard();
					addCustomBoard(nBoard);
					updatePage();
					// Select the new board
					familyCombo.select(0);
					boardCombo.setText(nBoard.getName());
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});

		// Remove Board button
		btnRemoveBoard = new Button(compositeSelect, SWT.PUSH);
		btnRemoveBoard.setText("Remove this custom board");
		btnRemoveBoard.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Removes only after the user confirms, through the resources singleton, then rebuilds the
		// board list.
		btnRemoveBoard.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (! boardCombo.getText().isEmpty())
				{
					boolean b = MessageDialog.openConfirm(composite.getShell(), "Remove custom board", "Do you really want to remove " + boardCombo.getText());
					if (b)
					{
						removeCustomBoard(getSelectedBoard());
						updatePage();
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});

		// Add space
		space = new Label(compositeSelect, SWT.None);
		space.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		// Add separator
		Label separator = new Label(compositeSelect, SWT.HORIZONTAL | SWT.SEPARATOR);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		// Add space
		space = new Label(compositeSelect, SWT.None);
		space.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		// Add table to display description
		infoTable = new Table(compositeSelect, SWT.BORDER);
		infoTable.setLinesVisible(true);

		// Add 2 columns
		new TableColumn(infoTable, SWT.LEFT);
		new TableColumn(infoTable, SWT.LEFT);

		infoTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
	}

	/**
	 * Appends through the list returned by the resources singleton, then reads listBoards again
	 * from it.
	 */
	private void addCustomBoard(Board newBoard)
	{
		MCUIdeResources.getInstance().getListSupportedBoards().add(newBoard);
		listBoards = MCUIdeResources.getInstance().getListSupportedBoards();
	}

	private void removeCustomBoard(Board board)
	{
		MCUIdeResources.getInstance().removeBoardFromListSupportedBoards(board);
		listBoards = MCUIdeResources.getInstance().getListSupportedBoards();
	}

	private void setComplete(boolean complete)
	{
		isComplete = complete;
	}

	/**
	 * Selects the four shown filters, leaving not-tested off, fills the series sorted and selects
	 * the first. The board combo is filled from every supported board, not only those of that
	 * series.
	 */
	private void initialize()
	{
		// Select all checbox
		stBoardDiscoCheck.setSelection(true);
		stBoardEvalCheck.setSelection(true);
		stBoardNucleoCheck.setSelection(true);
		customBoardCheck.setSelection(true);

		// Desactive remove button
		btnRemoveBoard.setEnabled(false);

		familyCombo.removeAll();
		ArrayList<String> listFamiliesName = new ArrayList<String>();
		for (Family family : listFamilies)
		{
			listFamiliesName.add(family.getName());
		}

		setOrderedComboItems(familyCombo, listFamiliesName, null);

		familyCombo.select(0);

		boardCombo.removeAll();

		// Sort list of board name		
		ArrayList<String> listBoardsName = new ArrayList<String>();
		listBoardsName = getFilteredListBoard(getArrayBoardIntoITargetPart(listBoards));
		setOrderedComboItems(boardCombo, listBoardsName, null);
	}

	/**
	 * The remove button stays off until a custom board is chosen again.
	 */
	private void updatePage()
	{
		btnRemoveBoard.setEnabled(false);

		updateCombo(COMBO_FAMILY_UPDATE);
	}

	/**
	 * A board's parent is its MCU; this is the only writer of selectedMcu.
	 */
	private void updateMcuFamilyFromBoardCombo(Board board)
	{
		// Get MCU from Board
		selectedMcu = board.getParent().getName();
	}



	/**
	 * Takes each child name of the series, looks the MCU up by that name and collects the filtered
	 * boards of all those MCUs.
	 */
	private void updateBoardFromFamilyCombo(Family family)
	{

		ArrayList<String> listMcuName = new ArrayList<String>();
		for (ITargetPart target : family.getChildren())
		{
			listMcuName.add(target.getName());
		}

		// Fill in the Boards
		boardCombo.removeAll();
		ArrayList<Mcu> listMcus = new ArrayList<Mcu>();
		for (String mcuName : listMcuName)
		{
			listMcus.add(MCUIdeResources.getInstance().getMcu(mcuName));
		}

		updateBoardFromMcusCombo(listMcus);
	}

	/**
	 * Sorts listItems in place, so the caller's list is reordered. It then replaces the combo
	 * items and selects the first item equal to prevValue. If prevValue is null, empty or absent,
	 * nothing is selected. Example: items [b, a] with prevValue "b" become [a, b] and index 1 is
	 * selected.
	 */
	private void setOrderedComboItems(Combo combo, ArrayList<String> listItems, String prevValue)
	{
		// Natural String order is case-sensitive, so upper-case names sort before lower-case ones.
		Collections.sort(listItems); // sort list of items
		String listItemsArray[] = listItems.toArray(new String[0]);
		ArrayList<String> listNewItemsArray = new ArrayList<String>();

		combo.removeAll();
		for (String str : listItemsArray) // add elements into the list
		{
			listNewItemsArray.add(str);
		}

		combo.setItems(listNewItemsArray.toArray(new String[0]));

		// Reselect the previous value if it is still present
		if (prevValue != null)
		{
			if (!prevValue.isEmpty())
			{
				for (int idx = 0; idx < listItemsArray.length; idx++)
				{
					if (prevValue.equals(listItemsArray[idx]))
					{
						combo.select(idx);
						break;
					}
				}
			}
		}

	}

	/**
	 * Duplicates are kept: a board passing two filters appears twice.
	 */
	private void updateBoardFromMcusCombo(ArrayList<Mcu> listMcus)
	{
		String prevBoard = boardCombo.getText();
		ArrayList<String> listBoardName = new ArrayList<String>();
		for (Mcu mcu : listMcus)
		{
			listBoardName.addAll(getFilteredListBoard(mcu.getChildren()));
		}
		setOrderedComboItems(boardCombo, listBoardName, prevBoard);

	}

	/**
	 * Resolves the combo texts to model objects, stripping the not-tested suffix first because
	 * those labels carry it. Empty text skips the lookup, and a null result skips the branch, so
	 * nothing changes.
	 */
	private void updateCombo(String comboSelected)
	{
		String familyName = familyCombo.getText();
		Family family = null;
		String boardName = stripUnsupportedSuffix(boardCombo.getText());
		Board board = null;

		if ((familyName != null) && !(familyName.isEmpty())) // Test String null, empty and size null
		{
			family = MCUIdeResources.getInstance().getFamily(familyName);
		}

		if ((boardName != null) && !(boardName.isEmpty())) // Test String null, empty and size null
		{
			board = MCUIdeResources.getInstance().getBoard(boardName);
		}

		if (comboSelected.equals(COMBO_FAMILY_UPDATE))
		{ // Update board and mcu if non null
			if (family != null)
			{
				updateBoardFromFamilyCombo(family);
			}

		}
		else if (comboSelected.equals(COMBO_BOARD_UPDATE))
		{ // Update mcu family if non null
			if (board != null)
			{
				updateMcuFamilyFromBoardCombo(board);
			}
		}
	}

	/**
	 * Only custom boards can be removed; with no board, or an unknown name, the button is
	 * disabled.
	 */
	private void updateRemoveButton()
	{
		Board board = getSelectedBoard();
		if (board != null && board.isCustom())
		{
			btnRemoveBoard.setEnabled(true);
		}
		else
		{
			btnRemoveBoard.setEnabled(false);
		}
	}

	/**
	 * Null when the combo is empty; otherwise a lookup of the stripped name, which may itself
	 * return null.
	 */
	private Board getSelectedBoard()
	{
		Board board = null;
		if (!boardCombo.getText().isEmpty())
		{
			board = MCUIdeResources.getInstance().getBoard(stripUnsupportedSuffix(boardCombo.getText()));
		}
		return board;
	}

	// General wizard page methods
	@Override
	public Control getControl()
	{
		// Null until createControl has run.
		return composite;
	}

	@Override
	public String getDescription()
	{
		return SetConfigWizardPage.PAGE_DESCRIPTION;
	}

	@Override
	public String getErrorMessage()
	{
		return null;
	}

	@Override
	public Image getImage()
	{
		// Uses the wizard's default page image, so this page has none of its own.
		return this.wizard.getDefaultPageImage();
	}

	@Override
	public String getMessage()
	{
		return null;
	}

	@Override
	public String getTitle()
	{
		return SetConfigWizardPage.PAGE_TITLE;
	}

	@Override
	public void performHelp()
	{
	}

	@Override
	public void setDescription(String description)
	{
	}

	@Override
	public void setImageDescriptor(ImageDescriptor image)
	{
	}

	@Override
	public void setTitle(String title)
	{
	}

	/**
	 * Only the composite's visibility changes; no refresh happens here.
	 */
	@Override
	public void setVisible(boolean visible)
	{
		composite.setVisible(visible);
	}

	@Override
	public void dispose()
	{
	}

	/*
	 *  Wizard page specific methods
	 */
	// methods specific to this wizard page only

	private void updateFamilyProperty()
	{
		// update family property
		if (!selectedMcu.isEmpty())
		{
			// The family comes from the MCU's parent rather than from the series combo text, so it
			// matches the chosen board. It is skipped while no MCU is known.
			MBSCustomPageManager.addPageProperty(PAGE_ID, TARGET_FAMILY, MCUIdeResources.getInstance().getMcu(selectedMcu).getParent().getName());
		}
	}

	/**
	 * Written even when selectedMcu is empty, which publishes an empty MCU.
	 */
	private void updateMcuProperty()
	{
		// update mcu property
		MBSCustomPageManager.addPageProperty(PAGE_ID, TARGET_MCU, selectedMcu);
	}

	/**
	 * Publishes the stripped board name, then, when the next page is a
	 * SetProjectStructureWizardPage whose exists() is true, refreshes its board and firmware
	 * controls to match.
	 */
	private void updateBoardProperty()
	{
		// update board property
		MBSCustomPageManager.addPageProperty(PAGE_ID, TARGET_BOARD, stripUnsupportedSuffix(boardCombo.getText()));

		IWizardPage wizardPage = getNextPage();
		if (wizardPage != null)
		{
			if ((wizardPage instanceof SetProjectStructureWizardPage) && (((SetProjectStructureWizardPage) wizardPage).exists()))
			{
				((SetProjectStructureWizardPage) wizardPage).updateBoard();
				((SetProjectStructureWizardPage) wizardPage).updateFirmwareControl();
				((SetProjectStructureWizardPage) wizardPage).updateFirmwareSelectionControl();
			}
		}
	}

	/**
	 * Uses the first WizardNewProjectCreationPage among the wizard's pages; with none, the
	 * property is left as it was.
	 */
	private void updateProjectNameProperty()
	{

		IWizardPage[] pages = getWizard().getPages();

		// Loop among pages
		for (IWizardPage wizardPage : pages)
		{
			if (wizardPage instanceof WizardNewProjectCreationPage)
			{
				MBSCustomPageManager.addPageProperty(PAGE_ID, CROSS_PROJECT_NAME, ((WizardNewProjectCreationPage) wizardPage).getProjectName());
				break;
			}
		}

	}

	/**
	 * Clears the table, then adds rows Mcu, Core, Package and one Memory row per memory: an MCU
	 * with two memories gives five rows. When the lookup returns null, the table stays empty and
	 * nothing is resized.
	 */
	private void updateMcuInfo()
	{
		Mcu cMcu = MCUIdeResources.getInstance().getMcu(selectedMcu);
		infoTable.removeAll();

		if (cMcu != null)
		{
			// Add Mcu name in table
			TableItem tItemName = new TableItem(infoTable, SWT.NONE);
			tItemName.setText(0, "Mcu");
			tItemName.setText(1, cMcu.getName());

			// Add Mcu core in table
			TableItem tItemCore = new TableItem(infoTable, SWT.NONE);
			tItemCore.setText(0, "Core");
			tItemCore.setText(1, cMcu.getCore());

			// Add Mcu package in table
			TableItem tItemPackage = new TableItem(infoTable, SWT.NONE);
			tItemPackage.setText(0, "Package");
			tItemPackage.setText(1, cMcu.getPackage());

			// Add Mcu memories in table
			for (Memory mem : cMcu.getListMemories())
			{
				// Add each memory in table
				TableItem tItemMem = new TableItem(infoTable, SWT.NONE);
				tItemMem.setText(0, "Memory");
				// Value text reads "name - size : S (@A)" from the memory's name, size and
				// address.
				tItemMem.setText(1, mem.getName() + " - size : " + mem.getSize() + " (@" + mem.getAddress() + ")");
			}
			// Columns are packed after filling, so they fit the longest label and value.
			infoTable.getColumn(0).pack();
			infoTable.getColumn(1).pack();
			// The table was laid out empty: make room for its rows
			((IWizardContainer2) getWizard().getContainer()).updateSize();
			composite.layout(true, true);

		}
	}

	/**
	 * Board name without the not-tested suffix, as stored in TARGET_BOARD.
	 */
	public String getBoardName()
	{
		return stripUnsupportedSuffix(boardCombo.getText());
	}

	/**
	 * Every element is cast to Board, so callers pass boards only. The name test is
	 * case-insensitive: "XY_DISCO_1" lowercases to contain "disco" and is kept if tested and not
	 * custom.
	 */
	private ArrayList<String> filterListTestedSTDiscoBoard(ArrayList<ITargetPart> listBoards)
	{
		ArrayList<String> listTestedBoards = new ArrayList<String>();
		for (ITargetPart board : listBoards)
		{
			if (((Board) board).isTested() && !(((Board) board).isCustom()) && ((((Board) board).getName().toLowerCase()).contains("disco")))
			{
				listTestedBoards.add(((Board) board).getName());
			}
		}

		return listTestedBoards;
	}

	/**
	 * Same rule as the Discovery filter, matching "eval" instead.
	 */
	private ArrayList<String> filterListTestedSTEvalBoard(ArrayList<ITargetPart> listBoards)
	{
		ArrayList<String> listTestedBoards = new ArrayList<String>();
		for (ITargetPart board : listBoards)
		{
			if (((Board) board).isTested() && !(((Board) board).isCustom()) && ((((Board) board).getName().toLowerCase()).contains("eval")))
			{
				listTestedBoards.add(((Board) board).getName());
			}
		}

		return listTestedBoards;
	}

	/**
	 * Same rule as the Discovery filter, matching "nucleo" instead.
	 */
	private ArrayList<String> filterListTestedSTNucleoBoard(ArrayList<ITargetPart> listBoards)
	{
		ArrayList<String> listTestedBoards = new ArrayList<String>();
		for (ITargetPart board : listBoards)
		{
			if (((Board) board).isTested() && !(((Board) board).isCustom()) && ((((Board) board).getName().toLowerCase()).contains("nucleo")))
			{
				listTestedBoards.add(((Board) board).getName());
			}
		}

		return listTestedBoards;
	}

	/**
	 * Custom boards pass whatever their tested flag or name.
	 */
	private ArrayList<String> filterListCustomBoard(ArrayList<ITargetPart> listBoards)
	{
		ArrayList<String> listCustomBoards = new ArrayList<String>();
		for (ITargetPart board : listBoards)
		{
			if (((Board) board).isCustom())
			{
				listCustomBoards.add(((Board) board).getName());
			}
		}

		return listCustomBoards;
	}

	/**
	 * Only untested, non-custom boards pass, and their labels carry the not-tested suffix.
	 */
	private ArrayList<String> filterListNotTestedSTBoard(ArrayList<ITargetPart> listBoards)
	{
		ArrayList<String> listNotTestedBoards = new ArrayList<String>();
		for (ITargetPart board : listBoards)
		{
			if (!((Board) board).isTested() && !(((Board) board).isCustom()))
			{
				listNotTestedBoards.add(appendUnsupportedSuffix((Board) board));
			}
		}

		return listNotTestedBoards;
	}


	/**
	 * Union of the filters for the checked boxes, in a fixed order; a null list gives an empty
	 * result.
	 */
	private ArrayList<String> getFilteredListBoard(ArrayList<ITargetPart> listBoards)
	{
		ArrayList<String> listShowBoard = new ArrayList<String>();

		if (listBoards != null)
		{
			if (stBoardDiscoCheck.getSelection()) // for ST Discovery boards
			{
				listShowBoard.addAll(filterListTestedSTDiscoBoard(listBoards));
			}

			if (stBoardEvalCheck.getSelection()) // for ST Eval boards
			{
				listShowBoard.addAll(filterListTestedSTEvalBoard(listBoards));
			}

			if (stBoardNucleoCheck.getSelection()) // for ST Nucleo boards
			{
				listShowBoard.addAll(filterListTestedSTNucleoBoard(listBoards));
			}

			if (customBoardCheck.getSelection()) // for custom boards
			{
				listShowBoard.addAll(filterListCustomBoard(listBoards));
			}

			if (notTestedBoardCheck.getSelection()) // for non tested boards		
			{
				listShowBoard.addAll(filterListNotTestedSTBoard(listBoards));
			}

		}

		return listShowBoard;
	}

	/**
	 * Copies the boards into a list of the wider type the filters take.
	 */
	private ArrayList<ITargetPart> getArrayBoardIntoITargetPart(ArrayList<Board> listBoards)
	{
		ArrayList<ITargetPart> listTargets = new ArrayList<ITargetPart>();
		for (Board board : listBoards)
		{
			listTargets.add(board);
		}
		return listTargets;
	}

	/**
	 * Cuts at the first occurrence of the suffix: "B [not tested]" becomes "B"; text without it is
	 * returned unchanged.
	 */
	private String stripUnsupportedSuffix(String boardLabel)
	{
		String retString = boardLabel;
		if (boardLabel.contains(SetConfigWizardPage.UNSUPPORTED_SUFFIX))
		{
			retString = boardLabel.substring(0, boardLabel.indexOf(SetConfigWizardPage.UNSUPPORTED_SUFFIX));
		}

		return retString;
	}

	/**
	 * The suffix is added only to untested boards; tested ones keep their plain name.
	 */
	private String appendUnsupportedSuffix(Board board)
	{
		String retString;

		if (! board.isTested())
		{
			retString = board.getName() + SetConfigWizardPage.UNSUPPORTED_SUFFIX;
		}
		else
		{
			retString = board.getName();
		}

		return retString;
	}

}
