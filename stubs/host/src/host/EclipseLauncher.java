/*
 * Stand-in for the Eclipse launcher (eclipse.exe / org.eclipse.equinox.launcher) of the host IDE:
 * starts Equinox from a plain main() and installs every OSGi bundle found on java.class.path and in
 * the system property "launcher.bundles" (jars and folders with a META-INF/MANIFEST.MF). The bundles
 * load their classes from the application class loader.
 */
package host;

import java.io.*;
import java.util.*;
import java.util.jar.*;
import org.osgi.framework.*;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.*;
import org.eclipse.osgi.launch.EquinoxFactory;

public class EclipseLauncher {
	static final Map<String, Bundle> BY_PATH = new HashMap<>();
	static final Deque<Bundle> STARTED = new ArrayDeque<>();

	/** FrameworkUtil.getBundle(appLoadedClass): registered in META-INF/services/org.osgi.framework.connect.FrameworkUtilHelper. */
	public static class Helper implements FrameworkUtilHelper {
		public Optional<Bundle> getBundle(Class<?> c) {
			var cs = c.getProtectionDomain().getCodeSource();
			return Optional.ofNullable(cs == null ? null : BY_PATH.get(new File(cs.getLocation().getPath()).getAbsolutePath()));
		}
	}

	/** extra: more framework properties, plus "launcher.stubs" = "bsn;version,..." empty bundles standing in for plain jars. */
	public static Framework launch(File dir, Map<String, String> extra) throws Exception {
		Map<String, String> p = new HashMap<>(extra);
		String stubs = p.remove("launcher.stubs");
		p.put("osgi.parentClassloader", "app"); // boot delegation goes to the app class loader ...
		p.put("org.osgi.framework.bootdelegation", "*"); // ... for all packages: main() and bundles share the same classes
		p.put("osgi.instance.area", new File(dir, "ws").toURI().toString());
		p.put("osgi.configuration.area", new File(dir, "cfg").toURI().toString());
		p.putIfAbsent("osgi.user.area", new File(dir, "user").toURI().toString());
		Framework fw = new EquinoxFactory().newFramework(p);
		fw.start();
		BundleContext ctx = fw.getBundleContext();
		// Every bundle found on the class path and in launcher.bundles is installed, and all are
		// later started eagerly and transiently, unlike the Eclipse launcher, which installs the
		// bundles listed in osgi.bundles of config.ini and starts them by start level.
		String path = System.getProperty("java.class.path") + File.pathSeparator + System.getProperty("launcher.bundles", "");
		for (String e : path.split(File.pathSeparator)) {
			File f = new File(e).getAbsoluteFile();
			Manifest mf = null;
			if (e.isEmpty() || BY_PATH.containsKey(f.getPath())) continue;
			if (f.isFile()) try (var jf = new JarFile(f)) { mf = jf.getManifest(); }
			else if (new File(f, "META-INF/MANIFEST.MF").isFile())
				try (var in = new FileInputStream(new File(f, "META-INF/MANIFEST.MF"))) { mf = new Manifest(in); }
			String bsn = mf == null ? null : mf.getMainAttributes().getValue("Bundle-SymbolicName");
			if (bsn != null) BY_PATH.put(f.getPath(), bsn.startsWith("org.eclipse.osgi;") || bsn.equals("org.eclipse.osgi") ? fw
					: ctx.installBundle("reference:" + f.toURI()));
		}
		for (String s : stubs == null ? new String[0] : stubs.split(",")) {
			Manifest m = new Manifest();
			m.getMainAttributes().putValue("Manifest-Version", "1.0");
			m.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
			m.getMainAttributes().putValue("Bundle-SymbolicName", s.split(";")[0]);
			m.getMainAttributes().putValue("Bundle-Version", s.split(";")[1]);
			var out = new ByteArrayOutputStream();
			new JarOutputStream(out, m).close();
			ctx.installBundle("stub:" + s, new ByteArrayInputStream(out.toByteArray()));
		}
		fw.adapt(FrameworkWiring.class).resolveBundles(null);
		// Lazy activation never triggers (classes come from the app loader), so start everything eagerly:
		// SCR and the event admin first, then every bundle after the bundles it wires to.
		// Transiently: a run ended by a signal leaves no start marks for the framework to act on at the next launch.
		Set<Bundle> done = new HashSet<>();
		for (Bundle b : ctx.getBundles())
			if (Set.of("org.apache.felix.scr", "org.eclipse.equinox.event").contains(b.getSymbolicName())) start(b, done);
		for (Bundle b : ctx.getBundles()) start(b, done);
		return fw;
	}

	static void start(Bundle b, Set<Bundle> done) {
		BundleWiring w = b.adapt(BundleWiring.class);
		if (w == null || !done.add(b) || (w.getRevision().getTypes() & BundleRevision.TYPE_FRAGMENT) != 0) return;
		for (BundleWire wire : w.getRequiredWires(null)) start(wire.getProvider().getBundle(), done);
		try { b.start(Bundle.START_TRANSIENT); STARTED.push(b); } catch (BundleException e) { System.err.println("start failed " + b + ": " + e); }
	}

	/** Stop in reverse start order (framework order would stop core.jobs before core.resources), then the framework. */
	public static void stop(Framework fw) throws Exception {
		while (!STARTED.isEmpty()) try { STARTED.pop().stop(); } catch (BundleException e) { System.err.println(e); }
		fw.stop();
		fw.waitForStop(10_000);
	}
}
