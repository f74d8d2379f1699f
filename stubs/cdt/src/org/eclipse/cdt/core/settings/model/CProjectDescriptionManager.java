// Stands in for Eclipse CDT: the project descriptions, kept in memory per project. Writable ones are copies;
// setProjectDescription stores a copy, so what one call sets the next call reads back.
package org.eclipse.cdt.core.settings.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

public final class CProjectDescriptionManager implements ICProjectDescriptionManager {
	public static final String C_LANGUAGE_ID = "org.eclipse.cdt.core.gcc";
	public static final String CPP_LANGUAGE_ID = "org.eclipse.cdt.core.g++";
	public static final String C_NATURE_ID = "org.eclipse.cdt.core.cnature";
	public static final String CC_NATURE_ID = "org.eclipse.cdt.core.ccnature";

	private static final CProjectDescriptionManager INSTANCE = new CProjectDescriptionManager();

	private final Map<IProject, ProjectDescription> stored = new HashMap<>();

	private CProjectDescriptionManager() {
		ResourcesPlugin.getWorkspace().addResourceChangeListener(e -> {
			synchronized (stored) {
				stored.remove(e.getResource());
			}
		}, IResourceChangeEvent.PRE_DELETE);
	}

	public static CProjectDescriptionManager getInstance() {
		return INSTANCE;
	}

	public ICProjectDescription createProjectDescription(IProject project, boolean loadIfExists) {
		ICProjectDescription des = loadIfExists ? getProjectDescription(project, true) : null;
		return des != null ? des : new ProjectDescription(project);
	}

	/**
	 * Null for a project that is not a C/C++ project. The read-only description (write false) is the
	 * stored one itself, as CDT's cached description; a writable one is a copy.
	 */
	public ICProjectDescription getProjectDescription(IProject project, boolean write) {
		synchronized (stored) {
			ProjectDescription des = stored.get(project);
			if (des == null && isCProject(project)) {
				// A C/C++ project met for the first time (e.g. imported): a default description, a
				// static library one when its .cproject names the static library project type.
				des = (ProjectDescription) ManagedBuildManager.createProjectDescription(project,
						cprojectMentions(project, ManagedBuildManager.LIB_PROJECT_TYPE_ID) ? ManagedBuildManager.LIB_PROJECT_TYPE_ID : ManagedBuildManager.EXE_PROJECT_TYPE_ID);
				stored.put(project, des);
			}
			// The description returned for write false is the stored one and accepts changes,
			// which then show in the store at once. CDT's read-only descriptions throw
			// WriteAccessException when changed.
			return des == null || !write ? des : des.copy();
		}
	}

	public void setProjectDescription(IProject project, ICProjectDescription des) throws CoreException {
		synchronized (stored) {
			// Only an in-memory copy is kept. CDT also writes the description to the project's
			// .cproject file.
			stored.put(project, ((ProjectDescription) des).copy());
		}
	}

	private static boolean isCProject(IProject project) {
		try {
			return project.isOpen() && project.hasNature(C_NATURE_ID);
		} catch (CoreException e) {
			return false;
		}
	}

	private static boolean cprojectMentions(IProject project, String text) {
		IFile file = project.getFile(".cproject");
		try {
			return file.getLocation() != null && file.getLocation().toFile().isFile()
					&& new String(java.nio.file.Files.readAllBytes(file.getLocation().toFile().toPath())).contains(text);
		} catch (java.io.IOException e) {
			return false;
		}
	}

	static final class ProjectDescription implements ICProjectDescription {
		private final IProject project;
		private final List<ConfigurationDescription> configurations = new ArrayList<>();

		ProjectDescription(IProject project) {
			this.project = project;
		}

		ProjectDescription copy() {
			ProjectDescription d = new ProjectDescription(project);
			for (ConfigurationDescription c : configurations)
				d.configurations.add(c.copy(d));
			return d;
		}

		public IProject getProject() {
			return project;
		}

		public ICConfigurationDescription[] getConfigurations() {
			return configurations.toArray(new ICConfigurationDescription[0]);
		}

