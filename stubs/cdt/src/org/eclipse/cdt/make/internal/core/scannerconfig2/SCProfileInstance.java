// Stands in for Eclipse CDT: a scanner discovery profile as used by one project; its collector keeps nothing.
package org.eclipse.cdt.make.internal.core.scannerconfig2;

import org.eclipse.cdt.make.core.scannerconfig.IScannerInfoCollector;
import org.eclipse.cdt.make.core.scannerconfig.IScannerInfoCollectorCleaner;
import org.eclipse.core.resources.IProject;

public class SCProfileInstance {
	private static class Collector implements IScannerInfoCollector, IScannerInfoCollectorCleaner {
		/**
		 * Empty here; CDT's collectors clear the project's discovered entries.
		 */
		public void deleteAll(IProject project) {
		}
	}

	private final IScannerInfoCollector collector = new Collector();

	public IScannerInfoCollector getScannerInfoCollector() {
		return collector;
	}
}
