/*
 * Lets the user type or browse to a folder and returns the text as entered. open() runs its own
 * event loop until the shell is disposed; only the Ok listener copies the text into the folder
 * field, so Cancel and the title bar return the field's initial "".
 */
package fr.ac6.mcu.ide.ui.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog asking for the folder of a firmware installed on this computer.
 */
public class SetLocalFirmwareDialog extends Dialog {

	private static final String TITLE = "Set local firmware";

	/**
	 * "" unless Ok was pressed; Ok with an empty text field also yields "", so callers cannot tell
	 * the two apart.
	 */
	private String folder = "";

	public SetLocalFirmwareDialog(Shell parent) {
		super(parent);
	}

	/**
	 * Open the dialog
	 * @return the folder given by the user, "" if cancelled
	 */
	public String open() {
		Display display = getParent().getDisplay();
		final Shell shell = new Shell(getParent(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setText(TITLE);
		shell.setLayout(new GridLayout(2, false));

		new Label(shell, SWT.NONE).setText("Folder of the installed firmware :");
		// An empty filler cell ends the first row, so the text field and Browse share the second
		// row of the two-column grid.
		new Label(shell, SWT.NONE);
		final Text text = new Text(shell, SWT.BORDER);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// Gives the field a preferred width of 360 pixels, so pack() does not size it to its empty
		// content.
		data.widthHint = 360;
		text.setLayoutData(data);
		Button btnBrowse = new Button(shell, SWT.PUSH);
		btnBrowse.setText("Browse...");
		btnBrowse.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// DirectoryDialog returns null when the user cancels it, and the field then keeps
				// its text.
				String dir = new DirectoryDialog(shell).open();
				if (dir != null)
					text.setText(dir);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		Button btnOk = new Button(shell, SWT.PUSH);
		btnOk.setText("Ok");
		// SWT.END with horizontal grab pushes Ok to the right edge of its cell, next to Cancel.
		btnOk.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		btnOk.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The text is taken as typed, with no check that the folder exists.
				folder = text.getText();
				shell.dispose();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		Button btnCancel = new Button(shell, SWT.PUSH);
		btnCancel.setText("Cancel");
		btnCancel.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		shell.pack();
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		return folder;
	}
}
