// Stands in for Eclipse CDT: template engine helpers (files, folders, $(KEY) macros).
package org.eclipse.cdt.core.templateengine.process;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class ProcessHelper {
	private static final Pattern MACRO = Pattern.compile("\\$\\(([^)]*)\\)");

	public static String readFromFile(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The keys of the $(KEY) macros in text. */
	public static Set<String> getReplaceKeys(String text) {
		Set<String> keys = new LinkedHashSet<>();
		Matcher m = MACRO.matcher(text);
		while (m.find())
			keys.add(m.group(1));
		return keys;
	}

	/** text with each $(KEY) of keys that valueStore maps replaced by its value. */
	public static String getValueAfterExpandingMacros(String text, Set<String> keys, Map<String, String> valueStore) {
		for (String key : keys)
			if (valueStore.get(key) != null)
				text = text.replace("$(" + key + ")", valueStore.get(key));
		return text;
	}

	/** Creates folder and its missing parents. */
	public static void mkdirs(IProject project, IFolder folder) throws CoreException {
		if (folder.exists())
			return;
		IContainer parent = folder.getParent();
		if (parent instanceof IFolder)
			mkdirs(project, (IFolder) parent);
		folder.create(true, true, null);
	}
}
