/*
 * Runs one adapter as a child Spring application context built from a bundle jar, and exposes its
 * lifecycle, bundle configuration and logging as a JMX managed bean. start() launches a thread
 * that executes run(). run() builds a GenericApplicationContext under the injected parent, loads
 * XML bean definitions through a class loader over the bundle, refreshes it, restarts the
 * registered Lifecycle starters and registers the context with the parent's channel resolver.
 * stop() undoes these steps, and status() works out the state from the live context and the
 * starter thread. ctxChild, starterThread, adapterContextState and sequenceNr are shared by all of
 * these paths, and every state change is published as an AttributeChangeNotification. The bundle
 * property operations open the jar as a zip file system and read or rewrite files under
 * /META-INF/conf, while the logging operations are keyed by the context name.
 */
package com.torvolia.myesb.agent;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.selector.ContextSelector;
import ch.qos.logback.classic.util.ContextSelectorStaticBinder;

import com.torvolia.myesb.connect.component.Adapter;
import com.torvolia.myesb.connect.router.MyESBChannelResolver;
import com.torvolia.myesb.deployment.support.BundleFileFinder;
import com.torvolia.myesb.connect.util.ConnectLogLevel;
import com.torvolia.myesb.logback.LoggerUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.management.AttributeChangeNotification;
import javax.management.Notification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.Lifecycle;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedNotification;
import org.springframework.jmx.export.annotation.ManagedNotifications;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.jmx.export.notification.NotificationPublisher;
import org.springframework.jmx.export.notification.NotificationPublisherAware;
import org.springframework.jmx.export.notification.UnableToSendNotificationException;

//@formatter:off
@ManagedResource(objectName = "com.torvolia.myesb.connect.management:name=AdapterContext",
                 description = "Managed Bean to manage an adapter context",
                 persistPolicy = "OnUpdate")
@ManagedNotifications(value = {
                               @ManagedNotification(
                                                    name = "adaptercontext.state",
                                                    notificationTypes = { "adaptercontext.state" },
                                                    description = "Reports the current adaptercontext state"),
                               @ManagedNotification(
                                                    name = "adaptercontext.state.start",
                                                    notificationTypes = { "adaptercontext.state.start" },
                                                    description = "Reports the adaptercontext is started"
                                                    ),
                               @ManagedNotification(
                                                    name = "adaptercontext.state.stop",
                                                    notificationTypes = { "adaptercontext.state.stop" },
                                                    description = "Reports the adaptercontext is stopped"
                                                    ),
                               @ManagedNotification(
                                                    name = "adaptercontext.state.loglevel",
                                                    notificationTypes = { "adaptercontext.state.loglevel" },
                                                    description = "Reports the current loglevel for specified logger"
                                                    ),
                                                    

                               @ManagedNotification(
                                        name = "adaptercontext.state.heartbeat",
                                        notificationTypes = { "adaptercontext.state.heartbeat" },
                                        description = "Signals adaptercontext heartbeat."
                                        ),
                               @ManagedNotification(
                                                    name = "adaptercontext.state.error",
                                                    notificationTypes = { "adaptercontext.state.error" },
                                                    description = "Reports an error occured")
                                                    })
//@formatter:on

public class AdapterContext implements NotificationPublisherAware, ApplicationContextAware, BeanNameAware, Runnable {
    private Logger log = LoggerFactory.getLogger(AdapterContext.class);

    // Lifecycle phases of the child context. run() sets STARTING and then ONLINE or OFFLINE, and
    // stop() passes through STOPPING on the way to OFFLINE. Managed clients only see the
    // constant's name, through getAdapterContextState().
    private static enum State {

        OFFLINE,
        ONLINE,
        STARTING,
        STOPPING
    }

    // Always loaded after the user config locations, so it is read even when configLocations is
    // empty.
    private String[] finishConfigLocation =
                                          new String[] { "/META-INF/spring/finishAdapter.xml" };

