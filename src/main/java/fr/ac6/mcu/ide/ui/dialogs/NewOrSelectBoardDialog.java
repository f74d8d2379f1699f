package fr.ac6.mcu.ide.ui.dialogs;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.engine.OpenOCDScriptGenerator;

import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog shown when no board is found for the project<br><br>
 *  
 *  It allow the user to :
 *  <ul>
 *  <li> Select an existing board
 *  <li> Define new board
 *  <ul>
 *  by setting :
 *  <ul>
 *  <li> The name of the new board
 *  
 *  <li> The parent chip :
 *  <ul>
 *  <li> Serie
 *  <li> Mcu
 *  </ul>
 *  
 *  <li> Debug interface :
 *  <ul>
 *  <li> Debug device
 *  <li> Debug interface
 *  </ul>
 *  
 *  </ul> 
 *  </ul> 
 *
 */
public class NewOrSelectBoardDialog extends Dialog {

	/**
	 * These codes are passed to updateChoice and only decide which fields are enabled.
	 */
	private static final int DEFINE_NEW_BOARD = 0;
	private static final int USE_EXISTING_BOARD = 1;
	
	private static final String PAGE_TITLE = "No board found : Define new board or select an existing board";
	private static final String DEFINE_BOARD_LABEL = "Define new board";
	private static final String USE_BOARD_LABEL = "Use existing board";
	private static final String CHIP_GROUP_LABEL = "Select board chip";
	private static final String SELECT_BOARD_LABEL = "Select board :";
	private static final String SELECT_SERIE_LABEL = "Select series :";
	private static final String SELECT_MCU_LABEL = "Select mcu :";
	
	private Button radioNew;
	private Button radioExisting;
	private Label lIcon;
	private Label lMsg;
	private Text textName;
	private Combo comboParentFamily;
	private Combo comboMcu;
	private Combo comboBoard;
	private Combo comboDbgDEV;
	private Combo comboDbgIF;
	private Button btnOk;
	private Button btnCancel;
	
	private boolean isOk = false;
	
	private ArrayList<Family> listAllFamilies;
	private Board nBoard;
	private Board templateBoard;
	/**
	 * Debug device names, in the key order of the supported debug device map.
	 */
	String[] listDbgDEV;
	
	/**
	 * Custom board creation dialog constructor
	 * @param parent
	 * @param templateBoard
	 */
	public NewOrSelectBoardDialog(Shell parent, Board templateBoard) {
		super(parent);
		this.templateBoard = templateBoard;

		// Init values
		listAllFamilies = MCUIdeResources.getInstance().getListSupportedShowFamilies();
		listDbgDEV = OpenOCDScriptGenerator.getMapSupportedDebugDev().keySet().toArray(new String[0]);
	}
	
	/**
	 * @return Page title
	 */
	private String getTitle() {
		return PAGE_TITLE;
	}
	
