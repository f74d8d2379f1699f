package fr.ac6.mcu.ide;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

import firmwareserver.FirmwareServer;
import fr.ac6.mcu.ide.ui.properties.MCUPreferencePage;
import host.Ide;

/** The real IDE, started once per test JVM on a UI thread of its own, and the means to drive it. */
public final class TestWorkbench {

	/**
	 * Like Runnable but given the found shell and allowed to throw; onShell keeps any failure for
	 * the next ui call to raise.
	 */
	public interface ShellAction {
		void run(Shell shell) throws Exception;
	}

	public static final String STARTUP_DOWNLOAD = "Download / Update STM32 Firmwares";

	private static Display display;
	/**
	 * Written on the UI thread by an onShell poller. It is read and cleared only by checkShells,
	 * after a ui task that did not fail.
	 */
	private static Throwable shellFailure;
	/** The C Project wizard that openWizard opened. */
	public static WizardDialog wizard;

	/**
	 * Synchronized and guarded by display, so every test class in the JVM shares one workbench and
	 * workspace; later calls only return the display.
	 */
	public static synchronized Display start() throws Exception {
		if (display == null) {
			File dir = new File("target/test-ide");
			// Reverse order lists deeper paths before their parents, so each folder is already
			// empty when File.delete reaches it.
			if (dir.exists())
				Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			// The firmware server stand-in, set as test server before the catalogue (read once) is loaded.
			System.setProperty(MCUIdePlugin.TEST_SERVERS_PROPERTY, FirmwareServer.url(FirmwareServer.start(0)));
			Ide.launch(dir);
			CountDownLatch up = new CountDownLatch(1);
			// Ide.run keeps this thread for the life of the workbench and calls countDown once it
			// is up. The thread is a daemon so the JVM can end with the tests.
			Thread ui = new Thread(() -> Ide.run(up::countDown), "ui");
			ui.setDaemon(true);
			ui.start();
			if (!up.await(5, TimeUnit.MINUTES))
				throw new IllegalStateException("the workbench did not start");
			display = PlatformUI.getWorkbench().getDisplay();
			// The startup's firmware download (scheduled by the early startup) ends before any test.
			ui(() -> null);
			// The early startup schedules the download job, so its family is joined first; join
			// only sees jobs already scheduled.
			Job.getJobManager().join("earlyStartup", null);
			join(STARTUP_DOWNLOAD);
		}
		return display;
	}

	/** Waits for the jobs of that name to end. */
	public static void join(String jobName) throws InterruptedException {
		// Only jobs scheduled at the time of the call are waited for. With no match it returns at
		// once.
		for (Job job : Job.getJobManager().find(null))
			if (jobName.equals(job.getName()))
				job.join();
	}