    // Injected through setApplicationContext. It becomes the parent of every child context,
    // supplies the channel resolver bean, and is cast to GenericApplicationContext in
    // shutdownContext().
    private ApplicationContext parentCtx;
    // Non-null while a child context exists. run() only builds a new context when this is null,
    // and stop() and the failure path in run() set it back to null.
    private GenericApplicationContext ctxChild;
    // Managed through addConfigLocation and deleteConfigLocation. Duplicates are rejected on add,
    // and the list is read on each run().
    private ArrayList<String> configLocations = new ArrayList<String>();

    private NotificationPublisher publisher;
    // A single counter shared by every notification this bean sends, including attribute-change
    // notifications. It is incremented each time one is built.
    private int sequenceNr = 0;

    // The most recent thread created by start(). While it is alive, start() and status() treat the
    // context as starting.
    private Thread starterThread = null;
    private String lastError;
    private State adapterContextState = State.OFFLINE;
    // Set from the Spring bean name. It is used in the starter thread name, as the logback context
    // key, and in the log file path logs/<name>.log.
    private String contextName;
    // Each starter is stopped and then started again, in list order, after every successful
    // refresh in run() and after the close in stop().
    private List<Lifecycle> listStarters = new ArrayList<Lifecycle>();
    private String bundleFileName = null;
    private File adapterBundle;
    // A new loader is created on each start. It stays null until the first run(), and
    // shutdownContext() depends on that null check.
    private MyESBEmbeddedJarClassLoader adapterContextClassLoader;
    // When true, run() activates the mbeanexport profile. stop() only acts when this is true.
    private boolean enableMBeans = true;

    private boolean autostart = true;

    private ConnectLogLevel connectLogLevel = ConnectLogLevel.NORMAL;

    // Static, so it is shared by every instance loaded by the same class loader. Definition
    // loading, refresh and starter restarts are therefore serialized across all adapter contexts.
    private static Object lock = new Object();

    @ManagedAttribute(description = "AutoStart status")
    public boolean isAutostart() {
        return autostart;
    }

    public void setAutostart(boolean autostart) {
        this.autostart = autostart;
    }

    public ConnectLogLevel getConnectLogLevel() {
        return connectLogLevel;
    }

    public void setConnectLogLevel(ConnectLogLevel connectLogLevel) {
        this.connectLogLevel = connectLogLevel;
    }

    public boolean isEnableMBeans() {
        return enableMBeans;
    }

    public void setEnableMBeans(boolean enableMBeans) {
        this.enableMBeans = enableMBeans;
    }

    public AdapterContext() {

    }

    public File getAdapterBundle() {
        return adapterBundle;
    }

    public void setAdapterBundle(File adapterBundle) {
        this.adapterBundle = adapterBundle;
    }

    // A single formatter shared by all instances. It formats in the JVM default time zone.
    private static SimpleDateFormat sdf = new SimpleDateFormat(
                                                               "yyyy/MM/dd HH:mm:ss");

    @ManagedAttribute(description = "Get bundle date time")
    public String getAdapterBundleDateTime() {
        // Requires adapterBundle to be set. File.lastModified() returns 0 for a missing file, so
        // the result is then 1970/01/01 shifted to the local zone.
        return sdf.format(new Date(adapterBundle.lastModified()));
    }

    @ManagedAttribute(description = "Get bundle size")
    public String getAdapterBundleSize() {
        // File.length() yields 0 for a missing file, giving "0".
        return Long.toString(adapterBundle.length());
    }

    @ManagedAttribute(description = "Get context name")
    public String getContextName() {
        return contextName;
    }

