// Stands in for Eclipse CDT: per-project indexer preferences, kept in memory (no indexer runs).
package org.eclipse.cdt.internal.core.pdom.indexer;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IProject;

public class IndexerPreferences {
	private static final Map<IProject, Integer> scopes = new HashMap<>();
	private static final Map<IProject, Properties> properties = new HashMap<>();

	public static synchronized void setScope(IProject project, int scope) {
		scopes.put(project, scope);
	}

	public static synchronized Properties getProperties(IProject project) {
		Properties p = new Properties();
		p.putAll(properties.getOrDefault(project, new Properties()));
		return p;
	}

	public static synchronized void setProperties(IProject project, int scope, Properties props) {
		setScope(project, scope);
		Properties p = new Properties();
		p.putAll(props);
		properties.put(project, p);
	}
}
