/*
 * Stand-in for the Eclipse IDE's own start (the eclipse executable and its IDE application): the real
 * Eclipse IDE workbench (IDEWorkbenchAdvisor) on the embedded Equinox of EclipseLauncher, with the
 * plug-in and the CDT stand-in bundle installed. Usage: java host.Ide [folder of workspace and settings]
 */
package host;

import java.io.File;
import java.util.Map;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.application.IDEWorkbenchAdvisor;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

public class Ide {

	public static void main(String[] args) throws Exception {
		Framework fw = launch(new File(args.length > 0 ? args[0] : "target/ide"));
		int r = -1;
		try {
			r = run(null);
		} finally {
			EclipseLauncher.stop(fw);
			System.exit(r == PlatformUI.RETURN_OK ? 0 : 1);
		}
	}

	/** Starts the framework with every bundle, and the application context the IDE workbench asks for. */
	public static Framework launch(File dir) throws Exception {
		System.setProperty("launcher.bundles", System.getProperty("launcher.bundles", "stubs/cdt"));
		Framework fw = EclipseLauncher.launch(dir, Map.of(
				"org.osgi.framework.system.packages.extra", "org.w3c.css.sac;version=1.3.0,org.w3c.css.sac.helpers;version=1.3.0,"
						+ "javax.servlet,javax.servlet.http,javax.servlet.jsp,org.apache.commons.beanutils,org.jdom,org.jdom.input",
				"launcher.stubs", "org.apache.batik.css;1.17.0"));
		// Application arguments are always empty and every branding value is null here, unlike the
		// Eclipse launcher, which passes the command line and the product's branding.
		fw.getBundleContext().registerService(IApplicationContext.class, new IApplicationContext() {
			public Map getArguments() { return Map.of(IApplicationContext.APPLICATION_ARGS, new String[0]); }
			public void applicationRunning() {}
			public String getBrandingApplication() { return null; }
			public String getBrandingName() { return null; }
			public String getBrandingDescription() { return null; }
			public String getBrandingId() { return null; }
			public String getBrandingProperty(String key) { return null; }
			public Bundle getBrandingBundle() { return null; }
			public void setResult(Object result, IApplication application) {}
		}, null);
		for (Bundle b : fw.getBundleContext().getBundles())
			if (b.getState() == Bundle.INSTALLED) System.err.println("UNRESOLVED " + b);
		return fw;
	}

	/** Runs the IDE workbench on this thread until it closes; started is run once the workbench is up. */
	public static int run(Runnable started) {
		Display display = PlatformUI.createDisplay();
		return PlatformUI.createAndRunWorkbench(display, new IDEWorkbenchAdvisor() {
			@Override
			public void postStartup() {
				super.postStartup();
				if (started != null) started.run();
			}
		});
	}
}