    // Body of the starter thread. It builds and refreshes the child context unless one already
    // exists, and sends exactly one summary notification at the end. State-change notifications
    // may be sent along the way. Exceptions never escape. They are recorded through setLastError,
    // turned into a "not started" notification, and any partly built context is closed.
    @Override
    public void run() {
        Notification notif = null;
        ClassLoader saveContextClassLoader = null;
        try {
            // A second run while a context exists only reports online, with user data
            // AdapterContextState=online.
            if (ctxChild == null) {
                lastError = null;
                setAdapterContextState(State.STARTING);
                ctxChild = new GenericApplicationContext(parentCtx);
                XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(ctxChild);

                // The loader reads classes from the bundle jar URL, and its parent is the loader
                // of ConnectAgentMultiChildMBean.
                adapterContextClassLoader = new MyESBEmbeddedJarClassLoader(adapterBundle.toURI().toURL(), ConnectAgentMultiChildMBean.class.getClassLoader());

                adapterContextClassLoader.setContextName(contextName);
                // The thread's current loader is saved before swapping, so the finally block can
                // restore it. If an exception is thrown before this point, saveContextClassLoader
                // stays null and no restore happens.
                saveContextClassLoader = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(adapterContextClassLoader);

                // Both the context and the reader get the bundle loader, so bean classes named in
                // the XML resolve from the bundle.
                ctxChild.setClassLoader(adapterContextClassLoader);
                xmlReader.setBeanClassLoader(adapterContextClassLoader);

                synchronized (lock) {
                    log.info("Start context {}", getContextName());
                    if (configLocations != null && !configLocations.isEmpty()) {
                        // getConfigLocations() returns this same list, converted to an array in
                        // insertion order.
                        xmlReader.loadBeanDefinitions(getConfigLocations().toArray(new String[0]));
                    }
                    if (isEnableMBeans()) {
                        // The profile has to be set before refresh() for profile-specific
                        // definitions to take effect. setActiveProfiles replaces any profiles that
                        // were active before.
                        ConfigurableEnvironment env = ctxChild.getEnvironment();
                        env.setActiveProfiles("mbeanexport");
                    }
                    xmlReader.loadBeanDefinitions(finishConfigLocation);
                    // refresh() creates the singletons. Any failure it throws is handled in the
                    // catch below, which closes the context.
                    ctxChild.refresh();
                    if (listStarters != null && !listStarters.isEmpty()) {
                        for (Lifecycle starter : listStarters) {
                            starter.stop();
                            starter.start();
                        }
                    }
                    // The context is registered with the channel resolver only after refresh and
                    // the starter restarts have succeeded.
                    addContextToChannelResolver(ctxChild);
                }

                // If the context is not active after refresh, it is destroyed and the state falls
                // back to OFFLINE without recording an error.
                if (!ctxChild.isActive()) {
                    ctxChild.destroy();
                    ctxChild = null;
                    log.warn("Unable to find application context.");
                    notif =
                            new Notification("adaptercontext.state", this, sequenceNr++, "AdapterContext not started.");
                    setAdapterContextState(State.OFFLINE);
                } else {
                    log.info("Context {} loaded", contextName);
                    notif =
                            new Notification("adaptercontext.state.start", this,
                                             sequenceNr++, "AdapterContext is started");
                    setAdapterContextState(State.ONLINE);
                }
            } else {
                String status = "AdapterContext status is online";
                notif = new Notification("adaptercontext.state", this, sequenceNr++, status);
                Properties props = new Properties();
                props.setProperty("AdapterContextState", "online");
                notif.setUserData(props);
                log.info("AdapterContext already started.");
            }
        } catch (Exception e) {
            log.warn("AdapterContext start aborted.");
            // A message containing "License Not Found" is reported as a fixed text without a stack
            // trace. Any other failure goes to setLastError(Exception), which attaches the trace.
            if (e.getMessage() != null &&
                e.getMessage().indexOf("License Not Found") >= 0) {
                String error = "License not found or invalid";
                setLastError(error);

                log.warn("Reason: {}", error);
            } else {
                setLastError(e);
                log.error("Reason: {}", e.getMessage(), e);
            }
            notif = new Notification("adaptercontext.state", this, sequenceNr++, "AdapterContext not started.");

            // The state is reset to OFFLINE only when a child context had been created. Failures
            // while stopping or closing it are ignored, because the reference is dropped either
            // way.
            if (ctxChild != null) {
                try {
                    ctxChild.stop();
                    ctxChild.close();
                } catch (Exception e1) {
                }

                ctxChild = null;
                setAdapterContextState(State.OFFLINE);
            }
        } finally {
            // The thread's original class loader is restored on every exit path, including
            // failures.
            if (saveContextClassLoader != null) {
                Thread.currentThread().setContextClassLoader(saveContextClassLoader);
            }
        }
        if (publisher != null) {
            publisher.sendNotification(notif);
        }
    }

