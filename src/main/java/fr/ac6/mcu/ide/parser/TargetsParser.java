package fr.ac6.mcu.ide.parser;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.CDefine;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.core.Memory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a board definition file. Its root holds, in any order:
 * <pre>
 * &lt;server url="..."/&gt;
 * &lt;family id="..." name="..." [parent="series id"] [svd="file.svd"]&gt; firmware*, cdefine* &lt;/family&gt;
 * &lt;mcu id="..." name="..." family="series id" core="..." package="..." [fpu="fpv4-sp-d16"] [svd="file.svd"]&gt;
 *     memory* (name, size, address), firmware*, cdefine* &lt;/mcu&gt;
 * &lt;board id="..." name="..." mcu="mcu id" dbgdev="..." dbgif="..." [tested="true"]&gt; firmware*, cdefine* &lt;/board&gt;
 * &lt;firmware type="StdPeriph|HAL" name="..." url="..." version="..." [patch="url" patchversion="..."]&gt; cdefine* &lt;/firmware&gt;
 * &lt;cdefine name="..." value="..."/&gt;
 * </pre>
 */
public class TargetsParser {

	private File defFile;
	private ArrayList<Family> listFamilies = new ArrayList<Family>();
	private ArrayList<Mcu> listMcus = new ArrayList<Mcu>();
	private ArrayList<Board> listBoards = new ArrayList<Board>();
	private ArrayList<String> listServers = new ArrayList<String>();

	public TargetsParser(String defFilePath) {
		defFile = new File(defFilePath);
	}

	public void parse() throws ParserConfigurationException, SAXException, IOException {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(defFile).getDocumentElement();
		for (Element e : children(root, null)) {
			switch (e.getTagName()) {
			case "server":
				listServers.add(e.getAttribute("url"));
				break;
			case "family":
				listFamilies.add(read(e, new Family(e.getAttribute("id"), e.getAttribute("name"), attr(e, "parent"), svd(e))));
				break;
			case "mcu":
				Mcu mcu = new Mcu(e.getAttribute("id"), e.getAttribute("name"), e.getAttribute("family"), e.getAttribute("core"),
						e.getAttribute("package"), attr(e, "fpu"), svd(e));
				for (Element m : children(e, "memory")) {
					mcu.getListMemories().add(new Memory(m.getAttribute("name"), m.getAttribute("size"), m.getAttribute("address")));
				}
				listMcus.add(read(e, mcu));
				break;
			case "board":
				Board board = new Board(e.getAttribute("id"));
				board.setName(e.getAttribute("name"));
				board.setMcuId(e.getAttribute("mcu"));
				board.setDbgDEV(e.getAttribute("dbgdev"));
				board.setDbgIF(e.getAttribute("dbgif"));
				board.setTested(Boolean.parseBoolean(e.getAttribute("tested")));
				board.setDefFile(defFile);
				listBoards.add(read(e, board));
				break;
			}
		}
	}

	/** Reads the firmwares and C defines of a target part. */
	private <T extends ITargetPart> T read(Element e, T part) {
		for (Element f : children(e, "firmware")) {
			Firmware firmware = new Firmware(f.getAttribute("type"), f.getAttribute("name"), f.getAttribute("url"),
					f.getAttribute("version"), attr(f, "patch"), attr(f, "patchversion"));
			firmware.getListCDefines().addAll(cdefines(f));
			part.getListFirmwares().add(firmware);
		}
		part.getListCDefines().addAll(cdefines(e));
		return part;
	}

	private static ArrayList<CDefine> cdefines(Element e) {
		ArrayList<CDefine> list = new ArrayList<CDefine>();
		for (Element d : children(e, "cdefine")) {
			list.add(new CDefine(d.getAttribute("name"), d.getAttribute("value")));
		}
		return list;
	}

	private static ArrayList<Element> children(Element e, String tag) {
		ArrayList<Element> list = new ArrayList<Element>();
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/** The attribute's value, null when absent. */
	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static File svd(Element e) {
		return e.hasAttribute("svd") ? new File(e.getAttribute("svd")) : null;
	}

	public ArrayList<Family> getListFamilies() {
		return listFamilies;
	}

	public ArrayList<Mcu> getListMcus() {
		return listMcus;
	}

	public ArrayList<Board> getListBoards() {
		return listBoards;
	}

	public ArrayList<String> getListServers() {
		return listServers;
	}
}
