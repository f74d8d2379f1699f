package fr.ac6.mcu.ide.utils;

import fr.ac6.mcu.ide.MCUIdeResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/** File helpers: downloads, names and versions, copies. */
public class FileUtils {

	/** Downloads url into dir from the catalogue's servers; see {@link DownloadFile}. */
	public static String download(String url, String dir) throws IOException {
		return download(url, dir, new NullProgressMonitor());
	}

	public static String download(String url, String dir, IProgressMonitor monitor) throws IOException {
		return new DownloadFile(url, MCUIdeResources.getInstance().getListServers()).download(dir, monitor);
	}

	/** The last segment of a path. */
	public static String getFileName(String path) {
		// Both '/' and '\' count as separators. With neither, lastIndexOf gives -1 and the whole
		// string is returned; a trailing separator gives "".
		return path.substring(path.replace('\\', '/').lastIndexOf('/') + 1);
	}

	public static String getFileName(URL url) {
		// URL.getPath leaves out the query, so ".../f.zip?x=1" gives "f.zip".
		return getFileName(url.getPath());
	}

	/** The version ending a firmware folder's name, e.g. "1.8.0" for "STM32F4xx_DSP_StdPeriph_Lib_V1.8.0"; "" if none. */
	public static String getDirVersion(File dir) {
		// At least two dot-separated numbers at the very end: "Lib_V1.8" gives "1.8", "lib2" gives
		// "".
		Matcher matcher = Pattern.compile("[0-9]+(\\.[0-9]+)+$").matcher(dir.getName());
		return matcher.find() ? matcher.group() : "";
	}

	public static boolean rename(File from, File to) {
		// Reports failure by returning false rather than by throwing.
		return from.renameTo(to);
	}

	/** Copies file to the project's root folder. */
	public static void copyFileIntoProject(File file, IProject project) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			IFile target = project.getFile(file.getName());
			if (target.exists())
				target.setContents(in, true, false, null);
			else
				target.create(in, true, null);
		} catch (CoreException e) {
			// Workspace errors come out as IOException, so callers handle a single exception type.
			throw new IOException(e);
		}
	}

	/** A temporary copy of file, deleted when the program ends. */
	public static File createTmpFile(File file) throws IOException {
		// The original name becomes the suffix so the extension is kept: "a.svd" gives
		// "mcu<digits>a.svd".
		File tmp = File.createTempFile("mcu", file.getName());
		tmp.deleteOnExit();
		Files.copy(file.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return tmp;
	}

	/** Copies the content of folder src into folder dest (created if needed), stopping when the monitor is cancelled. */
	public static void copyContentFolderInto(File src, File dest, IProgressMonitor monitor) throws IOException {
		copy(src, dest, monitor, false);
	}

	/** As copyContentFolderInto, also showing each file and one unit of work per file on the monitor. */
	public static void copyContentFolderInto_Monitor(File src, File dest, IProgressMonitor monitor) throws IOException {
		copy(src, dest, monitor, true);
	}

	private static void copy(File src, File dest, IProgressMonitor monitor, boolean report) throws IOException {
		dest.mkdirs();
		for (File file : src.listFiles()) {
			// Checked before each entry, so after a cancel the files copied so far stay in place.
			if (monitor.isCanceled())
				return;
			File to = new File(dest, file.getName());
			if (file.isDirectory()) {
				copy(file, to, monitor, report);
			} else {
				if (report)
					monitor.subTask(file.getName());
				Files.copy(file.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
				// One unit per file and none per folder, so the total given to beginTask should
				// count files only.
				if (report)
					monitor.worked(1);
			}
		}
	}
}