    // Sends a notification only on a real change. For example, OFFLINE to STARTING sends an
    // AttributeChangeNotification for adapterContextState with old value "OFFLINE" and new value
    // "STARTING". Setting the current state again sends nothing.
    private void setAdapterContextState(State state) {
        if (!state.equals(adapterContextState)) {
            String oldState = adapterContextState.toString();
            adapterContextState = state;

            if (publisher != null) {
                Notification notif =
                        new AttributeChangeNotification(this, sequenceNr++, (new Date()).getTime(),
                                                        "State changed", 
                                                        "adapterContextState", "String", oldState, adapterContextState.toString());
                publisher.sendNotification(notif);
            }
        }
    }

    @ManagedAttribute(description = "Current adapter context state")
    public String getAdapterContextState() {
        return adapterContextState.toString();
    }

    @ManagedOperation(description = "Delete a configuration location or all if null")
    public void deleteConfigLocation(String configLocation) throws Exception {
        if (configLocation== null || configLocation.length() == 0) {
            configLocations.clear();
        } else {
            if (configLocations.contains(configLocation)) {
                configLocations.remove(configLocation);
            }else{
                throw new Exception("Config location " + configLocation + " does not exists.");
            }
        }
    }

    @ManagedOperation(description = "Add a configuration location.")
    public void addConfigLocation(String configLocation) {
        if (!configLocations.contains(configLocation)) {
            configLocations.add(configLocation);
        }
    }

    @ManagedAttribute(description = "Get the current configuration location")
    public ArrayList<String> getConfigLocations() {
        return configLocations;
    }

    @ManagedOperation(description = "Start adapter context")
    public void start() {
        if (starterThread != null && starterThread.isAlive()) {
            String status = "AdapterContext status is starting";
            Notification notif = new Notification("adaptercontext.state", this, sequenceNr++, status);
            Properties props = new Properties();
            props.setProperty("AdapterContextState", "starting");
            notif.setUserData(props);
            if (publisher != null) {
                publisher.sendNotification(notif);
            }
        } else {
            starterThread = new Thread(this, "AdapterContextStarter-" + getContextName());
            starterThread.start();
        }
    }

