/*
 * Exercises firmware download, install and scanning, with the download directory pointed at a
 * fresh folder in each test. The tests cover the plugin's startup hook fetching and extracting
 * each supported target's firmware, and installers located by hand and remembered in a
 * local_firmwares file. They also cover downloads that try server urls in order and reuse the kept
 * file, patch archives applied over an extracted firmware, the scanner's driver and third-party
 * rules, and the error dialog for firmware that cannot be fetched. The default download directory
 * is restored after all tests.
 */
package fr.ac6.mcu.ide.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static fr.ac6.mcu.ide.TestWorkbench.downloadDir;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IStartup;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.TestWorkbench;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.process.internal.libraries.FirmwareScanner;

class FirmwareDownloadTest {

	/**
	 * Shared by every call here, since none of them is cancelled.
	 */
	static final NullProgressMonitor MONITOR = new NullProgressMonitor();

	@BeforeAll
	static void ide() throws Exception {
		TestWorkbench.start();
	}

	@AfterAll
	static void defaultDownloadDir() {
		TestWorkbench.defaultDownloadDir();
	}

	static String deadServer() throws Exception {
		// Port 0 asks for any free port, and the socket is closed on return, so the url normally
		// names a port with nothing listening and connections to it fail.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort();
		}
	}

	static List<String> names(List<File> files) {
		// Sorted, so the comparison does not depend on the order of the directory listing.
		return files.stream().map(File::getName).sorted().collect(Collectors.toList());
	}

	@Test
	void startupDownloadsAndExtractsEveryTargetsFirmware() throws Exception {
		File dir = downloadDir("startup");
		// Finds the startup extension contributed by this plugin and runs it directly.
		IConfigurationElement startup = Arrays.stream(Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.startup"))
				.filter(e -> e.getContributor().getName().equals(MCUIdePlugin.PLUGIN_ID)).findFirst().get();
		((IStartup) startup.createExecutableExtension("class")).earlyStartup();
		// Waits for the startup download to end before anything is checked.
		TestWorkbench.join(TestWorkbench.STARTUP_DOWNLOAD);
		int count = 0;
		for (ITargetPart target : MCUIdeResources.getInstance().getListSupportedTargetParts()) {
			for (Firmware firmware : target.getListFirmwares()) {
				// Each zip is named after the last part of its firmware url, and its root folder
				// must exist extracted next to it.
				File zip = new File(dir, FileUtils.getFileName(new URL(firmware.getUrl())));
				assertTrue(new File(dir, ZipUtils.readRootdir(zip.getPath())).exists(), zip.getName());
				count++;
			}
		}
		// Five firmwares in all across the test catalogue's targets.
		assertEquals(5, count);
	}

	@Test
	void installerFirmwareIsLocatedByHandAndRemembered() throws Exception {
		File dir = downloadDir("installer");
		File installed = Files.createTempDirectory("installed").toFile();
		Board board = MCUIdeResources.getInstance().getBoard("NUCLEO-L4R5ZI");
		// as the wizard's download does
		STM32LibUtils.getLocalFirmware(board, "HAL", MONITOR);
		// For this board the HAL firmware is an installer, so the extracted directory is the setup
		// exe itself.
		File exe = STM32LibUtils.getDownloadedFirmwareExtractedDirectory(board, "HAL");
		assertEquals("STM32Cube_FW_L4Plus_Setup.exe", exe.getName());
		// Locate leads to the folder dialog, so both actions are set up before installExeFirmware
		// opens either dialog.
		TestWorkbench.onShell("Install firmware", shell -> TestWorkbench.click(shell, "Locate"));
		TestWorkbench.onShell("Set local firmware", shell -> {
			TestWorkbench.find(shell, Text.class, t -> true).setText(installed.getPath());
			TestWorkbench.click(shell, "Ok");
		});
		assertEquals(installed, TestWorkbench.ui(() -> STM32LibUtils.installExeFirmware(board, "HAL", exe)));
		// The choice is saved as the installer's name in lower case with a .zip extension, mapped
		// to the folder: STM32Cube_FW_L4Plus_Setup.exe becomes stm32cube_fw_l4plus_setup.zip.
		assertEquals(List.of("stm32cube_fw_l4plus_setup.zip=" + installed), Files.readAllLines(new File(dir, "local_firmwares").toPath()));
		// Extracting under that recorded zip name returns the remembered folder.
		assertEquals(installed, STM32LibUtils.extractLibraryFromZip(new File(dir, "stm32cube_fw_l4plus_setup.zip").getPath(), dir.getPath(), MONITOR));
		assertEquals(installed, STM32LibUtils.getLocalFirmware(board, "HAL", MONITOR));

		// an installer in a folder whose name holds a space is run; no folder given after it, none is kept
		File setup = new File(dir, "setup dir/setup.exe");
		setup.getParentFile().mkdirs();
		File ran = new File(setup.getParentFile(), "ran");
		// The setup file is a shell script that creates the file ran when it is executed.
		Files.writeString(setup.toPath(), "#!/bin/sh\ntouch '" + ran + "'\n");
		setup.setExecutable(true);
		TestWorkbench.onShell("Install firmware", shell -> TestWorkbench.click(shell, "Install"));
		TestWorkbench.onShell("Set local firmware", shell -> TestWorkbench.click(shell, "Cancel"));
		// Cancelling the folder dialog gives null, and the earlier mapping is kept.
		assertNull(TestWorkbench.ui(() -> STM32LibUtils.installExeFirmware(board, "HAL", setup)));
		// The installer runs apart from the call, so the test polls for up to 30 seconds, 300
		// times 100 ms.
		for (int i = 0; i < 300 && !ran.exists(); i++)
			Thread.sleep(100);
		assertTrue(ran.exists());
		assertEquals(installed, STM32LibUtils.getLocalFirmware(board, "HAL", MONITOR));
	}

	@Test
	void downloadTriesServersInOrderThenKeepsTheFileAndPatches() throws Exception {
		File dir = downloadDir("download");
		String url = "http://firmware.example.com/stm32cube_fw_l4.zip";
		String standIn = MCUIdePlugin.getTestServersUrl().get(0);
		// The dead server is tried first and the test server second; the download succeeds from
		// the second one.
		String path = new DownloadFile(url, new ArrayList<>(List.of(deadServer(), standIn))).download(dir.getPath(), MONITOR);
		assertEquals("STM32Cube_FW_L4_V1.17.0", ZipUtils.readRootdir(path));
		// With only a dead server the same path still comes back, so the file kept from the first
		// download is reused.
		assertEquals(path, new DownloadFile(url, new ArrayList<>(List.of(deadServer()))).download(dir.getPath(), MONITOR));

		Board board = MCUIdeResources.getInstance().getBoard("STM32F4DISCOVERY");
		assertFalse(STM32LibUtils.checkFirmwareInRoaming(board, "HAL"));
		File firmware = STM32LibUtils.getLocalFirmware(board, "HAL", MONITOR);
		// The base firmware is extracted and patched into a folder for the new version: no 1.27.0
		// folder is left, and 1.27.1 holds the patched sources.
		assertEquals(new File(dir, "STM32Cube_FW_F4_V1.27.1"), firmware);
		assertFalse(new File(dir, "STM32Cube_FW_F4_V1.27.0").exists());
		assertTrue(Files.readString(new File(firmware, "Drivers/STM32F4xx_HAL_Driver/Src/stm32f4xx_hal.c").toPath()).contains("patch 1.27.1"));
		assertTrue(STM32LibUtils.checkFirmwareInRoaming(board, "HAL"));
		assertEquals(firmware, STM32LibUtils.getLocalFirmware(board, "HAL", MONITOR));
		// After the kept patch archive is deleted the roaming check fails again, so that check
		// also needs the patch zip, not only the folder.
		new File(dir, "stm32cube_fw_f4_patch.zip").delete();
		assertFalse(STM32LibUtils.checkFirmwareInRoaming(board, "HAL"));
	}

	@Test
	void scannerListsDriversAndThirdPartiesByItsRules() throws Exception {
		downloadDir("scan");
		Board board = MCUIdeResources.getInstance().getBoard("STM32F4DISCOVERY");
		File stdPeriph = STM32LibUtils.getLocalFirmware(board, "StdPeriph", MONITOR);
		// Two extra folders that the scan results below leave out.
		new File(stdPeriph, "Libraries/STM32F10x_Other_Driver").mkdirs();
		new File(stdPeriph, "Utilities/Third_Party/FreeRTOS_Patch").mkdirs();
		assertEquals(List.of("STM32_USB_OTG_Driver"), names(FirmwareScanner.scanLibraries(board, "StdPeriph", MONITOR)));
		assertEquals(List.of("FreeRTOS"), names(FirmwareScanner.scanThirdParties(board, "StdPeriph", MONITOR)));
		assertEquals(List.of("STM32_USB_Device_Library"), names(FirmwareScanner.scanLibraries(board, "HAL", MONITOR)));
		assertEquals(List.of("FatFs", "FreeRTOS"), names(FirmwareScanner.scanThirdParties(board, "HAL", MONITOR)));
		// for an MCU, whose parent is the series: a driver named past the series' name
		new File(stdPeriph, "Libraries/STM32F4x7_ETH_Driver").mkdirs();
		assertEquals(List.of("STM32F4x7_ETH_Driver", "STM32_USB_OTG_Driver"), names(FirmwareScanner.scanLibraries(board.getParent(), "StdPeriph", MONITOR)));
	}

	@Test
	void unreachableFirmwareShowsTheErrorAndGivesNull() throws Exception {
		downloadDir("unreachable");
		Family target = new Family("unreachable", "Unreachable", null, null);
		// A target built here with a single HAL firmware at a url nothing answers.
		target.getListFirmwares().add(new Firmware("HAL", "None", deadServer() + "/none.zip", "1.0.0", null, null));
		TestWorkbench.onShell("Cannot download board firmware", shell -> TestWorkbench.click(shell, "OK"));
		// The error dialog is confirmed by the onShell action, and the call then returns null.
		assertNull(TestWorkbench.ui(() -> STM32LibUtils.getLocalFirmware(target, "HAL", MONITOR)));
	}
}
