/*
 * Builds a CDT project-wizard page where the user picks no firmware, the StdPeriph library or Cube
 * HAL for the board chosen on the previous page, downloads that firmware if it is missing, and
 * chooses how its drivers and extra utilities enter the project. The page's result is a set of
 * string properties stored with MBSCustomPageManager under PAGE_ID. The constructor seeds these
 * properties, and each control listener rewrites the one it affects. Control state cascades:
 * updateFirmwareSelectionControl calls updateDownloadFirmwareControl, which refreshes the board
 * fields, rescans the firmware into the two tables and then runs the extract and populate updates.
 * The previous page must be a SetConfigWizardPage, since the board name is read through that cast.
 */
package fr.ac6.mcu.ide.ui.wizards;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.ITargetObject;
import fr.ac6.mcu.ide.process.internal.FirmwarePopulateEngine;
import fr.ac6.mcu.ide.process.internal.libraries.FirmwareScanner;
import fr.ac6.mcu.ide.ui.dialogs.LicenseDialog;
import fr.ac6.mcu.ide.utils.STM32LibUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPage;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Widgets are kept as fields because listeners and update methods read one another's state;
 * createControl must run before any update method, since every widget field is null until then.
 */
public class SetProjectStructureWizardPage extends MBSCustomPage {

	/** Constants **/
	// Page meta data
	public static final String PAGE_ID = "fr.ac6.mcu.ide.build.SetProjectStructureWizardPage";
	public static final String PAGE_NAME = "SetProjectStructureWizardPage";
	public static final String PAGE_TITLE = "Project Firmware configuration";
	public static final String PAGE_DESCRIPTION = "Select the project structure and firmware";

	// Page property keys
	public static final String EMPTY_PROJECT = "empty";
	/**
	 * DRIVER_LOC holds "in_project" or "static_lib", as written by updateDriverImportProperty.
	 */
	public static final String DRIVER_LOC = "driver";
	// Project configuration
	public static final String LIST_DRIVERS = "list_drivers";
	/**
	 * LIST_DRIVERS and LIST_UTILITIES hold the names of the checked table rows, each followed by
	 * ':'.
	 */
	public static final String LIST_UTILITIES = "list_utilities";
	public static final String FIRMWARE_EXTRACT = "firmware_import";
	/**
	 * LIBRARY_TYPE holds one of the three values below, as returned by getFirmwareSelection;
	 * NO_FIRM is what that method returns when neither library radio is selected.
	 */
	public static final String LIBRARY_TYPE = "lib_type";
	public static final String STD_PERIPH_LIB = "stdperiph";
	public static final String HAL_LIB = "hal";
	public static final String NO_FIRM = "no_firm";

	public static final String LABEL_RADIO_DRIVER_AS_SOURCES = "As sources in the application project";
	public static final String LABEL_RADIO_DRIVER_AS_STATIC = "As static external libraries";
	public static final String TOOLTIP_MSG_EXTRACT = "Original STM32  firmware package will be extracted in the workspace as a folder independent of the project. "
			+ "This package consists of :\n" + " - Low level drivers : CMSIS, peripherals and Board Support Package (if an ST standard board has been chosen)\n"
			+ " - Middlewares\n"
			+ " - Examples running on board (if an ST standard board has been chosen)\n"
			+ "The files needed must then manually be copied into the project in order to be compiled with the other project source files.";
	public static final String TOOLTIP_MSG_SOURCES = "Drivers will be added to the project sources and will automatically be\n"
			+ "compiled with the other project source files when building the project.";
	public static final String TOOLTIP_MSG_EXT_LIB = "Drivers will be added to the project as a static external library which will\n"
			+ "automatically be compiled and linked with the project source files when building the\n"
			+ "project.";