    @ManagedOperation(description = "Stop adapter context")
    public void stop() {
        log.info("Stop context {}", getContextName());

        if (isEnableMBeans()) {
            ClassLoader savedClassloader = Thread.currentThread().getContextClassLoader();
            try {
                log.debug("save current thread context classloader and set adapterContext classloader");
                Thread.currentThread().setContextClassLoader(adapterContextClassLoader);
                Notification notif = null;
                if (ctxChild != null) {
                    // The context is removed from the channel resolver before it is stopped.
                    setAdapterContextState(State.STOPPING);
                    removeContextFromChannelResolver(ctxChild);
                    try {
                        ctxChild.stop();
                        ctxChild.close();

                        // Starters are restarted after the context is closed. An exception from
                        // any of them ends the loop and is ignored.
                        if (listStarters != null && !listStarters.isEmpty()) {
                            for (Lifecycle starter : listStarters) {
                                starter.stop();
                                starter.start();
                            }
                        }

                    } catch (Exception e) {
                    }
                    // The context reference and state are reset even if stop or close failed.
                    ctxChild = null;
                    notif =
                            new Notification("adaptercontext.state.stop", this,
                                             sequenceNr++, "AdapterContext is stopped");
                    setAdapterContextState(State.OFFLINE);

                } else if (starterThread != null && starterThread.isAlive()) {
                    // The starter thread is only interrupted here. The adapter context state is
                    // left unchanged by this branch.
                    starterThread.interrupt();
                    notif =
                            new Notification("adaptercontext.state.stop", this,
                                             sequenceNr++, "AdapterContext is stopped while starting");
                } else {
                    String status = "AdapterContext status is offline";
                    notif = new Notification("adaptercontext.state", this, sequenceNr++, status);
                    Properties props = new Properties();
                    props.setProperty("AdapterContextState", "offline");
                    notif.setUserData(props);
                    log.info("Context already stopped.");
                }

                if (publisher != null) {
                    publisher.sendNotification(notif);
                }
            } catch (UnableToSendNotificationException e) {
                // Notification failures reach the caller after the finally block has restored the
                // thread's class loader.
                throw e;
            } finally {
                log.debug("Restore current thread context classloader");
                Thread.currentThread().setContextClassLoader(savedClassloader);
            }
        }
    }

    @ManagedOperation(description = "Get the status of the adapter context")
    public String status() {
        log.info("Executing status().");
        Notification notif = null;
        String status = "";
        if (ctxChild != null && ctxChild.isActive()) {
            setAdapterContextState(State.ONLINE);
            status = "AdapterContext status is online";
            notif = new Notification("adaptercontext.state", this, sequenceNr++, status);
            Properties props = new Properties();
            props.setProperty("AdapterContextState", "online");
            notif.setUserData(props);
        } else if (starterThread != null && starterThread.isAlive()) {
            setAdapterContextState(State.STARTING);
            status = "AdapterContext status is starting";
            notif = new Notification("adaptercontext.state", this, sequenceNr++, status);
            Properties props = new Properties();
            props.setProperty("AdapterContextState", "starting");
            notif.setUserData(props);
        } else {
            setAdapterContextState(State.OFFLINE);
            status = "AdapterContext status is offline";
            notif = new Notification("adaptercontext.state", this, sequenceNr++, status);
            Properties props = new Properties();
            props.setProperty("AdapterContextState", "offline");
            notif.setUserData(props);
        }
        if (publisher != null) {
            publisher.sendNotification(notif);
        }

        return status;
    }

    @ManagedAttribute(description = "Last occured error")
    public String getLastError() {
        return lastError;
    }

    // Stores the exception message, which may be null. If a publisher exists, it also sends an
    // error notification with the full stack trace in the user data property ExceptionTrace.
    public void setLastError(Exception e) {
        this.lastError = e.getMessage();

        if (publisher != null) {

            Notification notif =
                    new Notification("adaptercontext.state.error", this, sequenceNr++,
                                     lastError);
            Properties props = new Properties();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(bos);
            e.printStackTrace(ps);
            props.setProperty("ExceptionTrace", bos.toString());
            ps.close();

            notif.setUserData(props);
            publisher.sendNotification(notif);
        }
    }

    // Same as the exception variant, but without user data.
    public void setLastError(String error) {
        this.lastError = error;
        if (publisher != null) {
            Notification notif =
                    new Notification("adaptercontext.state.error", this, sequenceNr++,
                                     lastError);
            publisher.sendNotification(notif);
        }
    }

    @ManagedAttribute(description = "Bundle file name")
    public String getBundleFileName() {
        return bundleFileName;
    }

    // Only stores the name reported by getBundleFileName. The jar used by the other operations is
    // adapterBundle, which is set separately.
    public void setBundleFile(String bundleFileName) {
        this.bundleFileName = bundleFileName;
    }

    @ManagedOperation
    public String[] getAdapters() {
        if (ctxChild != null) {
            return ctxChild.getBeanNamesForType(Adapter.class);
        } else {
            return null;
        }
    }

