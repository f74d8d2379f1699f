/*
 * Builds one shared in-memory catalogue of boards, MCUs, series and debug server URLs from XML
 * definition files, then resolves targets, SVD device descriptions and OpenOCD .cfg scripts
 * against it. The private constructor reads three sources in a fixed order: bundled definitions in
 * the plugin resource location, user definitions under the roaming location, then an optional
 * additional directory. Bundled entries are added without any duplicate check. A user board is
 * skipped when an equal board is already present. An additional series, MCU or board that equals
 * an existing entry triggers an SWT prompt asking whether to overwrite it. The lookups scan the
 * shared lists linearly and return the first match or null, and the getters hand out the live
 * lists themselves.
 */
package fr.ac6.mcu.ide;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.core.svd.Device;
import fr.ac6.mcu.ide.core.svd.SVDEmptyElementException;
import fr.ac6.mcu.ide.parser.SVDParser;
import fr.ac6.mcu.ide.parser.TargetsParser;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.xml.sax.SAXException;

/**
 * Singleton class that gets resources from file system
 *
 */
public final class MCUIdeResources {

	/**
	 * volatile lets a thread that reads a non-null value in the unsynchronized first check of
	 * getInstance also see the fully constructed object.
	 */
	private static volatile MCUIdeResources resource = null;
	/**
	 * These names are public and not final; derived values such as SUPPORTED_BOARD_DIR are
	 * computed once at class initialisation, so reassigning BOARD_DEF_DIR later does not change
	 * them. On Unix, SUPPORTED_BOARD_DIR is "board_def/supported".
	 */
	public static String RESOURCES_DIR = "resources";
	public static String BOARD_DEF_DIR = "board_def";
	public static String SUPPORTED_BOARD_DIR = BOARD_DEF_DIR + File.separatorChar + "supported";
	public static String BASE_PROJECT_DIR = "base_project";
	public static String BASE_LIB_DIR = "base_lib";
	public static String TEMPLATES_DIR = "templates";
	public static String CMSIS_DIR = "cmsis";
	public static String STM_CMSIS_SVD_DIR = "STMicroelectronics_CMSIS_SVD";
	public static String CMSIS_SVD_DIR = CMSIS_DIR + File.separatorChar + STM_CMSIS_SVD_DIR;

	private ArrayList<Device> listCmsisDevice;
	private ArrayList<String> listServers;
	private ArrayList<Board> listSupportedBoards;
	private ArrayList<Mcu> listSupportedMcus;
	private ArrayList<Family> listSupportedFamilies;

	/**
	 * Holds the answer of the latest overwrite prompt for a series, MCU or board; it is written from the
	 * UI runnable and read once syncExec has returned.
	 */
	boolean toOverwrite = false;

	// PRIVATE
	private MCUIdeResources() {
		// The lists must exist before the loaders run, because the loaders append to them. The
		// loader order matters: custom and additional entries are checked for duplicates against
		// what the bundled definitions already added.
		listCmsisDevice = new ArrayList<Device>();
		listServers = new ArrayList<String>();
		listSupportedBoards = new ArrayList<Board>();
		listSupportedMcus = new ArrayList<Mcu>();
		listSupportedFamilies = new ArrayList<Family>();
		loadListSupportedTargets();
		loadListCustomTargets();
		loadListAdditionalTargets();
	}

	// PUBLIC
	public static final MCUIdeResources getInstance() {
		// Double-checked locking: only the first callers take the lock, and the second check stops
		// two racing threads from each running the constructor and its file loading.
		if (resource == null) {
			synchronized (MCUIdeResources.class) {
				if (resource == null) {
					resource = new MCUIdeResources();
				}
			}
		}
		return resource;
	}

