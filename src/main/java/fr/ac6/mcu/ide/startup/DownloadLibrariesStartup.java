/*
 * At workbench startup, schedules a background job that downloads the firmware archive of each
 * firmware of each supported target part into the roaming firmware location and unpacks it there.
 */
package fr.ac6.mcu.ide.startup;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.utils.FileUtils;
import fr.ac6.mcu.ide.utils.ZipUtils;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IStartup;

@Deprecated
public class DownloadLibrariesStartup implements IStartup {

	@Override
	public void earlyStartup() {
		Job job = new Job("Download / Update STM32 Firmwares") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				
				// Get all possible firmwares
				for (ITargetPart target : MCUIdeResources.getInstance().getListSupportedTargetParts()) {
					for (Firmware firmware : target.getListFirmwares()) {
						// The try sits inside the inner loop, so an IOException from one download
						// or extraction is printed and the loop moves on to the next firmware.
						try {
							// Download firmware archive
							String path = FileUtils.download(firmware.getUrl(), MCUIdePlugin.getRoamingFirmwareLocation());
							// Extract the downloaded archive
							ZipUtils.extract(path, MCUIdePlugin.getRoamingFirmwareLocation());
						} catch (IOException e) {
							// Exception during download/extract
							e.printStackTrace();
						}
					}
				}
				
				// OK is returned even when some firmwares failed, because each failure is only
				// printed.
				return Status.OK_STATUS;
			}
		};
		// Launch download job
		job.schedule();
	}

}