		public ICConfigurationDescription getConfigurationByName(String name) {
			for (ConfigurationDescription c : configurations)
				if (c.getName().equals(name))
					return c;
			return null;
		}

		public ICConfigurationDescription getConfigurationById(String id) {
			for (ConfigurationDescription c : configurations)
				if (c.getId().equals(id))
					return c;
			return null;
		}

		public ICConfigurationDescription createConfiguration(String buildSystemId, CConfigurationData data) {
			// buildSystemId is ignored here. CDT uses it to pick the build system that owns the
			// configuration.
			ConfigurationDescription c = new ConfigurationDescription(this, data);
			// A configuration's root folder starts as the project's only source folder.
			c.sources.add(new CSourceEntry(project.getFullPath(), null, 0));
			configurations.add(c);
			return c;
		}
	}

	static final class ConfigurationDescription implements ICConfigurationDescription, ICFolderDescription {
		private final ProjectDescription project;
		private final CConfigurationData data;
		private final List<ICSourceEntry> sources = new ArrayList<>();
		private final Map<String, String> references = new LinkedHashMap<>();
		/** Language id to kind to entries. */
		private final Map<String, Map<Integer, List<ICLanguageSettingEntry>>> entries = new HashMap<>();

		ConfigurationDescription(ProjectDescription project, CConfigurationData data) {
			this.project = project;
			this.data = data;
		}

		ConfigurationDescription copy(ProjectDescription owner) {
			ConfigurationDescription c = new ConfigurationDescription(owner, data.copy());
			c.sources.addAll(sources);
			c.references.putAll(references);
			entries.forEach((lang, byKind) -> {
				Map<Integer, List<ICLanguageSettingEntry>> m = new HashMap<>();
				byKind.forEach((kind, list) -> m.put(kind, new ArrayList<>(list)));
				c.entries.put(lang, m);
			});
			return c;
		}

		public String getId() {
			return data.getId();
		}

		public String getName() {
			return data.getName();
		}

		public ICConfigurationDescription getConfiguration() {
			return this;
		}

		public ICFolderDescription getRootFolderDescription() {
			return this;
		}

		public ICLanguageSetting[] getLanguageSettings() {
			List<ICLanguageSetting> list = new ArrayList<>();
			list.add(new LanguageSetting(C_LANGUAGE_ID));
			try {
				if (project.getProject().isOpen() && project.getProject().hasNature(CC_NATURE_ID))
					list.add(new LanguageSetting(CPP_LANGUAGE_ID));
			} catch (CoreException e) {
				// no C++ setting for a project whose natures cannot be read
			}
			return list.toArray(new ICLanguageSetting[0]);
		}

		public ICSourceEntry[] getSourceEntries() {
			return sources.toArray(new ICSourceEntry[0]);
		}

		/**
		 * This never throws WriteAccessException, even on the read-only description, unlike CDT.
		 */
		public void setSourceEntries(ICSourceEntry[] newSources) {
			sources.clear();
			sources.addAll(List.of(newSources));
		}

		public Map<String, String> getReferenceInfo() {
			return new LinkedHashMap<>(references);
		}

		public void setReferenceInfo(Map<String, String> refs) {
			references.clear();
			references.putAll(refs);
		}

		public CConfigurationData getConfigurationData() {
			return data;
		}

		private final class LanguageSetting implements ICLanguageSetting {
			private final String languageId;

			LanguageSetting(String languageId) {
				this.languageId = languageId;
			}

			public String getLanguageId() {
				return languageId;
			}

			public List<ICLanguageSettingEntry> getSettingEntriesList(int kind) {
				return new ArrayList<>(entries.getOrDefault(languageId, Map.of()).getOrDefault(kind, List.of()));
			}

			public void setSettingEntries(int kind, List<ICLanguageSettingEntry> list) {
				entries.computeIfAbsent(languageId, l -> new HashMap<>()).put(kind, new ArrayList<>(list));
			}
		}
	}
}