	/** GUI attributes **/
	private Composite composite;
	private Button stdPeriphRadio;
	private Button halRadio;
	private Label lFirmwareIcon;
	private Label lFirmwareMsg;
	private Button btnDownloadFirmware;
	private Button extractFirmCheck;
	private Button populateFirmCheck;
	private Button driverInRadio;
	private Button driverOutRadio;
	private Label lDrivers;
	private Table tableDrivers;
	private Label lUtilities;
	private Table tableUtilities;
	private Button noFirmRadio;
	private Label lIcon;
	private Label lMsg;
	// Disposes the image that this page made for the label disposed
	private DisposeListener imageDisposer = new DisposeListener() {

		@Override
		public void widgetDisposed(DisposeEvent e) {
			// The label's image at this point is the last one the page created for it;
			// updateDownloadFirmwareControl disposes each icon it replaces, so only the final one
			// is left for this listener.
			Image image = ((Label) e.widget).getImage();
			if (image != null) {
				image.dispose();
			}
		}
	};

	/** Project setup attributes **/
	private String boardName;
	/**
	 * Refreshed from boardName by updateBoard and read by the firmware checks; it may be null, and
	 * the checks treat a null board as having no firmware or script.
	 */
	private Board board;
	/**
	 * Read only by updateEmptyPrjStatus; everywhere else the selected library comes from
	 * getFirmwareSelection.
	 */
	private String libType = STD_PERIPH_LIB;
	/**
	 * Replaced, not refilled, by the scan in initLibrariesTable; after a scan they list the same
	 * files, in the same order, as the rows of the two tables.
	 */
	private ArrayList<File> listDrivers;
	private ArrayList<File> listUtilities;

	public SetProjectStructureWizardPage() {
		super();
		this.pageID = PAGE_ID;

		// Initialize page properties
		MBSCustomPageManager.addPageProperty(PAGE_ID, EMPTY_PROJECT, Boolean.TRUE.toString());
		// Seeded before createControl runs, so reading the properties before any user action gives
		// an empty project, no extraction and static libraries.
		MBSCustomPageManager.addPageProperty(PAGE_ID, FIRMWARE_EXTRACT, Boolean.FALSE.toString());
		MBSCustomPageManager.addPageProperty(PAGE_ID, LIBRARY_TYPE, STD_PERIPH_LIB);
		MBSCustomPageManager.addPageProperty(PAGE_ID, DRIVER_LOC, "static_lib");

		// Initialize driver list
		listDrivers = new ArrayList<File>();

		// Initialize utility list
		listUtilities = new ArrayList<File>();
	}

	@Override
	protected boolean isCustomPageComplete() {

		// Always complete: no choice on this page blocks the wizard, whether or not firmware was
		// found.
		return true;
	}

	public boolean isPageComplete() {
		return true;
	}

	public String getName() {
		return PAGE_NAME;
	}

	public void createControl(Composite parent) {
		composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		// Each area below is its own composite stacked in this one-column layout, so the call
		// order is the top-to-bottom order on screen.
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Firmware configuration
		createFirmwareArea(composite);
		// Horizontal separation bar
		createSeparator(composite);

		createDownloadFirmArea(composite);
		// Horizontal separation bar
		createSeparator(composite);

		// Firmware library parsing configuration
		createExtractFirmCheck(composite);
		createLibImportModeArea(composite);
		// Horizontal separation bar
		createSeparator(composite);

		// Tables of the library composition
		createTabDrivers(composite);
		createTabUtilities(composite);

		// Warning message about third-party utilities
		createWarningMsg(composite);

		// Must run last, because it selects the default radios and derives every enabled state
		// from the widgets built above.
		initialize();
	}

	public Label createSeparator(Composite parent) {
		// Adds to the page's top composite field, not to parent, so it only works once
		// createControl has set that field; the bar spans the full width.
		Label separator = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gridDataHor = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		separator.setLayoutData(gridDataHor);

		return separator;
	}

