// Stands in for Eclipse CDT: scanner discovery context of a managed build configuration.
package org.eclipse.cdt.build.core.scannerconfig;

import org.eclipse.cdt.make.core.scannerconfig.InfoContext;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;

public final class CfgInfoContext {
	private final IConfiguration configuration;

	public CfgInfoContext(IConfiguration configuration) {
		this.configuration = configuration;
	}

	public InfoContext toInfoContext() {
		return new InfoContext(null, configuration.getId());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CfgInfoContext && configuration.getId().equals(((CfgInfoContext) o).configuration.getId());
	}

	@Override
	public int hashCode() {
		return configuration.getId().hashCode();
	}
}