	/**
	 * Reads every .xml file directly inside the resource board_def directory; subdirectories are
	 * not descended into. All boards, MCUs, series and servers are appended as parsed. The try
	 * wraps the whole loop, so one unreadable file shows a dialog and stops the remaining files,
	 * and the lists keep whatever was added before the failure.
	 */
	private void loadListSupportedTargets() {
		try {
			File boardDefinitions = new File(MCUIdePlugin.getResourceLocation() + File.separatorChar + BOARD_DEF_DIR);
			for (File boardDefFile : boardDefinitions.listFiles()) {
				if (boardDefFile.getName().endsWith(".xml")) {
					TargetsParser targetParser = new TargetsParser(boardDefFile.getAbsolutePath());
					targetParser.parse();

					listSupportedBoards.addAll(targetParser.getListBoards());
					listSupportedMcus.addAll(targetParser.getListMcus());
					listSupportedFamilies.addAll(targetParser.getListFamilies());

					listServers.addAll(targetParser.getListServers());
				}
			}
			ArrayList<String> testServerUrls = MCUIdePlugin.getTestServersUrl();
			if(testServerUrls != null){
				// Inserted once, at index 0, so the test server URLs come before the servers read
				// from the definition files.
				listServers.addAll(0, testServerUrls);
			}
		} catch (URISyntaxException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
			e.printStackTrace();
		} catch (IOException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
			e.printStackTrace();
		} catch (SAXException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
			e.printStackTrace();
		}
	}

	private void loadListCustomTargets() {
		try {
			// Unlike the bundled loader, this takes only boards from each file; MCUs, series and
			// servers in user files are ignored.
			File customBoardDefinitions = new File(MCUIdePlugin.getRoamingLocation() + File.separatorChar + BOARD_DEF_DIR);
			if (!customBoardDefinitions.exists()) {
				// Creating the directory on first use lets the scan below run on a fresh
				// workspace.
				customBoardDefinitions.mkdirs();
			}
			for (File boardDefFile : customBoardDefinitions.listFiles()) {
				if (boardDefFile.getName().endsWith(".xml")) {
					TargetsParser targetParser = new TargetsParser(boardDefFile.getAbsolutePath());
					targetParser.parse();
					for (Board pBoard : targetParser.getListBoards()) {
						// Boards are marked custom before the duplicate test. On a duplicate, the
						// entry already in the list (the bundled one, or an earlier custom one) is
						// kept and the new one is dropped.
						pBoard.setCustom(true);
						boolean duplicated = false;
						for (Board lBoard : listSupportedBoards) {
							if (lBoard.equals(pBoard)) {
								duplicated = true;
							}
						}
						if (!duplicated) {
							listSupportedBoards.add(pBoard);
						}
					}
				}
			}
		} catch (IOException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
			e.printStackTrace();
		} catch (SAXException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
			e.printStackTrace();
		}
	}

