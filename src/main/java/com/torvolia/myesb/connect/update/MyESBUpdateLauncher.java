/*
 * Finds zip archives in an update directory, sorts them by the version parsed from each file name,
 * and applies them in that order through MyESBUpdateHandler. It stops before an update above an
 * optional version ceiling read from a text file, and it defers the rest once an applied update
 * asks for a restart. Progress and failures go through one Formatter into a StringBuilder, which
 * is logged and saved as a timestamped report under the working directory. The restart flag and
 * the ceiling are reset at each start, so the handler and these two fields are the only state
 * carried between calls.
 */
package com.torvolia.myesb.connect.update;

import com.torvolia.myesb.connect.utils.MyESBUpdateUtils;
import com.torvolia.myesb.connect.utils.VersionStringComparator;
import com.torvolia.myesb.deployment.support.BundleFileFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MyESBUpdateLauncher {

	private static final Log log = LogFactory.getLog(MyESBUpdateLauncher.class);

	protected static final String UPDATEHOME = "/temp/update";
	protected static final String UPDATEREPORT = "/temp/update/reports";
	
	private static final String UPDATETILLVERSIONFILE = "/temp/update/updatetillversion.txt";
	
	/**
	 * SimpleDateFormat keeps mutable state, and this one instance is shared by every
	 * writeUpdateReport call on this launcher.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	
	private Path workingPath;

	private Path updatePath;

	/**
	 * Null means no ceiling, so checkUpdateTillVersion lets every update through.
	 */
	private String updateTillVersion = null;
	
	private boolean restartRequested = false;
	
	private MyESBUpdateHandler updateHandler;

	public MyESBUpdateLauncher(Path workingPath) {
		// The update directory is the working path with "/temp/update" appended, so "/opt/agent"
		// gives "/opt/agent/temp/update".
		this(workingPath, workingPath.toString() + UPDATEHOME);
	}
	
	public MyESBUpdateLauncher(Path workingPath, String updateDir) {
		this.workingPath = workingPath;
		this.updatePath = Paths.get(updateDir);
		// The handler is given the working path, not the update directory.
		updateHandler = new MyESBUpdateHandler(this.workingPath);
	}
	
	public String getUpdateTillVersion() {
		return updateTillVersion;
	}

	public void setUpdateTillVersion(String updateTillVersion) {
		this.updateTillVersion = updateTillVersion;
	}
	
	public boolean isRestartRequested() {
		return restartRequested;
	}

	public void setRestartRequested(boolean restartRequested) {
		this.restartRequested = restartRequested;
	}

	public void start() {
		
		StringBuilder sbReport = new StringBuilder();
	      // The Formatter writes straight into sbReport, so the builder holds the whole report
	      // even after the formatter is closed.
	      Formatter formatter = new Formatter(sbReport);
		// each start of the agent begins with no restart flag and reads the limit afresh
		setRestartRequested(false);
		setUpdateTillVersion(null);
		
		try {
			log.info("Check for updates");
			List<Path> listUpdates = getAvailableUpdates();
			// With no zips, nothing is formatted, the report stays empty, and no report file is
			// written.
			if(listUpdates.size() > 0) {
				formatter.format("================================================%n");
				formatter.format("==         ConnectPlaza agent updater         ==%n");
				formatter.format("================================================%n%n");
				formatter.format("Available updates : %d%n", listUpdates.size());
				
				// read updatetillversion
				readUpdateTillVersion(FileSystems.getDefault().getPath(workingPath.toAbsolutePath().toString() + UPDATETILLVERSIONFILE).toString());
				formatter.format("updateTillVersion set to %s%n%n", getUpdateTillVersion() != null ? getUpdateTillVersion() : "all updates");
				
				
				for (Path update : listUpdates) {
					formatter.format("------------------------------------------------%n");
					// The flag is tested before the next update, so the update that raised it is
					// already applied; with 1.1, 1.2 and 1.3, a restart request from 1.2 leaves
					// 1.3 for the next start.
					if(restartRequested) {
						formatter.format("restartRequested flag set. Futher updates delayed till next restart%n");
						break;
					}
					// The list is sorted with the same version comparison used here, so once one
					// update exceeds the ceiling, every later one does too, and break skips them
					// all.
					if(!checkUpdateTillVersion(update.getFileName().toString())){
						formatter.format("Update %s will not be installed based on updateTillVersion %s%n",update.getFileName().toString(),getUpdateTillVersion());
						break;
					}
					try {
						updateHandler.update(update, formatter);
						// The flag takes the handler's value only after a successful update; a
						// failed update leaves the previous value.
						setRestartRequested(updateHandler.isRestartRequested());
					}catch(Exception e) {
						formatter.format("Update of %s failed. Reason : %s%n",update.getFileName().toString(), e.getMessage());
						log.error("Exception while updating. Reason : " + e.getMessage(), e);
					}
				}
			}else{
				log.info("No updates found!");
			}
		} catch (IOException e) {
			// Errors from creating the update directory or searching it end up in the report
			// instead of being thrown.
			formatter.format("Error occured while reading updates : %s%n",e.getMessage());
		}
		
		if(sbReport != null && sbReport.length() > 0 ) {
			log.info("Update Report");
			log.info(sbReport.toString());
			formatter.close();
			try {
				writeUpdateReport(sbReport);
			} catch (IOException e) {
				log.error("Unable to write update report",e);
			}
		}
		
	}

	/**
	 * File names carry a millisecond timestamp. Two reports in the same millisecond overwrite each
	 * other because of TRUNCATE_EXISTING. The reports directory is created with its parents.
	 */
	public File writeUpdateReport(StringBuilder sb) throws UnsupportedEncodingException, IOException{
		
		String reportFileName = "/update-report-" + sdf.format(new Date()) + ".txt";
		// The reports directory is created with its parents, using the absolute working path.
		if(Files.notExists(FileSystems.getDefault().getPath(workingPath.toAbsolutePath().toString() + UPDATEREPORT),LinkOption.NOFOLLOW_LINKS)) {
			Files.createDirectories(FileSystems.getDefault().getPath(workingPath.toAbsolutePath().toString() + UPDATEREPORT));
		}
		// The report file is built from the working path as given, so a relative working path
		// yields a path resolved against the process's current directory.
		File file = new File(workingPath.toString() + UPDATEREPORT + reportFileName);
		// For a null or empty builder, no file is written, but the File is still returned.
		if(sb != null && sb.length() > 0) {
			Files.write(Paths.get(file.toURI()), sb.toString().getBytes("utf-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		}
		return file;
	}
	
	/**
	 * Returns true when no ceiling is set or the file's version is not ranked above the ceiling by
	 * VersionStringComparator, so a version equal to the ceiling is still installed.
	 */
	public boolean checkUpdateTillVersion(String fileName){
		boolean result = true;
		VersionStringComparator vsc = new VersionStringComparator();
		if(getUpdateTillVersion() != null){
			String updateVersion = MyESBUpdateUtils.getVersionFromFileName(fileName);
			if(vsc.compare(updateVersion, getUpdateTillVersion()) > 0){
				result = false;
			}
		}
		return result;
	}
	
	public void readUpdateTillVersion(String fileName){
		try(BufferedReader br = new BufferedReader(new FileReader(fileName))) {
		    // Only the first line is used, as read; an empty file makes readLine return null,
		    // which leaves no ceiling.
		    setUpdateTillVersion(br.readLine());
		} catch (FileNotFoundException e) {
			// do nothing
		} catch (IOException e) {
			// do nothing
		}
	}
	
	/**
	 * Creates the update directory, with its parents, if absent.
	 */
	public List<Path> getAvailableUpdates() throws IOException {

		if(Files.notExists(updatePath, LinkOption.NOFOLLOW_LINKS)){
			Files.createDirectories(updatePath);
		}

		List<Path> updateZips = BundleFileFinder.find(FileSystems.getDefault(), updatePath,"*.zip", false);
		// List.sort orders the zips from the lowest-ranked version to the highest, so older
		// updates are applied first.
		updateZips.sort(new UpdateNameComparator());

		return updateZips;
	}
	
	private class UpdateNameComparator implements Comparator<Path> {

		private VersionStringComparator vsc = new VersionStringComparator();
		
		@Override
		public int compare(Path o1, Path o2) {
			// Only the version part of each name is compared, so two zips with the same version
			// compare equal and, since List.sort is stable, keep the order in which they were
			// found.
			return vsc.compare(MyESBUpdateUtils.getVersionFromFileName(o1.getFileName().toString()), MyESBUpdateUtils.getVersionFromFileName(o2.getFileName().toString()));
		}
	}

}