    @ManagedOperation
    public Properties getBundleProperties() {
        try {
            return getBundleProperties("*.properties");
        } catch (Exception e) {
            log.error("Exception : {}", e.getMessage());
            return null;
        }
    }

    @ManagedOperation
    public List<String> getBundlePropertyFileNames() throws IOException {
        FileSystem bundleFS = null;

        List<String> resultList = new ArrayList<String>();
        try {
            URI uri = adapterBundle.toURI();
            Path jarPath = Paths.get(uri).normalize();
            bundleFS = FileSystems.newFileSystem(jarPath, null);
            Path startingDir = bundleFS.getPath("/META-INF", "conf");

            List<Path> result = BundleFileFinder.find(bundleFS, startingDir, "*.properties", false);
            if (!result.isEmpty()) {
                for (Path p : result)
                    resultList.add(p.getFileName().toString());
            }
        } finally {
            if (bundleFS != null)
                try {
                    bundleFS.close();
                } catch (IOException e) {
                }
        }
        return resultList;
    }

    @ManagedOperation
    public Properties getBundleProperties(String propertiesFileName) throws IOException {
        Properties props = null;

        FileSystem bundleFS = null;
        try {
            URI uri = adapterBundle.toURI();
            Path jarPath = Paths.get(uri).normalize();
            bundleFS = FileSystems.newFileSystem(jarPath, null);
            Path startingDir = bundleFS.getPath("/META-INF", "conf");

            List<Path> result = BundleFileFinder.find(bundleFS, startingDir, propertiesFileName);
            if (!result.isEmpty()) {
                props = new Properties();
                props.load(Files.newInputStream(result.get(0)));
            }
        } finally {
            if (bundleFS != null)
                try {
                    bundleFS.close();
                } catch (IOException e) {
                }
        }

        return props;
    }