	/**
	 * Runs only when the plugin reports an additional directory. Each file is handled as series,
	 * then MCUs, then boards, so a board can refer to an MCU defined earlier in the same file.
	 * Only the first equal entry in a list is considered for overwriting.
	 */
	private void loadListAdditionalTargets() {
		try {
			if(MCUIdePlugin.hasAdditional()){
				File addDir = MCUIdePlugin.getAdditionalFile();
				for (File boardDefFile : addDir.listFiles()) {
					if (boardDefFile.getName().endsWith(".xml")) {
						TargetsParser targetParser = new TargetsParser(boardDefFile.getAbsolutePath());
						targetParser.parse();
						for (Family pFamily : targetParser.getListFamilies()) {
							boolean isDuplicated = false;
							Family oldFamily = null;
							for (Family lFamily : listSupportedFamilies) {
								if (lFamily.equals(pFamily)) {
									isDuplicated = true;
									oldFamily = lFamily;
									break;
								}
							}
							if (!isDuplicated) {
								listSupportedFamilies.add(pFamily);
							} else {
								// Reset before each prompt so every decision starts from "no".
								toOverwrite = false;
								// syncExec runs the dialog on the UI thread and blocks this thread
								// until the user answers, so toOverwrite holds the answer when it
								// is read just after.
								Display.getDefault().syncExec(new Runnable() {
									@Override
									public void run() {
										toOverwrite = MessageDialog.openConfirm(MCUIdePlugin.getShell(), "This serie already exists", "Do you want to overwrite the serie :"+pFamily.getId());
									}
								});
					            if(toOverwrite){
					               // The existing object stays in the list and is updated from the
					               // new one; pFamily itself is never added.
					               oldFamily.overwrites(pFamily);
					            }
							}
						}
						for (Mcu pMcu : targetParser.getListMcus()) {
							boolean isDuplicated = false;
							Mcu oldMcu = null;
							for (Mcu lMcu : listSupportedMcus) {
								if (lMcu.equals(pMcu)) {
									isDuplicated = true;
									oldMcu = lMcu;
									break;
								}
							}
							if (!isDuplicated) {
								listSupportedMcus.add(pMcu);
							} else {
								toOverwrite = false;
								Thread msgThread = new Thread(new Runnable() {
									@Override
									public void run() {
										Display.getDefault().syncExec(new Runnable() {
											@Override
											public void run() {
												toOverwrite = MessageDialog.openConfirm(MCUIdePlugin.getShell(), "This mcu already exists", "Do you want to overwrite the mcu :"+pMcu.getId());
											}
										});
									}
								});
								// Run on this thread: syncExec waits for the answer.
								msgThread.run();
								try {
									// run() was called directly, so the prompt has already been
									// answered here; join returns at once for a thread that was
									// never started.
									msgThread.join();
									if(toOverwrite){
						               oldMcu.overwrites(pMcu);
						            }
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						// Every additional board is marked untested. A board whose MCU id matches
						// no loaded MCU gets an error dialog and is neither added nor compared; a
						// null or empty MCU id also gives no match.
						for (Board pBoard : targetParser.getListBoards()) {
							pBoard.setTested(false);
							boolean isDuplicated = false;
							Board oldBoard = null;
							boolean isValid = true;
							if(getMcuFromId(pBoard.getMcuId()) == null){
								isValid = false;
								Display.getDefault().syncExec(new Runnable() {
									@Override
									public void run() {
										MessageDialog.openError(MCUIdePlugin.getShell(), "Not existing MCU", "The following board has an unknown MCU : \n"
												+ "- Board: " + pBoard.getId() + "\n- Unknown Mcu: " + pBoard.getMcuId());
									}
								});
							}
							// Duplicates among valid boards go through the same
							// prompt-and-overwrite path as MCUs; a new board is appended as is,
							// with its custom flag left as parsed.
							if(isValid){
								for (Board lBoard : listSupportedBoards) {
									if (lBoard.equals(pBoard)) {
										isDuplicated = true;
										oldBoard = lBoard;
										break;
									}
								}
								if (!isDuplicated) {
									listSupportedBoards.add(pBoard);
								} else {
									toOverwrite = false;
									Thread msgThread = new Thread(new Runnable() {
										@Override
										public void run() {
											Display.getDefault().syncExec(new Runnable() {
												@Override
												public void run() {
													toOverwrite = MessageDialog.openConfirm(MCUIdePlugin.getShell(), "This board already exists", "Do you want to overwrite the board :"+pBoard.getId());
												}
											});
										}
									});
									msgThread.run();
									try {
										msgThread.join();
										if(toOverwrite){
							               oldBoard.overwrites(pBoard);
							            }
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			}

		} catch (IOException e) {
			// A failure in any file skips the rest of that file and all later files; entries
			// already merged stay.
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading additional board definition error", "Board definition not found", e);
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading additional board definition error", "Board definition not found", e);
			e.printStackTrace();
		} catch (SAXException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading additional board definition error", "Board definition not found", e);
			e.printStackTrace();
		} 
	}
	
	/**
	 * Returns null for a null, missing or non-.xml file, for a file with no boards, or after a
	 * parse error, which also shows a dialog. The board returned is not added to the supported
	 * list, so every call parses the file again.
	 */
	public Board loadCustomBoard(File defFile){
		Board nBoard = null;
		if (defFile != null && defFile.exists()) {
			if (defFile.getName().endsWith(".xml")) {
				TargetsParser targetParser;
				try {
					targetParser = new TargetsParser(defFile.getAbsolutePath());
					targetParser.parse();
					// Only the first board in the file is returned, none if it holds no board. It is
					// marked custom but not added to the supported list.
					if (!targetParser.getListBoards().isEmpty()) {
						nBoard = targetParser.getListBoards().get(0);
						nBoard.setCustom(true);
					}
				} catch (ParserConfigurationException e) {
					MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
					e.printStackTrace();
				} catch (SAXException e) {
					MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
					e.printStackTrace();
				} catch (IOException e) {
					MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loading board definition error", "Board definition not found", e);
					e.printStackTrace();
				}
			}
		}
		return nBoard;
	}

	@Deprecated
	private void loadCMSISDevices() {
		try {
			File cmsisDefinitions = new File(MCUIdePlugin.getResourceLocation() + File.separatorChar + CMSIS_SVD_DIR);
			
			// File.length() of a directory is not a file count.
			System.out.println("Il y a " + cmsisDefinitions.length() + " fichiers");
			for (File cmsisFile : cmsisDefinitions.listFiles()) {
				System.out.println("> " +cmsisFile.getAbsolutePath());
				if (cmsisFile.getName().endsWith(".svd")) {
					if (cmsisFile.exists()) {
						SVDParser svdParser = new SVDParser(cmsisFile);
						listCmsisDevice.add(svdParser.parseIntoDevice());
					}
					
				}
			}
		} catch (URISyntaxException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loadind board cmsis error", "Cannot load board cmsis definition", e);
			e.printStackTrace();
		} catch (IOException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loadind board cmsis error", "Board cmsis definition not found", e);
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loadind board cmsis error", "Cannot parse board cmsis definition", e);
			e.printStackTrace();
		} catch (SAXException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loadind board cmsis error", "Cmsis definition format is not correct", e);
			e.printStackTrace();
		} catch (SVDEmptyElementException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loadind board cmsis error", "Cmsis definition is invalid", e);
			e.printStackTrace();
		}

	}
	
	public Device loadCMSISDevice(String svdFilename) {
		Device nDev = null;
		try {
			// The file is looked up in the bundled CMSIS SVD directory; for example "dev.svd"
			// resolves to <resources>/cmsis/<svd dir>/dev.svd. The result is parsed fresh on each
			// call and is not stored in listCmsisDevice.
			File cmsisFile = new File(MCUIdePlugin.getResourceLocation() + File.separatorChar + CMSIS_SVD_DIR + File.separatorChar + svdFilename);
			if (cmsisFile.getName().endsWith(".svd")) {
				if (cmsisFile.exists()) {
					SVDParser svdParser = new SVDParser(cmsisFile);
					nDev = svdParser.parseIntoDevice();
				} else {
					nDev = null;
				}

			} else {
				// Names without the .svd suffix and missing files both give null without a dialog;
				// only parse and I/O failures show one.
				nDev = null;
			}
		} catch (URISyntaxException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loadind board cmsis error", "Cannot load board cmsis definition", e);
			e.printStackTrace();
		} catch (IOException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loadind board cmsis error", "Board cmsis definition not found", e);
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loadind board cmsis error", "Cannot parse board cmsis definition", e);
			e.printStackTrace();
		} catch (SAXException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loadind board cmsis error", "Cmsis definition format is not correct", e);
			e.printStackTrace();
		} catch (SVDEmptyElementException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), "Loadind board cmsis error", "Cmsis definition is invalid", e);
			e.printStackTrace();
		}
		return nDev;
	}

	/*
	 * Match CMSIS devices with target parts. Should be only called after loading (SVD and Board Def) .
	 */

	@Deprecated
	private void matchTargetsCMSIS() {
		// A part with a non-empty SVD name gets the cached device with that file name; otherwise
		// it inherits its parent's device, if any. Families come first in the part list, so a
		// family's device is set before any part whose parent is that family is visited.
		for (ITargetPart target : getListSupportedTargetParts()) {
			if (target.getSvd() != null && !target.getSvd().getName().isEmpty()) {
				target.setDevice(getDevice(target.getSvd().getName()));
			} else {
				if (target.getParent() != null){
					if(target.getParent().getDevice() != null){
						target.setDevice(target.getParent().getDevice());
					}
				}
			}
		}
	}

	/**
	 * Exact, case-sensitive comparison against each cached device's file name; the first match
	 * wins.
	 */
	public Device getDevice(String deviceName) {
		for (Device dev : listCmsisDevice) {
			if (dev.getFileName().equals(deviceName)) {
				return dev;
			}
		}
		return null;
	}

	/**
	 * @return the listSupportedBoards
	 */
	public ArrayList<Board> getListSupportedBoards() {
		// Returns the shared list itself; changes made by a caller are seen by every lookup.
		return listSupportedBoards;
	}

	/**
	 * @param listSupportedBoard
	 *            the listSupportedBoards to set
	 */
	private void setListSupportedBoards(ArrayList<Board> listSupportedBoard) {
		listSupportedBoards = listSupportedBoard;
	}

	/**
	 * @return the listSupportedMcus
	 */
	public ArrayList<Mcu> getListSupportedMcus() {
		return listSupportedMcus;
	}

	/**
	 * @param listSupportedMcus
	 *            the listSupportedMcus to set
	 */
	public void setListSupportedMcus(ArrayList<Mcu> listSupportedMcus) {
		this.listSupportedMcus = listSupportedMcus;
	}

	/**
	 * @return the listSupportedFamilies
	 */
	public ArrayList<Family> getListSupportedFamilies() {
		return listSupportedFamilies;
	}
	
	/**
	 * Builds a new filtered list: the family with the id tested first is always kept, and every
	 * other family only if its name is under 8 characters. For example, a 7-character name is kept
	 * and an 8-character one is dropped.
	 */
	public ArrayList<Family> getListSupportedShowFamilies() {
		ArrayList<Family> listFamily = new ArrayList<Family>();
		for (Family fam : getListSupportedFamilies()) {
			if(fam.getId().equals("stm32")){
				listFamily.add(fam);
			} else {
				if(fam.getName().length()<8){
					listFamily.add(fam);
				}
			}
			
		}
		return listFamily;
	}

	/**
	 * @param listSupportedFamilies
	 *            the listSupportedFamilies to set
	 */
	public void setListSupportedFamilies(ArrayList<Family> listSupportedFamilies) {
		this.listSupportedFamilies = listSupportedFamilies;
	}

	/**
	 * remove() deletes the first equal element. Only custom boards lose their files on disk: the
	 * definition file and the global script found by getOpenOCDGlobalScriptFile, which for custom
	 * boards searches the user board_def scripts directory. Bundled boards are only removed from
	 * memory.
	 */
	public void removeBoardFromListSupportedBoards(Board boardToRemove) {
		listSupportedBoards.remove(boardToRemove);
		if (boardToRemove.isCustom()) {
			File defFile = boardToRemove.getDefFile();
			File scriptFile = getOpenOCDGlobalScriptFile(boardToRemove);
			if (defFile != null) {
				if (defFile.exists()) {
					defFile.delete();
				}
			}
			if (scriptFile != null) {
				if (scriptFile.exists()) {
					scriptFile.delete();
				}
			}
		}
	}

	public ArrayList<String> getListServers() {
		return listServers;
	}

	public void setListServers(ArrayList<String> listServers) {
		this.listServers = listServers;
	}

	/**
	 * Both names are lowercased and stripped of every non-word character, so "My Board-1" and "my
	 * board 1" both become "myboard1". Underscores are kept here, unlike formattedStr, so
	 * "my_board1" does not match.
	 */
	public Board getBoard(String boardName) {
		if (boardName != null && !boardName.isEmpty()) {
			for (Board board : getListSupportedBoards()) {
				String bStr = board.getName().toLowerCase().replaceAll("\\W", "");
				String cStr = boardName.toLowerCase().replaceAll("\\W", "");
				if (bStr.equals(cStr)) {
					return board;
				}
			}
		}
		return null;
	}
	
	public Board getBoardFromId(String boardId) {
		if (boardId != null && !boardId.isEmpty()) {
			for (Board board : getListSupportedBoards()) {
				if (board.getId().equals(boardId)) {
					return board;
				}
			}
		}
		return null;
	}

	/**
	 * Case-insensitive but otherwise exact: unlike getBoard, spaces and punctuation are
	 * significant.
	 */
	public Mcu getMcu(String mcuName) {
		if (mcuName != null && !mcuName.isEmpty()) {
			for (Mcu mcu : getListSupportedMcus()) {
				if (mcu.getName().toLowerCase().equals(mcuName.toLowerCase())) {
					return mcu;
				}
			}
		}
		return null;
	}

	public Family getFamily(String familyName) {
		if (familyName != null && !familyName.isEmpty()) {
			for (Family family : getListSupportedFamilies()) {
				if (family.getName().toLowerCase().equals(familyName.toLowerCase())) {
					return family;
				}
			}
		}
		return null;
	}

	/**
	 * Ids, unlike names, are compared case-sensitively and without normalisation.
	 */
	public Mcu getMcuFromId(String mcuId) {
		if (mcuId != null && !mcuId.isEmpty()) {
			for (Mcu mcu : getListSupportedMcus()) {
				if (mcu.getId().equals(mcuId)) {
					return mcu;
				}
			}
		}
		return null;
	}

	public Family getFamilyFromId(String familyId) {
		if (familyId != null && !familyId.isEmpty()) {
			for (Family family : getListSupportedFamilies()) {
				if (family.getId().equals(familyId)) {
					return family;
				}
			}
		}
		return null;
	}

	/**
	 * @return the supported families, boards and MCUs
	 */
	public ArrayList<ITargetPart> getListSupportedTargetParts() {
		ArrayList<ITargetPart> listTarget = new ArrayList<ITargetPart>();
		listTarget.addAll(getListSupportedFamilies());
		listTarget.addAll(getListSupportedBoards());
		listTarget.addAll(getListSupportedMcus());
		return listTarget;
	}

	public ITargetPart getTarget(String name) {
		if (name != null && !name.isEmpty()) {
			ArrayList<ITargetPart> listTarget = getListSupportedTargetParts();
			for (ITargetPart target : listTarget) {
				if (target.getName().equals(name)) {
					return target;
				}
			}
		}
		return null;
	}
	
	public ITargetPart getTarget(IProject project, String name) {
		if (name != null && !name.isEmpty()) {
			ITargetPart target = getTarget(name);
			if (target == null){
				// Falls back to a definition in the project root named after the lowercased target
				// name, for example "MyBoard" becomes "myboard.xml". project must be non-null on
				// this path.
				File defFile = new File(project.getFile(name.toLowerCase()+".xml").getLocation().toOSString());
				return loadCustomBoard(defFile);
			}
			return target;
		}
		return null;
	}

	public String getTargetIdFromTargetName(String name) {
		if (name != null && !name.isEmpty()) {
			ArrayList<ITargetPart> listTarget = getListSupportedTargetParts();
			for (ITargetPart target : listTarget) {
				if (target.getName().equals(name)) {
					return target.getId();
				}
			}
		}
		return null;
	}

	public ITargetPart getTargetFromId(String id) {
		if (id != null && !id.isEmpty()) {
			ArrayList<ITargetPart> listTarget = getListSupportedTargetParts();
			for (ITargetPart target : listTarget) {
				if (target.getId().equals(id)) {
					return target;
				}
			}
		}
		return null;
	}


	/**
	 * Matches script base names to the board name through formattedStr. For a bundled board, .cfg
	 * files in the st_board roaming directory are tried first, keeping the first match; then any
	 * file in the roaming board directory, with no extension filter. For a custom board, only .cfg
	 * files in the user board_def scripts directory are searched. For example, "My_Board-1.cfg"
	 * matches a board named "my board 1". Returns null when nothing matches or board is null.
	 */
	public File getOpenOCDGlobalScriptFile(Board board) {
		File script = null;
		if (board != null) {
			if (!board.isCustom() ) {
				String pathToScript = MCUIdePlugin.getRoamingLocation() + File.separatorChar + "st_board";
				File scriptDir = new File(pathToScript);
				if (scriptDir.exists()) {
					for (File scriptFile : scriptDir.listFiles()) {
						if (scriptFile.getName().endsWith(".cfg")) {
							if (formattedStr(stripExtension(scriptFile.getName())).equals(formattedStr(board.getName()))) {
								script = scriptFile;
								break;
							}
						}
					}
				}
				if (script == null) {
					pathToScript = MCUIdePlugin.getRoamingLocation() + File.separatorChar + "board";
					scriptDir = new File(pathToScript);
					if (scriptDir.exists()) {
						for (File scriptFile : scriptDir.listFiles()) {
							if (formattedStr(stripExtension(scriptFile.getName())).equals(formattedStr(board.getName()))) {
								script = scriptFile;
								break;
							}
						}
					}
				}
			} else {
				String pathToScript = MCUIdePlugin.getRoamingLocation() + File.separatorChar + BOARD_DEF_DIR + File.separatorChar
						+ IMCUIdeConstants.OPENOCD_SCRIPTS_DIR + File.separatorChar + "board";
				File scriptDir = new File(pathToScript);
				if (scriptDir.exists()) {
					// The last matching script is kept
					for (File scriptFile : scriptDir.listFiles()) {
						if (scriptFile.getName().endsWith(".cfg")) {
							if (formattedStr(stripExtension(scriptFile.getName())).equals(formattedStr(board.getName()))) {
								script = scriptFile;
							}
						}
					}
				}
			}
		}
		return script;
	}

	/**
	 * Searches only the top level of the project directory and returns the first .cfg whose
	 * normalised base name equals the board's; which file is first depends on listFiles order.
	 */
	public File getOpenOCDLocalScriptFile(IProject project, Board board) {
		if (board != null) {
			File projectDir = new File(project.getLocation().toOSString());
			for (File file : projectDir.listFiles()) {
				if (file.getName().endsWith(".cfg")) {
					if (formattedStr(stripExtension(file.getName())).equals(formattedStr(board.getName()))) {
						return file;
					}
				}
			}
		}
		return null;
	}
	/**
	 * Same search as the Board overload, keyed on a raw name so a board that is not in the
	 * catalogue can still be matched.
	 */
	public File getOpenOCDLocalScriptFile(IProject project, String boardName) {
		if (boardName != null) {
			File projectDir = new File(project.getLocation().toOSString());
			for (File file : projectDir.listFiles()) {
				if (file.getName().endsWith(".cfg")) {
					if (formattedStr(stripExtension(file.getName())).equals(formattedStr(boardName))) {
						return file;
					}
				}
			}
		}
		return null;
	}

	public File getOpenOCDScriptFile(IProject project) {
		File script = null;
		if (project != null && project.exists()) {
			// The board option is read from the default configuration's tool chain; projects
			// without that option get null.
			if (ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration().getToolChain()
					.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board") != null) {
				String boardName = ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration().getToolChain()
						.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.board").getValue().toString();
				// The stored value is resolved by name through getBoard's normalisation; if no
				// board matches, board is null and both script searches return null.
				Board board = MCUIdeResources.getInstance().getBoard(boardName);
				
				// A .cfg in the project takes precedence over the global one.
				script = getOpenOCDLocalScriptFile(project, board);
				if(script == null){
					script = getOpenOCDGlobalScriptFile(board);
				}
			}
		}
		return script;
	}

	/**
	 * \W leaves underscores, so a second pass removes them: "A_b-C" becomes "abc". A null input
	 * throws NullPointerException.
	 */
	public static String formattedStr(String input) {
		return input.toLowerCase().replaceAll("\\W", "").replaceAll("_", "");
	}

	public static String stripExtension(String input) {
		if (input.contains(".")) {
			// Cuts at the last dot only: "a.b.cfg" gives "a.b", ".cfg" gives an empty string, and
			// a name with no dot is returned unchanged.
			return (input.substring(0, input.lastIndexOf(".")));
		} else {
			return input;
		}
	}
}