	/**
	 * Open the dialog
	 * @return true if a board has been defined or selected
	 */
	public boolean open() {
		// Get the dialog parent
		Shell parent = this.getParent();
		Display display = parent.getDisplay();
		
		// Application modal: the other windows of the application are blocked until this shell is
		// disposed.
		final Shell shell = new Shell(parent, SWT.APPLICATION_MODAL|SWT.DIALOG_TRIM|SWT.RESIZE);
		shell.setMinimumSize(440, 400);
		shell.setText(getTitle());
		final Image shellImage = MCUIdePlugin.getImageDescriptor("icons/openstm32_icon_16.png").createImage(); //$NON-NLS-1$
		shell.setImage(shellImage);
        
		// Create interface
		GridLayout mainlayout = new GridLayout();
		mainlayout.marginHeight = 10;
		mainlayout.marginWidth = 10;
		shell.setLayout(mainlayout);
		
		// Define the message zone
		final Composite infoComposite = new Composite(shell, SWT.NONE);
		final GridLayout infoLayout = new GridLayout();
		infoLayout.numColumns = 2;
		infoComposite.setLayout(infoLayout);
		infoComposite.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, true));
		
		lIcon = new Label(infoComposite, SWT.NONE);
		final Image infoImage = MCUIdePlugin.getImageDescriptor("icons/info_icon.png").createImage();
		lIcon.setImage(infoImage);
		
		final Text tInfo = new Text(infoComposite, SWT.MULTI|SWT.WRAP|SWT.READ_ONLY|SWT.TRANSPARENT);
		tInfo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tInfo.setText("No board has been found for this project.\nBefore launch debug, a board has to be defined.\nPlease create a new board or use an existing one.");
	
		// Configuration choice
		final Composite choiceComposite = new Composite(shell, SWT.NONE);
		final GridLayout choiceLayout = new GridLayout();
		choiceLayout.numColumns = 2;
		choiceLayout.makeColumnsEqualWidth = true;
		choiceComposite.setLayout(choiceLayout);
		choiceComposite.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, true));
		radioNew = new Button(choiceComposite, SWT.RADIO);
		radioNew.setText(DEFINE_BOARD_LABEL);
		radioNew.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(radioNew.getSelection()) {
					updateChoice(DEFINE_NEW_BOARD);
				}

			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});		
		radioExisting = new Button(choiceComposite, SWT.RADIO);
		radioExisting.setText(USE_BOARD_LABEL);
		radioExisting.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(radioExisting.getSelection()) {
					updateChoice(USE_EXISTING_BOARD);
				}

			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		// Horizontal Line
		new Label(shell, SWT.SEPARATOR|SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Board information Composite
		final Composite composite = new Composite(shell, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
		
		final Composite msgComposite = new Composite(composite, SWT.NONE);
		final GridLayout msgLayout = new GridLayout();
		msgLayout.numColumns = 2;
		msgComposite.setLayout(msgLayout);
		msgComposite.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, false, 3, 1));
		
		// From here on, lIcon refers to the warning icon that updateMsg shows and hides; the info
		// icon above always stays visible.
		lIcon = new Label(msgComposite, SWT.NONE);
		final Image errorImage = MCUIdePlugin.getImageDescriptor("icons/error_icon.png").createImage();
		lIcon.setImage(errorImage);
		// The images made here go with the dialog
		shell.addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				shellImage.dispose();
				infoImage.dispose();
				errorImage.dispose();
			}
		});
		
		lMsg = new Label(msgComposite, SWT.NONE);
		lMsg.setText("This board already exists");
		lMsg.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
		
		Label lName = new Label(composite, SWT.NONE);
		lName.setText("Enter new board name :");
		lName.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		textName = new Text(composite, SWT.BORDER);
		textName.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		// Each insertion must be only ASCII letters, digits, '-' or '_'. One bad character rejects
		// the whole insertion, so a paste of "a b" inserts nothing. Deletions carry empty text and
		// always pass.
		textName.addListener(SWT.Verify, new Listener() {
			
			@Override
			public void handleEvent(Event e) {
				String string = e.text;
				char[] chars = new char[string.length()];
				string.getChars(0, chars.length, chars, 0);
				for (int i = 0; i < chars.length; i++) {
					if (!('0' <= chars[i] && chars[i] <= '9') && !('a' <= chars[i] && chars[i] <= 'z') && !('A' <= chars[i] && chars[i] <= 'Z') && chars[i] != '-' && chars[i] != '_') {
				          e.doit = false;
				          return;
					}
				}
			}
		});
		textName.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				// The warning is shown while the typed name matches an existing board. An empty
				// name hides it.
				if (!textName.getText().isEmpty()) {
					updateMsg(boardExists(textName.getText()));
				} else {
					updateMsg(false);
				}
				updateValid();
			}
		});
		
		// Board parent chip
		final Group groupParent = new Group(composite, SWT.NONE);
		groupParent.setText(CHIP_GROUP_LABEL);
		groupParent.setLayout(layout);
		groupParent.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));
		
		Label lParentFamily = new Label(groupParent, SWT.NONE);
		lParentFamily.setText(SELECT_SERIE_LABEL);
		lParentFamily.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		comboParentFamily = new Combo(groupParent, SWT.BORDER|SWT.READ_ONLY);
		comboParentFamily.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		comboParentFamily.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				// The mcus offered are those of the selected series
				Family family = MCUIdeResources.getInstance().getFamily(comboParentFamily.getText());
				if (family != null) {
					ArrayList<String> listMcuName = new ArrayList<String>();
					for (ITargetPart target : family.getChildren()) {
						listMcuName.add(target.getName());
					}
					// comboMcu.getText() is evaluated before setComboItems clears the combo, so
					// the typed mcu is kept when the new series also lists it.
					setComboItems(comboMcu, listMcuName, comboMcu.getText());
				}
				updateValid();
			}
		});
		
		Label lMcu = new Label(groupParent, SWT.NONE);
		lMcu.setText(SELECT_MCU_LABEL);
		lMcu.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		comboMcu = new Combo(groupParent, SWT.NONE);
		comboMcu.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		comboMcu.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				// An empty mcu text leaves the board list as it was.
				if (!comboMcu.getText().isEmpty()) {
					Mcu mcu = MCUIdeResources.getInstance().getMcu(comboMcu.getText());
					// A name being typed may match no mcu yet
					if (mcu != null)
						updateBoardFromMcu(mcu);
				}
				updateValid();
			}
		});
		
		Label lBoard = new Label(groupParent, SWT.NONE);
		lBoard.setText(SELECT_BOARD_LABEL);
		lBoard.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		comboBoard = new Combo(groupParent, SWT.NONE);
		comboBoard.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		comboBoard.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				updateValid();
			}
		});
		
		// Board debug DEV
		Label lDbgDEV = new Label(composite, SWT.NONE);
		lDbgDEV.setText("Debug device :");
		lDbgDEV.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		comboDbgDEV = new Combo(composite, SWT.NONE);
		comboDbgDEV.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		comboDbgDEV.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				updateValid();
			}
		});
		comboDbgDEV.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				
				// Stop here if nothing selected on comboDbgDEV
				if (comboDbgDEV == null || comboDbgDEV.getText().isEmpty()) {
					return;
				}
				
				// Update comboDbgIF depending of the DbgDEV selection
				ArrayList<String> arrayDbgIF = OpenOCDScriptGenerator.getMapSupportedDebugDev().get(comboDbgDEV.getText());
				
				// Stop here if no debug interface list is found
				if (arrayDbgIF == null) {
					return;
				}
				
				String[] listDbgIF = arrayDbgIF.toArray(new String[0]);
				// Read before setItems, so the previous interface can be selected again if the new
				// device also lists it.
				String prevDbgIF = comboDbgIF.getText();
				comboDbgIF.setItems(listDbgIF);
				
				if(prevDbgIF == null || prevDbgIF.isEmpty()) {
					return;
				}

				for (String dbgIF : listDbgIF) {
					if(dbgIF.equals(prevDbgIF)) {
						comboDbgIF.setText(dbgIF);
					}
				}
			}
		});
		
		// Board debug IF
		Label lDbgIF = new Label(composite, SWT.NONE);
		lDbgIF.setText("Debug interface :");
		lDbgIF.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		comboDbgIF = new Combo(composite, SWT.NONE);
		comboDbgIF.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		comboDbgIF.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				updateValid();
			}
		});
		
		// Horizontal Line
		new Label(shell, SWT.SEPARATOR|SWT.HORIZONTAL).setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
						
		// OK / Cancel button composite
		final Composite btnComposite = new Composite(shell, SWT.NONE);
		final GridLayout btnLayout = new GridLayout();
		btnLayout.numColumns = 2;
		btnLayout.makeColumnsEqualWidth = true;
		btnComposite.setLayout(btnLayout);
		btnComposite.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true, false));
		btnOk = new Button(btnComposite, SWT.PUSH);
		btnOk.setText("Ok");
		btnOk.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		btnOk.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Ok does nothing while the form is invalid, so the builders below can rely on a
				// resolvable mcu or board.
				if(isFormValid()) {
					if(radioNew.getSelection()) {
						createNewBoard();
					} else if(radioExisting.getSelection()) {
						selectExistingBoard();
					}
					// isOk was set by the builder above before the shell is disposed, which ends
					// the loop in open.
					shell.dispose();
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		btnCancel = new Button(btnComposite, SWT.PUSH);
		btnCancel.setText("Cancel");
		btnCancel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		btnCancel.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Closing the window from its trim also leaves isOk false.
				isOk = false;
				shell.dispose();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		// The combos are filled and defaulted before pack, so the shell is sized to their content.
		initialize();
		shell.pack();
		
		// Open the page
		shell.open();
		// Wait for user action
		while ( !shell.isDisposed() ) {
			if ( !display.readAndDispatch() ) display.sleep();
		}

		return isOk;
	}
	
	/**
	 * Get the board defined or selected by the user
	 * @return the board, or null if none
	 */
	public Board getNewBoard() {
		// Null until Ok succeeds.
		return nBoard;
	}
	
	/**
	 * Update nBoard depending of the selected board in the combobox
	 */
	private void selectExistingBoard() {
		// This is non-null here, because isFormValid checked the same lookup just before.
		nBoard = MCUIdeResources.getInstance().getBoard(comboBoard.getText());
		isOk = true;
	}
	
	private void createNewBoard() {
		// The id is the lowercased name, and the display name keeps its case: "My_Board" gives the
		// id "my_board".
		nBoard = new Board(textName.getText().toLowerCase());
		nBoard.setCustom(true);
		nBoard.setName(textName.getText());
		// getMcu cannot return null here, because isFormValid required it.
		nBoard.setMcuId(MCUIdeResources.getInstance().getMcu(comboMcu.getText()).getId());
		String dbgDEV = comboDbgDEV.getText();
		String dbgIF = comboDbgIF.getText();
		nBoard.setDbgDEV(dbgDEV);
		nBoard.setDbgIF(dbgIF);
		isOk = true;
	}
	
	/**
	 * Check if the form is valid
	 * @return true if the form is valid
	 */
	private boolean isFormValid() {
		if(radioNew.getSelection()) {
			// A new board needs a name, a series, a known mcu, a debug device and an interface,
			// and its name must not match an existing board.
			if(textName.getText().isEmpty() || comboParentFamily.getText().isEmpty() || MCUIdeResources.getInstance().getMcu(comboMcu.getText()) == null || comboDbgDEV.getText().isEmpty() || comboDbgIF.getText().isEmpty() || boardExists(textName.getText()))
				return false;
			else 
				return true;
		} else if(radioExisting.getSelection()) {
			// The board text must name a known board. Typed text counts only if getBoard resolves
			// it.
			return (MCUIdeResources.getInstance().getBoard(comboBoard.getText()) != null);
		}
		// Reached only when neither radio is selected.
		return false;
	}

	
	/**
	 * Search the list of all boards and test if a board with same name already exists in the list
	 * @param boardname the name to search for
	 * @return true if the board exists
	 */
	private boolean boardExists(String boardname) {
		for(Board board : MCUIdeResources.getInstance().getListSupportedBoards()) {
			// Both sides go through formattedStr, so two names that format alike count as
			// duplicates even if they differ as typed.
			if(MCUIdeResources.formattedStr(board.getName()).equals(MCUIdeResources.formattedStr(boardname)))
				return true;
		}
		return false;
	}
	
	/**
	 * Show/Hide icon and message label
	 * @param visible
	 */
	private void updateMsg(boolean visible) {
		if (lIcon != null) lIcon.setVisible(visible);
		if (lMsg != null) lMsg.setVisible(visible);
	}
	
	/**
	 * Update activation state of different option
	 * depending of user choice
	 * @param choice
	 */
	private void updateChoice(int choice) {
		// Only the board, name and debug fields toggle. The series and mcu combos keep the state
		// setDefault gave them.
		if(choice == DEFINE_NEW_BOARD) {
			comboBoard.setEnabled(false);
			textName.setEnabled(true);
			comboDbgDEV.setEnabled(true);
			comboDbgIF.setEnabled(true);
		} else if(choice == USE_EXISTING_BOARD) {
			comboBoard.setEnabled(true);
			textName.setEnabled(false);
			comboDbgDEV.setEnabled(false);
			comboDbgIF.setEnabled(false);
		}
		updateValid();
	}
	
	/**
	 * Enable or disable ok button depending of form validity
	 */
	private void updateValid() {
		// This is called after every field change, so the Ok button always matches isFormValid.
		if(isFormValid()) {
			btnOk.setEnabled(true);
		} else {
			btnOk.setEnabled(false);
		}
	}
	
	/**
	 * Set default state to the page
	 */
	private void initialize() {
		
		// Series are added in the order the resources return them, unsorted, unlike the mcu and
		// board lists.
		for(Family family : listAllFamilies) {
			comboParentFamily.add(family.getName());
		}
		comboDbgDEV.setItems(listDbgDEV);
		
		setDefault();
	}
	
	/**
	 * Set default values to various field
	 */
	private void setDefault() {
		// Setting the selection in code sends no selection event, so updateChoice does not run.
		// The board combo is disabled explicitly for that reason.
		radioNew.setSelection(true);
		comboParentFamily.setEnabled(false);
		comboMcu.setEnabled(false);
		// With a template, series and mcu stay locked to its chip. The board's parent is its mcu,
		// and the mcu's parent is its series. The series is set first: its modify listener fills
		// the mcu list, then setting the mcu fills the board list. A template named "CUSTOM"
		// leaves the name empty for the user.
		comboBoard.setEnabled(false);

		// Get the template board if available
		if (templateBoard != null) {
			// Name
			if (!templateBoard.getName().equals("CUSTOM"))
				textName.setText(templateBoard.getName());
			// Parent Series
			comboParentFamily.setText(templateBoard.getParent().getParent().getName());
			// Parent Mcu
			comboMcu.setText(templateBoard.getParent().getName());
			// Debug device and interface
			comboDbgDEV.setText(templateBoard.getDbgDEV());
			// Set after comboDbgDEV, whose modify listener has just filled the interface list.
			comboDbgIF.setText(templateBoard.getDbgIF());
		} else {
			// Without a template, the user picks the series and the mcu.
			comboParentFamily.setEnabled(true);
			comboMcu.setEnabled(true);
		}
		
		// Hide msg
		updateMsg(false);
	}
	
	/**
	 * Update the list of available boards depending of the selected Mcu
	 * @param mcu
	 */
	private void updateBoardFromMcu(Mcu mcu) {
		// No previous value is passed to setComboItems, so a board chosen for an earlier mcu is
		// never carried over.
		comboBoard.removeAll();
		ArrayList<String> listBoardName = new ArrayList<String>();
		for (ITargetPart target : mcu.getChildren()) {
			listBoardName.add(target.getName());
		}
		// Add result to board combobox
		setComboItems(comboBoard, listBoardName, null);
	}
	
	/**
	 * Set the list of items to a combo and restore it's previous value
	 * @param combo
	 * @param listItems
	 * @param prevValue
	 */
	private void setComboItems(Combo combo, ArrayList<String> listItems, String prevValue) {
		// Sort the list
		Collections.sort(listItems);
		// Convert to string array
		String[] listItemsArray = listItems.toArray(new String[0]);
		// Add list to combo
		combo.removeAll();
		// The items end up in natural String order, and the caller's list has been sorted in place
		// as well.
		combo.setItems(listItemsArray);
		// Restore value if possible
		if(prevValue == null || prevValue.isEmpty()) {
			return;
		}
		
		// The previous value is restored only on an exact match. Otherwise no item is selected.
		for (int idx = 0; idx < listItemsArray.length; idx ++) {
			if (prevValue.equals(listItemsArray[idx])) {
				combo.select(idx);
				return;
			}
		}
	}
	
}