	// Radio list for firmware selection
	public void createFirmwareArea(Composite parent) {
		// This local composite shadows the field; the three radios share it, so they form one SWT
		// radio group and selecting one deselects the others.
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Button to not export any library
		noFirmRadio = new Button(composite, SWT.RADIO);
		noFirmRadio.setText("No firmware");
		noFirmRadio.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The empty-project flag is true here whatever the checkbox holds, so its order
				// relative to the control update does not matter.
				updateEmptyProjectProperty();

				updateFirmwareSelectionControl();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Buttons to export standard peripheral library (StdPeriph) or Cube HAL
		stdPeriphRadio = new Button(composite, SWT.RADIO);
		stdPeriphRadio.setText("Standard Peripheral Library (StdPeriph)");
		// SWT also notifies the radio that loses the selection, so switching between firmware
		// choices runs the listeners of both radios.
		stdPeriphRadio.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The control update runs first because it may check or uncheck populateFirmCheck,
				// which updateEmptyProjectProperty then reads; in the other order the flag would
				// reflect the previous checkbox state.
				updateFirmwareSelectionControl();
				updateLibrariesTypeProperty();
				updateEmptyProjectProperty();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		halRadio = new Button(composite, SWT.RADIO);
		halRadio.setText("Hardware Abstraction Layer (Cube HAL)");
		halRadio.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same sequence as the StdPeriph radio, for the same reason.
				updateFirmwareSelectionControl();
				updateLibrariesTypeProperty();
				updateEmptyProjectProperty();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}

	public void createDownloadFirmArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Status icon
		lFirmwareIcon = new Label(composite, SWT.NONE);
		// Shows blank text until updateDownloadFirmwareControl sets a status icon; the listener
		// frees whichever icon the label holds when it is disposed.
		lFirmwareIcon.addDisposeListener(imageDisposer);
		lFirmwareIcon.setText("      ");

