package fr.ac6.mcu.firmware.core;

import fr.ac6.mcu.ide.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * A firmware script: a text file of sections, "#" starts a comment line.
 * <pre>
 * [library]            firmware parts of the library (static library project, or the project itself)
 * [project]            parts of the application project
 * [bare]               parts of a bare project
 * [symbols]            symbols always defined
 * [exclude]            paths excluded from the build in the application project
 * [libexclude]         paths excluded from the build in the library project
 * [library NAME] ...   the same for the optional component NAME (a driver or utility folder name)
 * </pre>
 * A part is "from" or "from -> to": a file or folder of the firmware (else of an additional
 * location) copied to "to" (default: "from") in the project. Excluded paths are project paths.
 */
public class FirmwareScript {

	private File file;
	private Map<String, List<String>> sections = new HashMap<String, List<String>>();

	public FirmwareScript(File file) {
		this.file = file;
		try {
			// Lines before the first header go to this list. It is never stored in sections, so
			// they are dropped.
			List<String> section = new ArrayList<String>();
			for (String line : Files.readAllLines(file.toPath())) {
				line = line.trim();
				if (line.startsWith("[") && line.endsWith("]")) {
					// Inner blanks collapse to one space, so "[library   NAME]" gives the key
					// "library NAME" that get() builds.
					String name = line.substring(1, line.length() - 1).trim().replaceAll("\\s+", " ");
					// A header seen twice adds to the same section instead of replacing it.
					if (!sections.containsKey(name)) {
						sections.put(name, new ArrayList<String>());
					}
					section = sections.get(name);
				} else if (!line.isEmpty() && !line.startsWith("#")) {
					section.add(line);
				}
			}
		} catch (IOException e) {
			// readAllLines fails before the loop, so the script keeps no sections and every get()
			// returns an empty list.
			e.printStackTrace();
		}
	}

	public File getFile() {
		return file;
	}

	/** The auto library parts into the static library project. */
	public void populateAutoLibrary(String firmware, String[] additional, IProject libProject) {
		copy(firmware, additional, get("library", null), libProject);
	}

	/** The parts of the chosen components into the static library project. */
	public void populateAddLibrary(String firmware, String[] additional, ArrayList<String> components, IProject libProject) {
		List<String> parts = get("library", components);
		// Keeps only the component parts that the plain [library] section does not already bring,
		// since populateAutoLibrary copies those.
		parts.removeAll(get("library", null));
		copy(firmware, additional, parts, libProject);
	}

	/** The library parts and those of the chosen components into the project itself. */
	public void populateLibrary(String firmware, String[] additional, ArrayList<String> components, IProject project) {
		copy(firmware, additional, get("library", components), project);
	}

	/** The application parts (and those of the chosen components) into the project. */
	public void populateProject(String firmware, String[] additional, ArrayList<String> components, IProject project) {
		copy(firmware, additional, get("project", components), project);
	}

	public void populateBareProject(String firmware, String[] additional, IProject project) {
		copy(firmware, additional, get("bare", null), project);
	}

	public ArrayList<String> getListAutoSymbols() {
		return get("symbols", null);
	}

	/** The symbols of the chosen components. */
	public ArrayList<String> getListCompSymbols(ArrayList<String> components) {
		ArrayList<String> symbols = get("symbols", components);
		// Only the component symbols that the plain [symbols] section does not already define.
		symbols.removeAll(get("symbols", null));
		return symbols;
	}

	/** The existing resources to exclude from the build, for the project and for the library project (one list when both are the same). */
	public Map<IProject, ArrayList<IResource>> getExcluded(IProject project, IProject libProject, ArrayList<String> components) {
		Map<IProject, ArrayList<IResource>> map = new HashMap<IProject, ArrayList<IResource>>();
		map.put(project, resources(project, get("exclude", components)));
		// When libProject is the project itself, its libexclude resources join the same list
		// instead of replacing it.
		if (map.containsKey(libProject)) {
			map.get(libProject).addAll(resources(libProject, get("libexclude", components)));
		} else {
			map.put(libProject, resources(libProject, get("libexclude", components)));
		}
		return map;
	}

	/** The lines, without duplicates, of a section and of that section for each component (none when components is null). */
	private ArrayList<String> get(String kind, List<String> components) {
		// The plain section comes first, then the component sections in the given order. A line
		// keeps the place of its first occurrence.
		List<String> keys = new ArrayList<String>(List.of(kind));
		if (components != null) {
			for (String component : components) {
				keys.add(kind + " " + component);
			}
		}
		ArrayList<String> lines = new ArrayList<String>();
		for (String key : keys) {
			for (String line : sections.getOrDefault(key, List.of())) {
				if (!lines.contains(line)) {
					lines.add(line);
				}
			}
		}
		return lines;
	}

	private static ArrayList<IResource> resources(IProject project, List<String> paths) {
		ArrayList<IResource> resources = new ArrayList<IResource>();
		for (String path : paths) {
			// A path that is neither a folder nor a file on disk gives no resource.
			File f = new File(project.getLocation().toFile(), path);
			if (f.isDirectory()) {
				resources.add(project.getFolder(path));
			} else if (f.isFile()) {
				resources.add(project.getFile(path));
			}
		}
		return resources;
	}

	private static void copy(String firmware, String[] additional, List<String> parts, IProject project) {
		File root = project.getLocation().toFile();
		for (String part : parts) {
			// Without "->" the whole line is the source. Text after a second arrow is ignored.
			String[] fromTo = part.split("->");
			String from = fromTo[0].trim();
			File source = new File(firmware, from);
			// The firmware comes first, then each additional location in order, and the first
			// location that has the part wins. If none has it, source stays on the last location
			// tried.
			for (int i = 0; additional != null && i < additional.length && !source.exists(); i++) {
				source = new File(additional[i], from);
			}
			File target = new File(root, fromTo.length > 1 ? fromTo[1].trim() : from);
			try {
				if (source.isDirectory()) {
					// A folder part copies its content into the target, not the folder itself.
					FileUtils.copyContentFolderInto(source, target, new NullProgressMonitor());
				} else {
					// a missing part fails in the copy, with no folder made for it
					if (source.isFile()) {
						target.getParentFile().mkdirs();
					}
					Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (IOException e) {
				// A failed part is printed and the remaining parts are still copied.
				e.printStackTrace();
			}
		}
		try {
			// Refresh so the workspace sees the files written through java.io.
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
}
