// Stands in for Eclipse CDT: what scanner discovery information belongs to (a project, a configuration).
package org.eclipse.cdt.make.core.scannerconfig;

import java.util.Objects;

import org.eclipse.core.resources.IProject;

public final class InfoContext {
	private final IProject project;
	private final String instanceId;

	public InfoContext(IProject project, String instanceId) {
		this.project = project;
		this.instanceId = instanceId;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof InfoContext && Objects.equals(project, ((InfoContext) o).project) && Objects.equals(instanceId, ((InfoContext) o).instanceId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(project, instanceId);
	}
}
