/*
 * Shows a modal three-button prompt and turns the pressed button into a string for the caller.
 * open() blocks in its own event loop until the shell is disposed, and each button's listener
 * records its value in a field just before disposing. Closing the window from its title bar
 * disposes it without touching the field, so the caller then gets "cancel".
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog shown when the downloaded firmware is an installer (.exe): the user runs it, or locates a
 * firmware already installed.
 */
public class InstallDialog extends Dialog {

	private static final String TITLE = "Install firmware";

	/**
	 * Starts as "cancel" so any close that bypasses the buttons yields that value.
	 */
	private String choice = "cancel";

	public InstallDialog(Shell parent) {
		super(parent);
	}

	/**
	 * Open the dialog
	 * @return "install" to run the installer, "notice" to locate an installed firmware, "cancel" otherwise
	 */
	public String open() {
		Display display = getParent().getDisplay();
		final Shell shell = new Shell(getParent(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		shell.setText(TITLE);
		shell.setLayout(new GridLayout(3, true));

		Label label = new Label(shell, SWT.WRAP);
		label.setText("The firmware of this target comes as an installer.\n"
				+ "Install it now, then give the folder it was installed to,\nor locate a firmware already installed.");
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

		// Each pair is a button label and the value open() returns for it; the three buttons fill
		// the three equal columns of the grid.
		String[][] buttons = { { "Install", "install" }, { "Locate", "notice" }, { "Cancel", "cancel" } };
		for (String[] b : buttons) {
			Button button = new Button(shell, SWT.PUSH);
			button.setText(b[0]);
			button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			button.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// b is this iteration's own pair, so each listener keeps its own button's
					// value.
					choice = b[1];
					shell.dispose();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
		}

		shell.pack();
		shell.open();
		// Dispatches the display's events until a button or the title bar disposes the shell; only
		// then does open() return.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		return choice;
	}
}
