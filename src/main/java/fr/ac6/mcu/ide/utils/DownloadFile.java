package fr.ac6.mcu.ide.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Downloads a file over HTTP: from each server in turn (the server's address with the URL's path),
 * then from the URL's own host.
 */
public class DownloadFile {

	private String url;
	private ArrayList<String> servers;

	public DownloadFile(String url, ArrayList<String> servers) {
		this.url = url;
		this.servers = servers;
	}

	/**
	 * @param destDir the folder the file goes to, created if needed
	 * @return the local path of the file; a file already downloaded there is kept
	 * @throws MalformedURLException if the URL is invalid or no server serves the file
	 */
	public String download(String destDir, IProgressMonitor monitor) throws MalformedURLException {
		URL source = new URL(url);
		File dest = new File(destDir, FileUtils.getFileName(source));
		// No request is made for a file already there. Downloads land only through the move below,
		// so one left by this class is whole.
		if (dest.exists())
			return dest.getAbsolutePath();
		dest.getParentFile().mkdirs();
		monitor.subTask("Downloading " + dest.getName());
		ArrayList<String> urls = new ArrayList<String>();
		if (servers != null)
			for (String server : servers)
				urls.add((server.contains("://") ? server : source.getProtocol() + "://" + server).replaceAll("/+$", "") + source.getFile());
		// The URL itself is tried last, after every server.
		urls.add(url);
		IOException failure = null;
		for (String from : urls) {
			Path part = null;
			try {
				URLConnection connection = new URL(from).openConnection();
				// 10 s to connect and 60 s of silence while reading. When either runs out, the
				// next address is tried.
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(60000);
				// Any final status other than 200 fails this address.
				if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException(from + ": HTTP " + ((HttpURLConnection) connection).getResponseCode());
				// Written aside then moved, so a file found in destDir is always complete.
				part = Files.createTempFile(dest.getParentFile().toPath(), dest.getName(), ".part");
				try (InputStream in = connection.getInputStream()) {
					Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
				}
				Files.move(part, dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
				return dest.getAbsolutePath();
			} catch (IOException e) {
				failure = e;
				// The partial file is removed before the next address is tried.
				if (part != null)
					part.toFile().delete();
			}
		}
		// Reached only when every address has failed. The last failure is attached as the cause.
		MalformedURLException e = new MalformedURLException("Cannot download " + url);
		e.initCause(failure);
		throw e;
	}
}
