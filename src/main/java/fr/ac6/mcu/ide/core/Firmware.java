/*
 * Holds one firmware package entry of a target part, as the definition parser builds it from a
 * firmware element. The copy constructor duplicates every field and gives the copy a define list
 * of its own.
 */
package fr.ac6.mcu.ide.core;

import java.util.ArrayList;

/**
 * A firmware package of a target part: its type ("StdPeriph" or "HAL"), name, download URL, latest
 * version, C defines, and an optional patch (URL and the version it brings).
 */
public class Firmware {

	private String type;
	private String name;
	private String url;
	private String latestVersion;
	private String patch;
	private String patchVersion;
	private ArrayList<CDefine> listCDefines = new ArrayList<CDefine>();

	public Firmware(String type, String name, String url, String latestVersion, String patch, String patchVersion) {
		this.type = type;
		this.name = name;
		this.url = url;
		this.latestVersion = latestVersion;
		this.patch = patch;
		this.patchVersion = patchVersion;
	}

	/**
	 * The copy gets a new define list holding the same CDefine entries, so adding or removing
	 * defines on either object leaves the other's list as it is, while the entries themselves are
	 * shared.
	 */
	public Firmware(Firmware other) {
		this(other.type, other.name, other.url, other.latestVersion, other.patch, other.patchVersion);
		listCDefines.addAll(other.listCDefines);
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLatestVersion() {
		return latestVersion;
	}

	/**
	 * A patch attribute that is absent (null from the parser) and one that is empty both count as
	 * no patch.
	 */
	public boolean hasPatch() {
		return patch != null && !patch.isEmpty();
	}

	public String getPatch() {
		return patch;
	}

	public String getPatchVersion() {
		return patchVersion;
	}

	public ArrayList<CDefine> getListCDefines() {
		return listCDefines;
	}

	public void setListCDefines(ArrayList<CDefine> listCDefines) {
		this.listCDefines = listCDefines;
	}
}
