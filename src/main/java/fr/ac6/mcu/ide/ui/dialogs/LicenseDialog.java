/*
 * Asks the user to accept or decline a fixed license text in a modal shell and reports the answer
 * as a boolean. open() builds the shell, then spins the display's event loop until the shell is
 * disposed. The Accept listener sets the accepted flag before disposing, while Decline and the
 * title bar's close button dispose without setting it, so both read as a refusal.
 */
package fr.ac6.mcu.ide.ui.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog shown before a firmware is downloaded: the user accepts or declines the firmware's license.
 */
public class LicenseDialog extends Dialog {

	private static final String TITLE = "Firmware license agreement";
	private static final String LICENSE = "The target firmware is downloaded from its vendor's site. It is delivered under the vendor's\n"
			+ "license terms, which come with the firmware package (license files at its root).\n\n"
			+ "By accepting, you agree to these terms for the use of the firmware and of the files\n"
			+ "copied from it into your projects.";

	/**
	 * Set only by the Accept button; stays false on Decline or a close from the title bar.
	 */
	private boolean accepted = false;

	public LicenseDialog(Shell parent) {
		super(parent);
	}

	/**
	 * Open the dialog
	 * @return true only if the user accepted the license
	 */
	public boolean open() {
		Display display = getParent().getDisplay();
		final Shell shell = new Shell(getParent(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		shell.setText(TITLE);
		// Two equal columns: the text spans both, and Accept and Decline share the row below it.
		shell.setLayout(new GridLayout(2, true));

		// Read-only, so the user can select the text but not edit it.
		Text text = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.BORDER);
		text.setText(LICENSE);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		Button btnAccept = new Button(shell, SWT.PUSH);
		btnAccept.setText("Accept");
		btnAccept.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnAccept.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				accepted = true;
				shell.dispose();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		Button btnDecline = new Button(shell, SWT.PUSH);
		btnDecline.setText("Decline");
		btnDecline.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnDecline.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Leaves accepted as it is, so open() returns false.
				shell.dispose();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		shell.pack();
		shell.open();
		// Blocks here until one of the buttons, or the title bar, disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		return accepted;
	}
}
