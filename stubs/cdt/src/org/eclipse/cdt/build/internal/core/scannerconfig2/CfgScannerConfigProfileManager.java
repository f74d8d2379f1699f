// Stands in for Eclipse CDT: the scanner discovery settings of each configuration, kept in memory by
// configuration id (one context per configuration; the "specsFile" provider runs "gcc" until set).
package org.eclipse.cdt.build.internal.core.scannerconfig2;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.build.core.scannerconfig.CfgInfoContext;
import org.eclipse.cdt.build.core.scannerconfig.ICfgScannerConfigBuilderInfo2Set;
import org.eclipse.cdt.make.core.scannerconfig.IScannerConfigBuilderInfo2;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;

public class CfgScannerConfigProfileManager {
	private static final Map<String, Map<CfgInfoContext, IScannerConfigBuilderInfo2>> infos = new HashMap<>();

	public static synchronized ICfgScannerConfigBuilderInfo2Set getCfgScannerConfigBuildInfo(IConfiguration cfg) {
		Map<CfgInfoContext, IScannerConfigBuilderInfo2> map = infos.computeIfAbsent(cfg.getId(), id -> {
			Map<CfgInfoContext, IScannerConfigBuilderInfo2> m = new HashMap<>();
			m.put(new CfgInfoContext(cfg), new Info());
			return m;
		});
		return () -> map;
	}

	private static final class Info implements IScannerConfigBuilderInfo2 {
		private final Map<String, String> runCommands = new HashMap<>(Map.of("specsFile", "gcc"));

		public String getSelectedProfileId() {
			return "org.eclipse.cdt.managedbuilder.core.GCCManagedMakePerProjectProfileC";
		}

		/**
		 * save below is empty, so set run commands live only in memory for this run. CDT's save
		 * persists them with the project's settings.
		 */
		public synchronized String getProviderRunCommand(String providerId) {
			return runCommands.get(providerId);
		}

		public synchronized void setProviderRunCommand(String providerId, String command) {
			runCommands.put(providerId, command);
		}

		public void save() {
		}
	}
}
