// Stands in for Eclipse CDT: a managed build configuration; it is also the data of its configuration description.
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IToolChain;

public class Configuration extends CConfigurationData implements IConfiguration {
	private final String id;
	private String name;
	private final ToolChain toolChain;
	private String artifactName;
	private boolean managedBuildOn = true;

	/** A configuration of a project type, as defined for CDT. */
	public Configuration(String id, String name, ToolChain toolChain) {
		this.id = id;
		this.name = name;
		this.toolChain = new ToolChain(toolChain);
	}

	/** A project's configuration made from cloneConfig. */
	public Configuration(ManagedProject managedProject, Configuration cloneConfig, String id, boolean cloneChildren, boolean temporary) {
		// The project, cloneChildren and temporary are ignored here, unlike CDT's clone
		// constructor.
		this(id, cloneConfig.name, cloneConfig.toolChain);
		this.artifactName = cloneConfig.artifactName;
		this.managedBuildOn = cloneConfig.managedBuildOn;
	}

	@Override
	public CConfigurationData copy() {
		return new Configuration(null, this, id, true, false);
	}

	public CConfigurationData getConfigurationData() {
		return this;
	}

	/** The description holds this configuration as its data: nothing else links them. */
	public void setConfigurationDescription(ICConfigurationDescription description) {
	}

	/** The artifact name is kept in the configuration; there is nothing else to export. */
	public void exportArtifactInfo() {
	}

	public IBuilder getEditableBuilder() {
		return new IBuilder() {
			public void setManagedBuildOn(boolean on) {
				managedBuildOn = on;
			}
		};
	}

	public void setArtifactName(String artifactName) {
		this.artifactName = artifactName;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public IToolChain getToolChain() {
		return toolChain;
	}
}
