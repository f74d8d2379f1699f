package fr.ac6.mcu.ide;

import fr.ac6.mcu.ide.ui.properties.MCUPreferencePage;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the MCU IDE plug-in.
 */
public class MCUIdePlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "fr.ac6.mcu.ide";

	/** System property: comma separated firmware server URLs tried before the servers of the board definitions. */
	public static final String TEST_SERVERS_PROPERTY = "fr.ac6.mcu.ide.test.servers";

	/**
	 * Set in start and cleared in stop. The static helpers that read it are only usable while the
	 * plug-in is started.
	 */
	private static MCUIdePlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		// Defaults are registered at start, before any preference is read through the store.
		MCUPreferencePage.initDefaults(getPreferenceStore());
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so static helpers no longer see a stopping plug-in.
		plugin = null;
		super.stop(context);
	}

	public static MCUIdePlugin getDefault() {
		return plugin;
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/** The plug-in's resources folder (board definitions, SVD files, templates) on disk. */
	public static String getResourceLocation() throws URISyntaxException, IOException {
		// toFileURL gives a file URL for the bundle entry, extracting it when the bundle is
		// packed, so the result is a real disk path.
		return new File(FileLocator.toFileURL(plugin.getBundle().getEntry("resources")).toURI()).getAbsolutePath();
	}

	/** The plug-in's folder of the user (custom boards, OpenOCD scripts). */
	public static String getRoamingLocation() {
		// The folder is named "." plus the plug-in id, e.g. ".fr.ac6.mcu.ide" under the user
		// location.
		return new File(Platform.getUserLocation().getURL().getFile(), "." + PLUGIN_ID).getAbsolutePath();
	}

	/** The folder firmwares are downloaded to: the one set on the preference page, else the roaming one. */
	public static String getRoamingFirmwareLocation() {
		String dir = plugin.getPreferenceStore().getString(MCUPreferencePage.PREF_USER_FIRMWARE_DOWNLOAD_DIR);
		// An unset preference reads as "", which means <roaming>/firmwares.
		return dir.isEmpty() ? getRoamingLocation() + File.separatorChar + "firmwares" : dir;
	}

	/** The optional additional content (board definitions, builtin, firmware_scripts, firmwares). */
	public static File getAdditionalFile() {
		return new File(getRoamingLocation(), "additional");
	}

	public static boolean hasAdditional() {
		return getAdditionalFile().isDirectory();
	}

	/** The firmware servers to try first, from the test-server setting; null when unset. */
	public static ArrayList<String> getTestServersUrl() {
		String servers = System.getProperty(TEST_SERVERS_PROPERTY);
		// Entries are split on commas and not trimmed. "a,b" gives [a, b], while "a, b" gives [a,
		// " b"].
		return servers == null || servers.isEmpty() ? null : new ArrayList<String>(Arrays.asList(servers.split(",")));
	}

	public static void errorDialog(Shell shell, String title, String message, Throwable e) {
		// String.valueOf turns a null message into the text "null".
		IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(e.getMessage()), e);
		plugin.getLog().log(status);
		// syncExec waits until the dialog is closed, so a caller off the UI thread blocks until
		// the user answers.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				ErrorDialog.openError(shell, title, message, status);
			}
		});
	}

	/** The shell of the active workbench window; may be called from any thread. */
	public static Shell getShell() {
		// A one-element array lets the runnable hand its result back through a final local.
		Shell[] shell = new Shell[1];
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				shell[0] = getActiveWorkbenchShell();
			}
		});
		return shell[0];
	}

	/** The shell of the active workbench window, on the UI thread; null when there is none. */
	public static Shell getActiveWorkbenchShell() {
		// Needs a running workbench. The window is null when no workbench window is active.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		return window == null ? null : window.getShell();
	}
}
