/*
 * Defines a workbench preference page with one directory field for the user firmware download
 * location. The field editor framework loads that value from the plugin's preference store and
 * saves it back, and initDefaults registers the key's default in a given store.
 */
package fr.ac6.mcu.ide.ui.properties;

import fr.ac6.mcu.ide.MCUIdePlugin;

import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class MCUPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Key shared by the field editor and initDefaults; any code reading this setting must use the
	 * same string.
	 */
	public static final String PREF_USER_FIRMWARE_DOWNLOAD_DIR = "user_firmware_download_directory";

	public MCUPreferencePage() {
		// GRID lays the field editors out in columns, so the label and the directory text and
		// button line up.
		super(FieldEditorPreferencePage.GRID);
		setPreferenceStore(MCUIdePlugin.getDefault().getPreferenceStore());
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected void createFieldEditors() {
		Composite parent = getFieldEditorParent();

		DirectoryFieldEditor directoryFieldEditor = new DirectoryFieldEditor(PREF_USER_FIRMWARE_DOWNLOAD_DIR,
				"Download directory", parent);
		// Registering the editor lets the page load, validate and store its value when the user
		// applies or presses OK.
		addField(directoryFieldEditor);
	}

	/**
	 * Initialize default preference values.
	 */
	public static void initDefaults(IPreferenceStore store) {
		store.setDefault(PREF_USER_FIRMWARE_DOWNLOAD_DIR, "");
	}
}