		// Informative message : indicates to the user if the library needed is
		// found or not
		lFirmwareMsg = new Label(composite, SWT.NONE);
		lFirmwareMsg.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1));

		// Download button
		btnDownloadFirmware = new Button(composite, SWT.PUSH);
		btnDownloadFirmware.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		btnDownloadFirmware.setText("Download target firmware");
		btnDownloadFirmware.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The download starts only if the license dialog returns true; the status refresh
				// below runs either way, rescanning the firmware and resetting the populate
				// checkbox before the empty-project flag is recomputed from it.
				LicenseDialog dialog = new LicenseDialog(getControl().getShell());
				boolean isValid = dialog.open();
				if (isValid) {
					downloadFirmware(getFirmwareSelection());
				}
				updateDownloadFirmwareControl();
				updateEmptyProjectProperty();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}

	// Checkbox to enable firmware extraction
	public void createExtractFirmCheck(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		extractFirmCheck = new Button(composite, SWT.CHECK);
		extractFirmCheck.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		extractFirmCheck.setText("Extract all firmware in separate folder");
		extractFirmCheck.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only the property changes; this checkbox enables or disables nothing else on the
				// page.
				updateExtractFirmProperty();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Tooltip
		Label lTooltip = createInfoToolTip(composite, TOOLTIP_MSG_EXTRACT);
		lTooltip.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	}

	// Checkbox and radio list for building the project
	public void createLibImportModeArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		populateFirmCheck = new Button(composite, SWT.CHECK);
		populateFirmCheck.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		populateFirmCheck.setText("Add low level drivers in the project");
		populateFirmCheck.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateEmptyProjectProperty();

				updatePopulateModeControl();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Import as project sources
		driverInRadio = new Button(composite, SWT.RADIO);
		driverInRadio.setText(LABEL_RADIO_DRIVER_AS_SOURCES);
		// Two-column grid: the checkbox spans both columns, then each radio sits in the first
		// column with its info icon in the second.
		driverInRadio.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		driverInRadio.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Both radios share this handler, which reads which radio is selected rather than
				// the event source.
				updateDriverImportProperty();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

		});

		// Tooltip
		Label lTooltip = createInfoToolTip(composite, TOOLTIP_MSG_SOURCES);
		lTooltip.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Import as external libraries (default)
		driverOutRadio = new Button(composite, SWT.RADIO);
		driverOutRadio.setText(LABEL_RADIO_DRIVER_AS_STATIC);
		driverOutRadio.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		driverOutRadio.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateDriverImportProperty();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

		});

		// Tooltip
		lTooltip = createInfoToolTip(composite, TOOLTIP_MSG_EXT_LIB);
		lTooltip.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	}

	// Drivers table
	public void createTabDrivers(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		lDrivers = new Label(composite, SWT.NONE);
		lDrivers.setText("Additional drivers :");
		lDrivers.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 2, 1));

		tableDrivers = new Table(composite, SWT.BORDER | SWT.CHECK | SWT.V_SCROLL | SWT.H_SCROLL);
		tableDrivers.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true, 2, 1));
		// A few rows, scrolled, whatever its content when the page is laid out
		((GridData) tableDrivers.getLayoutData()).heightHint = 80;

		// Fires for checkbox toggles as well as row selection; the property is rebuilt from every
		// checked row each time.
		tableDrivers.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateDriversProperty();
			}
		});
	}

	// HAL library utilities table
	public void createTabUtilities(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		lUtilities = new Label(composite, SWT.NONE);
		lUtilities.setText("Additional utilities and third-party utilities:");
		lUtilities.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1));

		tableUtilities = new Table(composite, SWT.BORDER | SWT.CHECK | SWT.V_SCROLL | SWT.H_SCROLL);
		tableUtilities.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true, 1, 1));
		// A few rows, scrolled, whatever its content when the page is laid out
		((GridData) tableUtilities.getLayoutData()).heightHint = 80;

		tableUtilities.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Rebuilt from every checked utility row, like the drivers table.
				updateUtilitiesProperty();
			}
		});
	}

	public void createWarningMsg(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Warning icon
		lIcon = new Label(composite, SWT.NONE);
		// The image created here is freed by imageDisposer when the label is disposed.
		lIcon.setImage(MCUIdePlugin.getImageDescriptor("icons/warning_icon.png").createImage());
		lIcon.addDisposeListener(imageDisposer);

		// Warning message
		lMsg = new Label(composite, SWT.NONE);
		lMsg.setText("You may have to make manual adjustments for third party utilities");
		lMsg.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1));
	}

	private Label createInfoToolTip(Composite parent, String msg) {
		Label lTooltip = new Label(parent, SWT.NONE);
		// Each call creates a new image, which imageDisposer frees with the label.
		lTooltip.setImage(MCUIdePlugin.getImageDescriptor("icons/info_icon.png").createImage());
		lTooltip.addDisposeListener(imageDisposer);
		lTooltip.setToolTipText(msg);

		return lTooltip;
	}

	private void initialize() {
		// Select "No firmware" by default
		noFirmRadio.setSelection(true);
		stdPeriphRadio.setSelection(false);
		halRadio.setSelection(false);

		// Select static libraries as default import mode
		driverOutRadio.setSelection(true);

		// Update firmware controls depending on the selection
		updateFirmwareSelectionControl();

		// Enable firmware choices available for the board of the previous page
		String boardName = ((SetConfigWizardPage) getPreviousPage()).getBoardName();
		// These locals shadow the board fields, so the field stays as it was until updateBoard
		// runs; when no board matches the name, both library radios keep their default enabled
		// state.
		Board board = MCUIdeResources.getInstance().getBoard(boardName);
		if (board != null) {
			stdPeriphRadio.setEnabled(hasFirmware(board, STD_PERIPH_LIB));
			halRadio.setEnabled(hasFirmware(board, HAL_LIB));
		}
	}

	// Enable/disable whole GUI controls
	private void enableDownloadControl(boolean enable) {
		btnDownloadFirmware.setEnabled(enable);
		lFirmwareIcon.setEnabled(enable);
		lFirmwareMsg.setEnabled(enable);
	}

	private void enableExtractFirmControl(boolean enable) {
		extractFirmCheck.setEnabled(enable);
	}

	private void enableLibImportModeControl(boolean enable) {
		populateFirmCheck.setEnabled(enable);
		// Disabling also unchecks the populate box, and enabling checks it.
		populateFirmCheck.setSelection(enable);
		driverInRadio.setEnabled(enable);
		driverOutRadio.setEnabled(enable);
	}

	// Update libraries configuration controls availability
	public void updateLibrariesControl(boolean enable) {
		// 1/ Download firmware
		btnDownloadFirmware.setEnabled(enable);
		lFirmwareIcon.setEnabled(enable);
		lFirmwareMsg.setEnabled(enable);

		// 2/ Set project structure
		extractFirmCheck.setEnabled(enable);
		// Only enablement changes here; checkbox and radio selections are left as they are.
		populateFirmCheck.setEnabled(enable);
		driverInRadio.setEnabled(enable);
		driverOutRadio.setEnabled(enable);

		// 3/ Select DRIVERS
		lDrivers.setEnabled(enable);
		tableDrivers.setEnabled(enable);

		// 4/ Select UTILITIES
		lUtilities.setEnabled(enable);
		tableUtilities.setEnabled(enable);

		// 5/ Warning message
		lIcon.setEnabled(enable);
		lMsg.setEnabled(enable);
	}

	// Update firmware GUI controls
	public void updateFirmwareSelectionControl() {
		// With no firmware, enableLibImportModeControl(false) unchecks the populate box first, so
		// updatePopulateModeControl then also disables the import radios, tables and warning. The
		// other branch leaves the extract and populate states to updateDownloadFirmwareControl.
		if (noFirmRadio.getSelection()) {
			// 1/ Disable Download firmware area
			enableDownloadControl(false);

			// 2/ Disable Extract firmware
			enableExtractFirmControl(false);

			// 3/ Disable Import as
			enableLibImportModeControl(false);

			// 4,5,6/ Disable Drivers, Utilities configuration area
			updatePopulateModeControl();
		} else {
			// 1/ Enable download firmware area
			enableDownloadControl(true);
			// Update download firmware controls
			updateDownloadFirmwareControl();
		}
	}

	public void updateDownloadFirmwareControl() {
		// board must be current before the existence checks below, which read it.
		updateBoard();
		// The status icon replaced below is disposed once its successor is set
		Image prevIcon = lFirmwareIcon.getImage();
		// In the found branch, the file is fetched only to show its name, with a
		// NullProgressMonitor because this runs on the UI thread outside any progress container.
		if (isExistingFirmwareSelected()) {
			// Update information area
			lFirmwareMsg.setText("Firmware \"" + getFirmwareFile(board, getFirmwareSelection(), new NullProgressMonitor()).getName() + "\" has been found.");
			lFirmwareMsg.setForeground(getControl().getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));

			lFirmwareIcon.setImage(MCUIdePlugin.getImageDescriptor("icons/info_icon.png").createImage());

			// Disable download button
			btnDownloadFirmware.setEnabled(false);
		} else {
			// Update information area
			lFirmwareMsg.setText("Target firmware has not been found, please download it               ");
			lFirmwareMsg.setForeground(getControl().getDisplay().getSystemColor(SWT.COLOR_DARK_RED));

			lFirmwareIcon.setImage(MCUIdePlugin.getImageDescriptor("icons/warning_icon.png").createImage());

			btnDownloadFirmware.setEnabled(true);
		}
		// Disposed only after the new icon is set, so the label never holds a disposed image.
		if (prevIcon != null) {
			prevIcon.dispose();
		}
		// Order matters: the tables are rescanned before the populate update, which then enables
		// or disables them.
		initLibrariesTable();
		updateExtractFirmControl();
		updatePopulateFirmControl();
	}

	public void updateExtractFirmControl() {
		// When firmware is missing the box is also unchecked; when firmware is found, its previous
		// tick is kept.
		if (isExistingFirmwareSelected()) {
			// Enable extract firmware
			enableExtractFirmControl(true);
		} else {
			// Disable extract firmware
			enableExtractFirmControl(false);
			extractFirmCheck.setSelection(false);
		}
	}

	public void updatePopulateFirmControl() {
		// Enabled and checked only when both the firmware and its populate script exist; for
		// example, firmware present without a script leaves the box off and so disables the driver
		// areas. Each refresh re-checks the box, dropping an earlier manual untick.
		if (isExistingFirmwareSelected() && getFirmwareScriptStatus()) {
			populateFirmCheck.setEnabled(true);
			populateFirmCheck.setSelection(true);
		} else {
			populateFirmCheck.setEnabled(false);
			populateFirmCheck.setSelection(false);
		}
		updatePopulateModeControl();
	}

	public void updatePopulateModeControl() {
		// Tests both states: a box disabled by the firmware checks counts as off even if it is
		// ticked.
		if (populateFirmCheck.isEnabled() && populateFirmCheck.getSelection()) {
			// 2/ Enable import mode
			driverInRadio.setEnabled(true);
			driverOutRadio.setEnabled(true);
			// 3/ Enable DRIVERS configuration area
			lDrivers.setEnabled(true);
			tableDrivers.setEnabled(true);
			// 4/ Enable UTILITIES configuration area
			lUtilities.setEnabled(true);
			tableUtilities.setEnabled(true);
			// 5/ Enable warning message
			lIcon.setEnabled(true);
			lMsg.setEnabled(true);
		} else {
			// 2/ Disable import mode
			driverInRadio.setEnabled(false);
			driverOutRadio.setEnabled(false);
			// 3/ Disable DRIVERS configuration area
			lDrivers.setEnabled(false);
			tableDrivers.setEnabled(false);
			// 4/ Disable UTILITIES configuration area
			lUtilities.setEnabled(false);
			tableUtilities.setEnabled(false);
			// 5/ Disable warning message
			lIcon.setEnabled(false);
			lMsg.setEnabled(false);
		}
	}

	public void updateBoard() {
		// Requires the previous page to be a SetConfigWizardPage.
		boardName = ((SetConfigWizardPage) getPreviousPage()).getBoardName();
		board = MCUIdeResources.getInstance().getBoard(boardName);
	}

	public void updateEmptyPrjStatus() {
		// Uses the libType field, not the radios: with no populate script for the board, every
		// library control is disabled; otherwise they all follow the "No firmware" radio.
		if (!FirmwarePopulateEngine.firmwareScriptExists(board, libType)) {
			updateLibrariesControl(false);
		} else
			updateLibrariesControl(!noFirmRadio.getSelection());
	}

	public void updateFirmwareControl() {
		// Reads the board field, so updateBoard must have run; extraction is offered when at least
		// one of the two libraries exists for the board.
		stdPeriphRadio.setEnabled(hasFirmware(board, STD_PERIPH_LIB));
		halRadio.setEnabled(hasFirmware(board, HAL_LIB));

		if (!stdPeriphRadio.isEnabled() && !halRadio.isEnabled()) {
			extractFirmCheck.setEnabled(false);
		} else {
			extractFirmCheck.setEnabled(true);
		}
	}

	private boolean hasFirmware(Board board, String libType) {
		if (STM32LibUtils.getFirmware(board, libType) != null) {
			return true;
		}
		return false;
	}

	private void initLibrariesTable() {
		// Both lists are emptied first, so they stay empty when the firmware is missing or the
		// scan fails before assigning them.
		listDrivers.clear();
		listUtilities.clear();

		// Scan the selected firmware if it exists
		if (!getFirmwareSelection().equals(NO_FIRM) && isExistingFirmwareSelected()) {
			// Held in an effectively final local so the anonymous runnable can capture it.
			String libType = getFirmwareSelection();

			// Fill the drivers and utilities list
			try {
				// run(true, true, ...) forks the scan onto a worker thread with a cancel button
				// and returns only when it ends, so the table filling below sees the new lists;
				// the runnable replaces the list fields from that thread.
				getWizard().getContainer().run(true, true, new IRunnableWithProgress() {

					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						monitor.beginTask("Scan firmware", IProgressMonitor.UNKNOWN);
						listDrivers = FirmwareScanner.scanLibraries(board, libType, monitor);
						listUtilities = FirmwareScanner.scanThirdParties(board, libType, monitor);
						monitor.done();
					}
				});
			} catch (InvocationTargetException e1) {
				// A failed or interrupted scan is only printed; the tables are then built from
				// whatever the list fields hold, for example new drivers but empty utilities if
				// the second scan threw.
				e1.printStackTrace();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// Reset table drivers
			tableDrivers.removeAll();

			// Fill the table with libraries names
			for (File f : listDrivers) {
				TableItem item = new TableItem(tableDrivers, SWT.NONE);
				item.setText(f.getName());
			}

			// Reset table utilities
			tableUtilities.removeAll();

			// Fill the table with utilities names
			for (File f : listUtilities) {
				TableItem item = new TableItem(tableUtilities, SWT.NONE);
				item.setText(f.getName());
			}

			// The rows are new and unchecked: the properties drop the names checked before
			updateDriversProperty();
			updateUtilitiesProperty();
		}
	}

	private void downloadFirmware(String libType) {
		// board is refreshed because the runnable reads it.
		updateBoard();
		try {
			getWizard().getContainer().run(true, true, new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// Called only to fetch the firmware; the returned File is not used here.
					getFirmwareFile(board, libType, monitor);

				}
			});
			// Runs on the UI thread after the download returns; only for a tested board is a
			// downloaded ".exe" package passed to installExeFirmware.
			if (board != null && board.isTested()) {
				// If a firmware has been downloaded, check whether it is a .exe file
				File firmwareFile = STM32LibUtils.getDownloadedFirmwareExtractedDirectory(board, libType);
				if (firmwareFile != null && firmwareFile.getName().endsWith(".exe")) {
					// If so, pre-install this exe file
					STM32LibUtils.installExeFirmware(board, libType, firmwareFile);
				}
			}
		} catch (InvocationTargetException e1) {
			// Errors, including a MalformedURLException from the STM32LibUtils calls, are only
			// printed; the caller's status refresh then shows the firmware as missing if nothing
			// arrived.
			e1.printStackTrace();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
		}
	}

	private File getFirmwareFile(ITargetObject target, String libType, IProgressMonitor monitor) {
		// The additional source is used only for an untested Board while
		// MCUIdePlugin.hasAdditional() is true; any other target, including a tested board, uses
		// the local firmware. A null target yields null.
		if (target != null) {
			if (target instanceof Board && !((Board) target).isTested() && MCUIdePlugin.hasAdditional()) {
				return STM32LibUtils.getAdditionalFirmware(board, libType, monitor);
			} else {
				return STM32LibUtils.getLocalFirmware(board, libType, monitor);
			}
		}
		return null;
	}

	private boolean checkFirmwareFile(ITargetObject target, String libType) {
		// Same choice of source as getFirmwareFile, between checkFirmwareAdditional and
		// checkFirmwareInRoaming; a null target yields false.
		if (target != null) {
			if (target instanceof Board && !((Board) target).isTested() && MCUIdePlugin.hasAdditional()) {
				return STM32LibUtils.checkFirmwareAdditional(target, libType);
			} else {
				return STM32LibUtils.checkFirmwareInRoaming(target, libType);
			}
		}
		return false;
	}

	private boolean checkFirmwareScript(ITargetObject target, String libType) {
		if (target != null) {
			// Asks the populate engine whether a script exists for this target and library type.
			return FirmwarePopulateEngine.firmwareScriptExists(target, libType);
		}
		return false;
	}

	private String getFirmwareSelection() {
		// Maps the radios to a library key, with StdPeriph tested first; with neither selected,
		// for example while "No firmware" is on, it returns NO_FIRM.
		String libType = NO_FIRM;
		if (stdPeriphRadio.getSelection()) {
			libType = STD_PERIPH_LIB;
		} else if (halRadio.getSelection()) {
			libType = HAL_LIB;
		}
		return libType;
	}

	private boolean isExistingFirmwareSelected() {
		// Verify is firmware selected is empty
		if (getFirmwareSelection().equals(NO_FIRM)) {
			return false;
		}
		// Returns false when board is null, since checkFirmwareFile rejects a null target.
		return checkFirmwareFile(board, getFirmwareSelection());
	}

	private boolean getFirmwareScriptStatus() {
		// Verify is firmware selected is empty
		if (getFirmwareSelection().equals(NO_FIRM)) {
			return false;
		}
		// Kept apart from the file check because firmware can exist without a populate script, and
		// updatePopulateFirmControl needs both.
		return checkFirmwareScript(board, getFirmwareSelection());
	}

	// Implementation of methods required by MBSCustomPage

	public Control getControl() {
		// Null until createControl has run; exists relies on this.
		return composite;
	}

	public String getDescription() {
		return PAGE_DESCRIPTION;
	}

	public String getErrorMessage() {
		return null;
	}

	public Image getImage() {
		// Uses the wizard field inherited from MBSCustomPage.
		return wizard.getDefaultPageImage();
	}

	public String getMessage() {
		return null;
	}

	public String getTitle() {
		return PAGE_TITLE;
	}

	public void performHelp() {
	}

	public void setDescription(String description) {
	}

	public void setImageDescriptor(ImageDescriptor image) {
	}

	public void setTitle(String title) {
	}

	public void setVisible(boolean visible) {
		// Only the composite's visibility changes; no state is recomputed when the page is shown.
		composite.setVisible(visible);
	}

	/**
	 * The widgets are children of the wizard's parent composite and are disposed with it, and
	 * imageDisposer frees their images.
	 */
	public void dispose() {
	}

	// Properties manager
	private void updateEmptyProjectProperty() {
		// The project counts as empty when "No firmware" is on or the populate box is off; for
		// example, HAL selected with the box unchecked still stores "true".
		MBSCustomPageManager.addPageProperty(PAGE_ID, EMPTY_PROJECT, (noFirmRadio.getSelection() || !populateFirmCheck.getSelection()) ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
	}

	private void updateExtractFirmProperty() {
		// Stores "true" or "false" from the extract checkbox.
		MBSCustomPageManager.addPageProperty(PAGE_ID, FIRMWARE_EXTRACT, extractFirmCheck.getSelection() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
	}

	private void updateLibrariesTypeProperty() {
		// Stores "no_firm" too when neither library radio is on.
		MBSCustomPageManager.addPageProperty(PAGE_ID, LIBRARY_TYPE, getFirmwareSelection());
	}

	private void updateDriverImportProperty() {
		// If neither radio is selected, the stored value is left unchanged.
		if (driverInRadio.getSelection()) {
			MBSCustomPageManager.addPageProperty(PAGE_ID, DRIVER_LOC, "in_project");
		} else if (driverOutRadio.getSelection()) {
			MBSCustomPageManager.addPageProperty(PAGE_ID, DRIVER_LOC, "static_lib");
		}
	}

	private void updateDriversProperty() {
		// Appends "name:" for each checked row in table order; for example, rows A and C checked
		// give "A:C:", and no checked rows give the empty string.
		String listDrivers = "";
		for (TableItem item : tableDrivers.getItems()) {
			if (item.getChecked()) {
				listDrivers += item.getText() + ":";
			}
		}
		MBSCustomPageManager.addPageProperty(PAGE_ID, LIST_DRIVERS, listDrivers);
	}

	private void updateUtilitiesProperty() {
		// Same format as the drivers property.
		String listUtilities = "";
		for (TableItem item : tableUtilities.getItems()) {
			if (item.getChecked()) {
				listUtilities += item.getText() + ":";
			}
		}
		MBSCustomPageManager.addPageProperty(PAGE_ID, LIST_UTILITIES, listUtilities);
	}

	public boolean exists() {
		// True once createControl has built the page.
		if (getControl() != null) {
			return true;
		}
		return false;
	}

}
