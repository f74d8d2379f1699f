package fr.ac6.mcu.ide.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/** Extraction of firmware archives (zip). */
public class ZipUtils {

	/** Extracts every entry of the archive into destDir. */
	public static void extract(String zipPath, String destDir) throws IOException {
		extract(zipPath, destDir, true, new NullProgressMonitor());
	}

	private static void extract(String zipPath, String destDir, boolean overwrite, IProgressMonitor monitor) throws IOException {
		monitor.subTask("Extracting " + new File(zipPath).getName());
		try (ZipFile zip = new ZipFile(zipPath)) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				File file = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else if (overwrite || !file.exists()) {
					// Entries can come without entries for their folders, so parents are made
					// here.
					file.getParentFile().mkdirs();
					try (InputStream in = zip.getInputStream(entry)) {
						Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
	}

	/**
	 * Extracts a firmware archive into destDir.
	 * @return its root entry (the firmware folder, or an installer file), relative to destDir
	 */
	public static String extractLib(String zipPath, String destDir, IProgressMonitor monitor) {
		try {
			extract(zipPath, destDir, true, monitor);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The root is read even when extraction failed, so a non-null result does not mean files
		// were extracted.
		return readRootdir(zipPath);
	}

	/**
	 * Extracts a patch archive (a tree rooted at the firmware folder's name) over the firmware in destDir.
	 * @param overwrite whether the patch's files replace those already there
	 * @return the patch's root folder, null when it cannot be extracted
	 */
	public static String extractPatch(String zipPath, String destDir, boolean overwrite, IProgressMonitor monitor) {
		try {
			extract(zipPath, destDir, overwrite, monitor);
			return readRootdir(zipPath);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** @return the first path segment of the archive's first entry, null when the archive cannot be read */
	public static String readRootdir(String zipPath) {
		try (ZipFile zip = new ZipFile(zipPath)) {
			// Only the first entry is read, so the archive is taken to have one top folder:
			// "Lib_V1/src/a.c" gives "Lib_V1".
			return zip.entries().nextElement().getName().split("/")[0];
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
