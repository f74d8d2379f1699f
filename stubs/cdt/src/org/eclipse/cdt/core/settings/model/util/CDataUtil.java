// Stands in for Eclipse CDT: settings helpers.
package org.eclipse.cdt.core.settings.model.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.settings.model.CSourceEntry;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.core.runtime.IPath;

public class CDataUtil {
	/**
	 * Source entries with the resource at fullPath excluded from (or put back into) the build: an
	 * exclusion pattern, relative to each source folder holding it, is added (or removed); a source
	 * folder that is the resource itself is dropped when excluded; a resource put back that no source
	 * folder holds becomes a source folder.
	 */
	public static ICSourceEntry[] setExcluded(IPath fullPath, boolean isFolder, boolean excluded, ICSourceEntry[] entries) {
		List<ICSourceEntry> result = new ArrayList<>();
		boolean held = false;
		for (ICSourceEntry entry : entries) {
			IPath root = entry.getFullPath();
			if (!root.isPrefixOf(fullPath)) {
				result.add(entry);
				continue;
			}
			if (root.equals(fullPath)) {
				held = true;
				if (!excluded)
					result.add(entry);
				continue;
			}
			IPath pattern = fullPath.removeFirstSegments(root.segmentCount());
			List<IPath> patterns = new ArrayList<>(Arrays.asList(entry.getExclusionPatterns()));
			patterns.remove(pattern);
			if (excluded)
				patterns.add(pattern);
			else
				held = true;
			result.add(new CSourceEntry(root, patterns.toArray(new IPath[0]), entry.getFlags()));
		}
		if (!excluded && !held)
			result.add(new CSourceEntry(fullPath, null, 0));
		return result.toArray(new ICSourceEntry[0]);
	}
}