    @ManagedOperation
    public void setBundleProperties(String propertiesFileName, Properties props) throws IOException {

        FileSystem bundleFS = null;
        try {
            URI uri = adapterBundle.toURI();
            Path jarPath = Paths.get(uri).normalize();
            bundleFS = FileSystems.newFileSystem(jarPath, null);
            Path startingDir = bundleFS.getPath("/META-INF", "conf");

            List<Path> result = BundleFileFinder.find(bundleFS, startingDir, propertiesFileName);
            if (!result.isEmpty()) {
                OutputStream os = Files.newOutputStream(result.get(0), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
                // Properties.store writes a comment line and a date line before the entries.
                props.store(os, "Properties written by JMX");

                os.flush();
                os.close();

                // Closing commits the zip changes. The second close in finally has no effect,
                // because closing an already closed FileSystem does nothing.
                bundleFS.close();
                
            }
        } finally {
            if (bundleFS != null)
                try {
                    bundleFS.close();
                } catch (IOException e) {
                }
        }

    }

    @ManagedOperation
    public String getLogTail(int bytes) {

        String logFileName = "logs/" + getContextName() + ".log";

        try {
            return LoggerUtils.getLogTail(logFileName, bytes);
        } catch (Exception e) {
            log.error(e.getMessage());
            return null;
        }
    }

    @ManagedAttribute(description = "Get current loggers")
    public String[] getCurrentLoggers() {
        List<String> loggers = LoggerUtils.getLoggers(this.getContextName());
        return loggers.toArray(new String[0]);
    }

    @ManagedOperation(description = "Get loglevel for this logger")
    @ManagedOperationParameters({
                                 @ManagedOperationParameter(
                                                            name = "loggerName",
                                                            description = "The name for the logger ot change")
                                 })
    public String getLogLevel(String loggerName) {
        return LoggerUtils.getLoglevel(this.getContextName(), loggerName);
    }

    @ManagedOperation(description = "Set new loglevel for this logger")
    @ManagedOperationParameters({
                                 @ManagedOperationParameter(
                                                            name = "loggerName",
                                                            description = "The name for the logger ot change"),
                                 @ManagedOperationParameter(
                                                            name = "logLevel",
                                                            description = "The log level")
                    })
    public String setLogLevel(String loggerName, String logLevel) {

        String newLevel = "";
        try {
            newLevel =
                    LoggerUtils.setLoglevel(this.getContextName(), loggerName,
                                            logLevel);

            String msg = "Logger " + loggerName + " set to loglevel " + newLevel;
            log.warn(msg);
            Notification notif =
                    new Notification("adaptercontext.state.loglevel", this,
                                     sequenceNr++, msg);

            if (publisher != null) {
                Properties props = new Properties();
                props.setProperty("logger", loggerName);
                props.setProperty("level", newLevel);
                notif.setUserData(props);
                publisher.sendNotification(notif);
            }
        } catch (UnableToSendNotificationException e) {
            log.error("Cannot send notification.");
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return newLevel;
    }

    // Stops and closes the parent context. A failure here, including a failed cast to
    // GenericApplicationContext, is ignored. The bundle class loader is then shut down, and the
    // logback context named after this bean is detached and stopped.
    public void shutdownContext() {
        try {
            ((GenericApplicationContext) parentCtx).stop();
            ((GenericApplicationContext) parentCtx).close();
        } catch (Exception e) {
        } finally {
            // The loader was given the bean name as its context name in run(). That name is the
            // key of this adapter's logback LoggerContext. A context never started has no loader.
            String ctxName = adapterContextClassLoader != null ? adapterContextClassLoader.getContextName() : null;
            if (adapterContextClassLoader != null) {
                adapterContextClassLoader.shutdown();
            }
            if (ctxName != null) {
                // The logback selector may be absent, and in that case there is nothing to detach.
                ContextSelector selector = ContextSelectorStaticBinder.getSingleton().getContextSelector();
                if (selector != null) {

                    LoggerContext context = selector.getLoggerContext(ctxName);
                    if (context != null) {
                        // The context is detached before it is stopped, so the selector no longer
                        // hands it out.
                        selector.detachLoggerContext(ctxName);
                        context.stop();
                    } else {
                        System.out.println("No context named " + ctxName +
                                           " was found.");
                    }
                }
            }
        }

        
    }

    @Override
    public void setNotificationPublisher(NotificationPublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public void setApplicationContext(ApplicationContext ctx)
            throws BeansException {
        this.parentCtx = ctx;
    }

    @Override
    public void setBeanName(String beanName) {
        this.contextName = beanName;
    }

    // Returns null when no context exists or the bean cannot be obtained, because BeansException
    // is swallowed.
    public Object findBeanInContext(String beanName) {
        Object bean = null;
        if (ctxChild != null) {
            try {
                bean = ctxChild.getBean(beanName);
            } catch (BeansException e) {
            }
        }

        return bean;
    }

    // Duplicates are ignored, so each starter is bounced once per run() or stop().
    public void addStarter(Lifecycle starter) {
        if (listStarters != null && !listStarters.contains(starter)) {
            listStarters.add(starter);
        }
    }

    public void removeStarter(Lifecycle starter) {
        if (listStarters != null && listStarters.contains(starter)) {
            listStarters.remove(starter);
        }
    }

    // getBean by name and type throws when the resolver bean is missing from the parent. In run()
    // that exception lands in the catch and aborts the start.
    private void addContextToChannelResolver(ApplicationContext ctx) {
        MyESBChannelResolver r = this.parentCtx.getBean("myesbChannelResolver", MyESBChannelResolver.class);
        if (r != null) {
            r.addContext(ctx);
        }
    }

    private void removeContextFromChannelResolver(ApplicationContext ctx) {
        MyESBChannelResolver r = this.parentCtx.getBean("myesbChannelResolver",
                                                      MyESBChannelResolver.class);
        if (r != null) {
            r.removeContext(ctx);
        }

    }

}
