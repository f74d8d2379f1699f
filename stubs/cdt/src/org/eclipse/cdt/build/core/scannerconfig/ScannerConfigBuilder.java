// Stands in for Eclipse CDT: runs scanner discovery for a configuration (nothing to discover here).
package org.eclipse.cdt.build.core.scannerconfig;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.IProgressMonitor;

public class ScannerConfigBuilder {
	public static int build(IConfiguration cfg, int flags, IProgressMonitor monitor) {
		return 0;
	}
}