	/** Runs on the UI thread and returns the result; a failure there is thrown here. */
	public static <T> T ui(Callable<T> task) throws Exception {
		// Slot 0 holds the result and slot 1 any throwable, since the lambda cannot assign locals.
		Object[] result = new Object[2];
		display.syncExec(() -> {
			try {
				result[0] = task.call();
			} catch (Throwable e) {
				result[1] = e;
			}
		});
		// A task failure wins over a pending shell failure; that one stays kept until the next ui
		// call that succeeds.
		if (result[1] != null)
			throw new AssertionError(result[1]);
		checkShells();
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Once a shell titled title shows (a modal dialog the next ui call opens), runs action on it. */
	public static void onShell(String title, ShellAction action) {
		// Runs on the UI thread. While the next ui call blocks in a modal dialog, that dialog's
		// event loop still runs these async and timer runnables.
		display.asyncExec(new Runnable() {
			// 600 tries 100 ms apart give the shell about 60 seconds to show.
			int tries = 600;

			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && title.equals(shell.getText())) {
						try {
							action.run(shell);
						} catch (Throwable e) {
							shellFailure = e;
							// Closing the shell ends the modal loop, so the blocked ui call
							// returns and the failure is raised by checkShells.
							shell.close();
						}
						return;
					}
				}
				if (--tries > 0)
					display.timerExec(100, this);
				else
					shellFailure = new AssertionError("no shell '" + title + "'");
			}
		});
	}

	/**
	 * Reads and clears, so each shell failure is thrown once.
	 */
	private static void checkShells() {
		Throwable e = shellFailure;
		shellFailure = null;
		if (e != null)
			throw new AssertionError(e);
	}

	/** The first widget under parent of that type which matches. */
	public static <W extends Widget> W find(Composite parent, Class<W> type, Predicate<W> match) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && match.test(type.cast(c)))
				return type.cast(c);
			if (c instanceof Composite) {
				W w = find((Composite) c, type, match);
				if (w != null)
					return w;
			}
		}
		return null;
	}

	/** Clicks the button of that label (a radio is selected, its group's others not), else checks the row of that text of a check table. */
	public static void click(Composite parent, String label) {
		// Mnemonic ampersands are dropped, so "Next >" matches a button labelled "&Next >".
		Button b = find(parent, Button.class, x -> label.equals(x.getText().replace("&", "")));
		if (b == null) {
			// The first table with a row of that exact text; every such row is checked. Checking
			// by program sends no event, so Selection is sent by hand.
			Table table = find(parent, Table.class, t -> Arrays.stream(t.getItems()).anyMatch(i -> label.equals(i.getText())));
			if (table == null)
				throw new AssertionError("no button " + label);
			for (TableItem item : table.getItems())
				if (label.equals(item.getText()))
					item.setChecked(true);
			table.notifyListeners(SWT.Selection, new Event());
			return;
		}
		// setSelection by program neither clears the group's other radios nor sends Selection, so
		// both are done here.
		if ((b.getStyle() & SWT.RADIO) != 0)
			for (Control c : b.getParent().getChildren())
				if (c instanceof Button && (c.getStyle() & SWT.RADIO) != 0)
					((Button) c).setSelection(false);
		// A radio cleared just above toggles back on; a push button only gets the event.
		if ((b.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0)
			b.setSelection(!b.getSelection());
		b.notifyListeners(SWT.Selection, new Event());
	}

	/** File > New > C Project: the project's name and type (Executable, Static Library), then on to "MCU Configuration". */
	public static void openWizard(String projectName, String projectType) throws Exception {
		ui(() -> {
			wizard = new WizardDialog(MCUIdePlugin.getActiveWorkbenchShell(),
					PlatformUI.getWorkbench().getNewWizardRegistry().findWizard("org.eclipse.cdt.ui.wizards.NewCWizard").createWizard());
			// open must return so the same UI task can go on to fill in the dialog.
			wizard.setBlockOnOpen(false);
			wizard.open();
			// The first Text of the dialog is taken as the project name field.
			find(wizard.getShell(), Text.class, t -> true).setText(projectName);
			click(wizard.getShell(), "Next >");
			click(wizard.getShell(), projectType);
			click(wizard.getShell(), "Next >");
			return null;
		});
	}

	/** The page the wizard shows. */
	public static Composite page() {
		return (Composite) wizard.getCurrentPage().getControl();
	}

	/**
	 * A project made by the wizard: the board picked on "MCU Configuration", the buttons and rows of
	 * those labels clicked in turn on "Project Firmware configuration", then Finish.
	 */
	public static IProject newProject(String name, String projectType, String board, String... labels) throws Exception {
		openWizard(name, projectType);
		ui(() -> {
			// find gives null when no combo lists the board, and setText then throws
			// NullPointerException.
			find(page(), Combo.class, c -> Arrays.asList(c.getItems()).contains(board)).setText(board);
			click(wizard.getShell(), "Next >");
			for (String label : labels)
				click(page(), label);
			click(wizard.getShell(), "Finish");
			return null;
		});
		// A handle is returned even when Finish made no project, so callers check what they need.
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	/** Drops the loaded catalogue, so that the next getInstance() reads the definitions again. */
	public static void resetCatalogue() throws Exception {
		Field resource = MCUIdeResources.class.getDeclaredField("resource");
		resource.setAccessible(true);
		resource.set(null, null);
	}

	/** A new firmware download folder, set on the preference page's setting. */
	public static File downloadDir(String name) {
		// Absolute, so the stored setting does not depend on the working directory. The folder is
		// not created here.
		File dir = new File("target/test-ide/" + name).getAbsoluteFile();
		MCUIdePlugin.getDefault().getPreferenceStore().setValue(MCUPreferencePage.PREF_USER_FIRMWARE_DOWNLOAD_DIR, dir.getPath());
		return dir;
	}

	/** The download folder back to its default, where the startup downloaded every firmware. */
	public static void defaultDownloadDir() {
		MCUIdePlugin.getDefault().getPreferenceStore().setToDefault(MCUPreferencePage.PREF_USER_FIRMWARE_DOWNLOAD_DIR);
	}
}
