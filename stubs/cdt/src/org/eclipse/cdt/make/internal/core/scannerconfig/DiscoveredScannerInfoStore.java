// Stands in for Eclipse CDT: the store of discovered scanner information, kept in memory.
package org.eclipse.cdt.make.internal.core.scannerconfig;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.make.core.scannerconfig.InfoContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class DiscoveredScannerInfoStore {
	private static final DiscoveredScannerInfoStore INSTANCE = new DiscoveredScannerInfoStore();

	private final Map<InfoContext, DiscoveredPathInfo> states = new HashMap<>();

	public static DiscoveredScannerInfoStore getInstance() {
		return INSTANCE;
	}

	/**
	 * project is ignored and the state is kept only in memory, unlike CDT, which persists it.
	 */
	public synchronized void saveDiscoveredScannerInfoToState(IProject project, InfoContext context, DiscoveredPathInfo info) throws CoreException {
		states.put(context, info);
	}
}
