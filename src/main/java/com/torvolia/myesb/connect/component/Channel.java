/*
 * Exposes one channel as a JMX-managed bean that counts messages and starts or stops the
 * components belonging to it. It finds those components by querying the MBean server with an
 * ObjectName pattern built from the domain, adapter name and channel name. It then invokes each
 * match's no-argument start or stop operation. The MBean server is looked up lazily from the
 * Spring context, so setApplicationContext must have run before getComponents, start or stop is
 * called. State changes are reported through the inherited sendNotification using the notification
 * types declared on the class.
 */
package com.torvolia.myesb.connect.component;

import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.Lifecycle;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedNotification;
import org.springframework.jmx.export.annotation.ManagedNotifications;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource
@ManagedNotifications(value = { @ManagedNotification(notificationTypes = { "channel.state" }, name = "channel.state", description = "Reports the current channel state"),
                                        @ManagedNotification(notificationTypes = { "channel.state.start" }, name = "channel.state.start", description = "Reports the channel is started"),
                                        @ManagedNotification(notificationTypes = { "channel.state.stop" }, name = "channel.state.stop", description = "Reports the channel is stopped") })

public class Channel extends AbstractBase implements Lifecycle, ApplicationContextAware {

	private ApplicationContext ctx;
    private MBeanServer mbs = null;

    private String domain;
	// Starts true, so the channel reports itself running before any start call.
	private boolean running = true;
	private boolean activityHeartBeat = false;
	private int totalMessages = 0;
	private int intervalMessages = 0;

	public Channel() {
		super();
	}

	// Always adds to the total, but adds to the interval count only while the heartbeat is on. It
	// is synchronized with getIntervalMessagesAndReset so no increment is lost between that
	// method's read and its reset.
	public synchronized void incMessages() {
		totalMessages++;
		if (activityHeartBeat) {
			intervalMessages++;
		}
	}

	@ManagedAttribute
	public boolean isActivityHeartBeat() {
		return activityHeartBeat;
	}

	@ManagedOperation
	public void setActivityHeartBeat(boolean activityHeartBeat) {
		this.activityHeartBeat = activityHeartBeat;
	}

	@ManagedAttribute
	public int getTotalMessages() {
		return totalMessages;
	}

	@ManagedAttribute
	public int getIntervalMessages() {
		return intervalMessages;
	}

	@ManagedOperation
	public synchronized int getIntervalMessagesAndReset() {
		int result = intervalMessages;
		intervalMessages = 0;
		return result;
	}

	@ManagedAttribute
	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	protected MBeanServer getMBeanServer() {
        // Looks the server up by type on first use and caches it, so ctx must already be set.
        if (mbs == null) {
            mbs = ctx.getBean(MBeanServer.class);
        }
        return mbs;
    }

	@ManagedAttribute
    public Set<ObjectName> getComponents() {
        Set<ObjectName> set = null;
        ObjectName onAdapter = null;
        try {
            // With domain "d", adapter "A" and channel "C" this builds the pattern
            // "d:AdapterName=A,ChannelName=C,ComponentType=*,ComponentName=*", which matches every
            // component type and name under that adapter and channel.
            onAdapter = new ObjectName(domain + ":AdapterName=" + getAdapterName() + ",ChannelName=" + getChannelName() + ",ComponentType=*,ComponentName=*");
            set = getMBeanServer().queryNames(onAdapter, null);
        }
        catch (Exception e) {
            // Any failure is logged and leaves set null, so callers must handle a null result as
            // well as an empty one.
            log.error("Error on component query : {} Error : {}", onAdapter, e.getMessage());
        }
        return set;
    }

	@ManagedAttribute
	public boolean isRunning() {
		return running;
	}

	@ManagedOperation
	public void start() {
		log.info("Start channel {}.{}", getAdapterName(), getChannelName());

		Set<ObjectName> set = getComponents();
        if(set != null && !set.isEmpty()) {
    		for(ObjectName on : set) {
    			try {
        			// Null params and signature invoke the no-argument operation. A failure on one
        			// component is logged and the loop goes on to the rest.
        			getMBeanServer().invoke(on, "start", null, null);
    			}
    			catch (Exception e) {
    			    log.error("Start component {} aborted. Reason {}", on.getCanonicalName(), e.getMessage());
    			}
    		}

    		// Only reached when at least one component matched, so an empty or failed query leaves
    		// running unchanged and sends no notification.
    		running = true;
    		sendNotification("channel.state.start", "Channel " + getChannelName() + " is started");
        }
	}

	@ManagedOperation
	public void stop() {
		log.info("Stop channel {}.{}", getAdapterName(), getChannelName());

		Set<ObjectName> set = getComponents();
        if(set != null && !set.isEmpty()) {
            for(ObjectName on : set) {
               try {
                  log.debug("Stop component {}", on.getCanonicalName());
                  getMBeanServer().invoke(on, "stop", null, null);
               }
               catch (Exception e) {
                  log.error("Stop component {} aborted. Reason {}", on.getCanonicalName(), e.getMessage());
               }
            }

            // As in start, the flag and notification change only when components were found.
            running = false;
            sendNotification("channel.state.stop", "Channel " + getChannelName() + " is stopped");
        }
	}

	@Override
	public void setApplicationContext(ApplicationContext ctx) throws BeansException {
		this.ctx = ctx;
	}

}
