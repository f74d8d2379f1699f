/*
 * Parses an SVD file with the default DOM builder and accepts it only when the root is device and
 * has a direct name child with non-blank text. The resulting Device records just the file's name.
 */
package fr.ac6.mcu.ide.parser;

import fr.ac6.mcu.ide.core.svd.Device;
import fr.ac6.mcu.ide.core.svd.SVDEmptyElementException;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** Reads a CMSIS SVD file (root element "device", which must have a non-empty "name"). */
public class SVDParser {

	private File svdFile;

	public SVDParser(File svdFile) {
		this.svdFile = svdFile;
	}

	public Device parseIntoDevice() throws ParserConfigurationException, SAXException, IOException, SVDEmptyElementException {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(svdFile).getDocumentElement();
		NodeList nodes = root.getChildNodes();
		// Only direct children of the root are checked, so a name nested deeper does not count,
		// and a root other than device fails whatever its children are.
		for (int i = 0; i < nodes.getLength(); i++) {
			if (root.getTagName().equals("device") && nodes.item(i).getNodeName().equals("name") && !nodes.item(i).getTextContent().trim().isEmpty()) {
				return new Device(svdFile.getName());
			}
		}
		throw new SVDEmptyElementException("device/name");
	}
}
