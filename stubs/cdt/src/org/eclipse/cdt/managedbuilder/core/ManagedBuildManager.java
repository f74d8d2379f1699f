// Stands in for Eclipse CDT: managed build. Knows the toolchain and project types that the plug-in
// defines for CDT (cross GCC toolchain; executable and static library, each with Debug and Release).
package org.eclipse.cdt.managedbuilder.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.cdt.core.settings.model.CProjectDescriptionManager;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.cdt.managedbuilder.internal.core.ToolChain;
import org.eclipse.core.resources.IProject;

public class ManagedBuildManager {
	public static final String TOOLCHAIN_ID = "fr.ac6.managedbuild.toolchain.gnu.cross.base";
	public static final String EXE_PROJECT_TYPE_ID = "fr.ac6.managedbuild.target.gnu.cross.exe";
	public static final String LIB_PROJECT_TYPE_ID = "fr.ac6.managedbuild.target.gnu.cross.lib";
	public static final String CFG_DATA_PROVIDER_ID = "org.eclipse.cdt.managedbuilder.core.configurationDataProvider";

	private static final String OPTION = "fr.ac6.managedbuild.option.gnu.cross.";
	private static final AtomicInteger childIds = new AtomicInteger();

	public static IToolChain getExtensionToolChain(String id) {
		// Only the plug-in's toolchain is known here; CDT looks the id up among all registered
		// toolchains.
		if (!TOOLCHAIN_ID.equals(id))
			return null;
		Map<String, String> options = new LinkedHashMap<>();
		options.put(OPTION + "board", "");
		options.put(OPTION + "mcu", "");
		options.put(OPTION + "prefix", "arm-none-eabi-");
		options.put(OPTION + "fpu", "");
		options.put(OPTION + "floatabi", "");
		return new ToolChain(id, options);
	}

	public static IProjectType getProjectType(String id) {
		if (!EXE_PROJECT_TYPE_ID.equals(id) && !LIB_PROJECT_TYPE_ID.equals(id))
			return null;
		String name = EXE_PROJECT_TYPE_ID.equals(id) ? "Executable" : "Static Library";
		return new IProjectType() {
			public String getId() {
				return id;
			}

			public String getName() {
				return name;
			}
		};
	}

	/** The Debug and Release configurations of that project type on that toolchain. */
	public static IConfiguration[] getExtensionConfigurations(IToolChain toolChain, IProjectType projectType) {
		return new IConfiguration[] {
				new Configuration(projectType.getId() + ".debug", "Debug", (ToolChain) toolChain),
				new Configuration(projectType.getId() + ".release", "Release", (ToolChain) toolChain) };
	}

	public static String calculateChildId(String superId, String suffix) {
		// A counter gives the suffix here, where CDT uses a random number.
		return superId + "." + (suffix != null ? suffix : String.valueOf(childIds.incrementAndGet()));
	}

	/** Null unless the project is a C/C++ project with managed build configurations. */
	public static IManagedBuildInfo getBuildInfo(IProject project) {
		ICProjectDescription des = CProjectDescriptionManager.getInstance().getProjectDescription(project, false);
		if (des == null)
			return null;
		ManagedProject managedProject = new ManagedProject(des);
		if (managedProject.getConfigurations().length == 0)
			return null;
		return new IManagedBuildInfo() {
			public IManagedProject getManagedProject() {
				return managedProject;
			}

			public IConfiguration getDefaultConfiguration() {
				return managedProject.getConfigurations()[0];
			}
		};
	}

	public static IConfiguration getConfigurationForDescription(ICConfigurationDescription cfgDes) {
		return cfgDes != null && cfgDes.getConfigurationData() instanceof IConfiguration ? (IConfiguration) cfgDes.getConfigurationData() : null;
	}

	public static IOption setOption(IConfiguration config, IToolChain holder, IOption option, String value) {
		try {
			option.setValue(value);
		} catch (BuildException e) {
			e.printStackTrace();
		}
		return option;
	}

	/** The build information lives in the project's description, which keeps it already. */
	public static boolean saveBuildInfo(IProject project, boolean force) {
		// Writes nothing, unlike CDT, which saves the build settings to the project.
		return getBuildInfo(project) != null;
	}

	/**
	 * Stand-in helper (what CDT's project wizard does): a description of the project with one
	 * configuration per configuration of the project type on the plug-in's toolchain.
	 */
	public static ICProjectDescription createProjectDescription(IProject project, String projectTypeId) {
		ICProjectDescription des = CProjectDescriptionManager.getInstance().createProjectDescription(project, false);
		ManagedProject managedProject = new ManagedProject(des);
		for (IConfiguration cf : getExtensionConfigurations(getExtensionToolChain(TOOLCHAIN_ID), getProjectType(projectTypeId))) {
			Configuration config = new Configuration(managedProject, (Configuration) cf, calculateChildId(cf.getId(), null), false, true);
			config.setConfigurationDescription(des.createConfiguration(CFG_DATA_PROVIDER_ID, config.getConfigurationData()));
		}
		return des;
	}
}
