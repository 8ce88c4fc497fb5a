/*
 * Runs the agent as a YAJSW wrapped process in a loop. Before each launch, it deletes registered
 * files and applies pending updates through MyESBUpdateLauncher, then starts the process and
 * blocks while it is running. The exit code and a shutdown marker file decide whether it restarts
 * after a ten-second pause or exits the JVM. Configuration paths come from the working directory
 * given on the command line, and a JVM shutdown hook stops the wrapped process.
 */
package com.torvolia.myesb.connect.wrapper;

import com.torvolia.myesb.connect.update.MyESBUpdateLauncher;
import com.torvolia.myesb.connect.utils.RegisteredFileDeleter;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.rzo.yajsw.wrapper.WrappedProcess;
import org.rzo.yajsw.wrapper.WrappedProcessFactory;

public class MyESBUpdateWrapper {

	private static final Log log = LogFactory.getLog(MyESBUpdateWrapper.class);
	
	private static final String WRAPPERHOME = "/yajsw";
	private static final String WRAPPERCONFDIR = WRAPPERHOME + "/conf";
	private final String wrapperConfigName = "wrapper.conf";

	/**
	 * The marker path is relative to the process's current directory, not to workingDir.
	 */
	private final File fShutdown = new File("../shutdown");

	private String workingDir = ".";
	private String wrapperWorkingDir = "../";
	private String port = "15004";

	private MyESBUpdateLauncher launcher;

	private WrappedProcess wrappedProcess = null;

	Map<String,String> configuration = new HashMap<>();
	
	public MyESBUpdateWrapper(){
		init();
	}
	
	public MyESBUpdateWrapper(String workingDir) {
		this.workingDir = workingDir;
		init();
	}
	
	public MyESBUpdateWrapper(String workingDir, String daysToKeep) {
		this.workingDir = workingDir;
		init();
	}
	
	public MyESBUpdateWrapper(String workingDir, String daysToKeep, String wrapperWorkingDir) {
		this.workingDir = workingDir;
		this.wrapperWorkingDir = wrapperWorkingDir;
		init();
	}
	
	public MyESBUpdateWrapper(String workingDir, String daysToKeep, String wrapperWorkingDir, String port) {
		this.workingDir = workingDir;
		this.wrapperWorkingDir = wrapperWorkingDir;
		this.port = port;
		init();
	}

	private void init() {
		Path workingPath = Paths.get(workingDir);
		
		// The launcher uses workingDir, so the default "." looks for updates in "./temp/update".
		launcher = new MyESBUpdateLauncher(workingPath);
		
		// With the default working directory, this gives "./yajsw/conf/wrapper.conf".
		configuration.put("wrapper.config",workingDir + WRAPPERCONFDIR + "/" + wrapperConfigName);
		configuration.put("wrapper.working.dir",wrapperWorkingDir);
		configuration.put("wrapper.control", "APPLICATION");
		configuration.put("wrapper_home",workingDir + WRAPPERHOME);
		configuration.put("wrapper_java_sys_options","-Djna_tmpdir=" + workingDir + WRAPPERHOME + "/tmp");		
		configuration.put("wrapper.port",port);
		
		
		// The process is created from this map and must be initialised before runProcess can start
		// it.
		wrappedProcess = WrappedProcessFactory.createProcess(configuration, true);
		wrappedProcess.init();

		log.info("Adding shutdown hook thread for wrapper process");

		// The hook also fires when run calls System.exit, so the wrapped process is stopped on
		// every normal JVM exit.
		Runnable shutDownTask = () -> {
			log.info("Calling w.stop inside shutdown hook for wrapper process");
			wrappedProcess.stop();
		};

		Thread shutdownThread = new Thread(shutDownTask);

		Runtime.getRuntime().addShutdownHook(shutdownThread);
		// A marker left over from before is removed, so the check in run only sees a marker that
		// appears after this point.
		if (fShutdown.exists()) {
			log.info("Delete shutdown hook...");
			fShutdown.delete();
		}
	}

	public int runProcess() {
        log.info("Starting process...");
        wrappedProcess.start();
        log.info("Process started");
        // keep waiting as long as the wrapped process reports state 4
        while(wrappedProcess.getState() == WrappedProcess.STATE_RUNNING) {
            log.info("Process state : " + wrappedProcess.getStringState());
            wrappedProcess.waitFor();
        }
        log.info("Process is going down. Process state : " + wrappedProcess.getStringState());
        // stop is called even after the process has left the running state, before the exit code
        // is read.
        wrappedProcess.stop();
        log.info("Process shutdown. Process State = " + wrappedProcess.getStringState());

         // The exit code is what run uses to decide between restarting and leaving.
         return wrappedProcess.getExitCode();        
	}
	
	public void update(){
		launcher.start();
	}
	
	protected void sleep(int millis){
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
	
	public void run(){
		while (true) {
			
			try {
				// These directories are relative to the process's current directory and are set
				// again on every pass of the loop.
				RegisteredFileDeleter.setArchiveDir("../delete");
				RegisteredFileDeleter.setBundleDir("../adapters");
				
				RegisteredFileDeleter.deleteFiles();
				update();
			} catch (Exception e) {
				log.error("Exception while updating : " + e.getMessage(),e);
			}
				
			// exit code 4202 ends the wrapper without a restart
			if(runProcess() != 4202) {
				// For any other exit code, the marker ends the loop; without it, the wrapper
				// pauses and starts the process again.
				if (fShutdown.exists()) {
					log.info("No valid license received!!!!");
					fShutdown.delete();
					break;
				}
			}else{
				break;
			}
			log.info("Wait for shutdown...");
			// A 10000 ms pause before the next round of deletes, updates and launch.
			sleep(10000);
			log.info("Enter restart...");
		}
		// This exit also runs the shutdown hook registered in init.
		System.exit(0);		
	}
	
	/**
	 * The argument count picks the constructor: one to four arguments fill working dir, days to
	 * keep, wrapper dir and port in that order, and any other count uses ".", "../" and port
	 * 15004.
	 */
	public static void main(String[] args) {
		MyESBUpdateWrapper wrapper = null;

		if (args != null && args.length == 1) {
			wrapper = new MyESBUpdateWrapper(args[0]);
		} else if (args != null && args.length == 2) {
			wrapper = new MyESBUpdateWrapper(args[0], args[1]);
		} else if (args != null && args.length == 3) {
			wrapper = new MyESBUpdateWrapper(args[0], args[1],args[2]);
		} else if (args != null && args.length == 4) {
			wrapper = new MyESBUpdateWrapper(args[0], args[1],args[2],args[3]);
		} else {
			wrapper = new MyESBUpdateWrapper();
		}
		
		wrapper.run();
		
	}
	
}
