package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.parser.TargetsParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Generates the files of a new project that no firmware gives: its main program (src/main.c, from
 * the template templates/main.c) and the definition of its custom board.
 */
public class MinimalProjectGenerator {

	/** The CMSIS device header of a series, e.g. stm32f4xx.h. */
	private static final String DEVICE_HEADER = "[a-z0-9]+xx\\.h";

	/** An empty project: a main program that uses no firmware. */
	public static void generateMinimal(IProject project) {
		writeMain(project, "");
	}

	/** A custom board's project: the board has no firmware parts of its own, the main program is made over the firmware put in. */
	public static void generateCustomMinimal(IProject project) {
		// Same as the incomplete-firmware case: the header is searched for in the referenced
		// library projects, then in the project.
		generateIncompleteFirmwareMinimal(project);
	}

	/**
	 * A project whose firmware came through a parent target's script, so no program of the board
	 * came with it: a main program that includes the device header of the firmware put in (in the
	 * project or in the library projects it references).
	 */
	public static void generateIncompleteFirmwareMinimal(IProject project) {
		String include = "";
		try {
			for (IProject p : project.getDescription().getReferencedProjects()) {
				// The first header found wins. Once include is set, later referenced projects are
				// not searched.
				include = include.isEmpty() ? findDeviceHeader(p.getLocation().toFile()) : include;
			}
			// The project itself is searched only when no referenced project gave a header.
			include = include.isEmpty() ? findDeviceHeader(project.getLocation().toFile()) : include;
		} catch (CoreException e) {
			e.printStackTrace();
		}
		// With no header found, the main program gets no include line.
		writeMain(project, include.isEmpty() ? "" : "#include \"" + include + "\"\n");
	}

	/** The custom board's definition, "<board name in lower case>.xml" in the project root, in the catalogue's format. */
	public static void generateCustomBoardDefinition(IProject project) {
		// Needs managed build info whose toolchain has the board option set. Its value names the
		// board.
		String boardName = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration().getToolChain()
				.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board").getValue().toString();
		Board board = MCUIdeResources.getInstance().getBoard(boardName);
		// The file name is lower case: a board named "MyBoard" gives "myboard.xml".
		IFile file = project.getFile(board.getName().toLowerCase() + ".xml");
		try {
			TargetsParser.writeBoard(board, file.getLocation().toFile());
			// Refresh so the workspace sees the file written through java.io.
			file.refreshLocal(IResource.DEPTH_ZERO, null);
		} catch (ParserConfigurationException | TransformerException | CoreException e) {
			e.printStackTrace();
		}
	}

	private static void writeMain(IProject project, String include) {
		try {
			String template = Files.readString(new File(MCUIdePlugin.getResourceLocation(), MCUIdeResources.TEMPLATES_DIR + File.separator + "main.c").toPath());
			// The placeholder is replaced together with its newline, so an empty include leaves no
			// blank line.
			write(project.getFolder("src").getFile("main.c"), template.replace("${include}\n", include));
		} catch (URISyntaxException | IOException e) {
			e.printStackTrace();
		}
	}

	/** The name of the first device header found under dir, "" if none. */
	private static String findDeviceHeader(File dir) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			// Depth first in listFiles order, which is unsorted, so with several headers which one
			// is found can vary. "stm32f4xx.h" matches, "stm32f4xx_hal.h" does not.
			String header = files[i].isDirectory() ? findDeviceHeader(files[i]) : files[i].getName().matches(DEVICE_HEADER) ? files[i].getName() : "";
			if (!header.isEmpty()) {
				return header;
			}
		}
		return "";
	}

	private static void write(IFile file, String content) {
		try {
			// getBytes uses the platform's default charset.
			ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes());
			if (file.exists()) {
				// force=true writes even when the workspace copy is out of sync with disk.
				// keepHistory=false keeps no local history.
				file.setContents(in, true, false, null);
			} else {
				file.create(in, true, null);
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
}
