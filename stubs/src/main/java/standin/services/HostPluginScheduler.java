// Stands in for the host's plug-in scheduler: a new instance of the job class runs at each interval on a daemon thread.
package standin.services;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import com.atlassian.sal.api.scheduling.PluginJob;
import com.atlassian.sal.api.scheduling.PluginScheduler;

public class HostPluginScheduler implements PluginScheduler {
    private static final Logger log = Logger.getLogger(HostPluginScheduler.class);

    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(1, PlatformServices.daemonThreads("host-scheduler"));
    private final Map<String, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();

    /** A job of the same key is replaced. A repeat interval of 0 or less runs the job once. */
    @Override
    public void scheduleJob(String jobKey, Class<? extends PluginJob> jobClass, Map<String, Object> jobDataMap,
                            Date startTime, long repeatInterval) {
        Map<String, Object> data = jobDataMap == null ? new HashMap<>() : jobDataMap;
        Runnable run = () -> {
            try {
                jobClass.getDeclaredConstructor().newInstance().execute(data);
            } catch (Exception | LinkageError e) {
                log.error("Scheduled job " + jobKey + " failed", e);
            }
        };
        long delay = startTime == null ? 0 : Math.max(0, startTime.getTime() - System.currentTimeMillis());
        ScheduledFuture<?> future = repeatInterval > 0
                ? timer.scheduleAtFixedRate(run, delay, repeatInterval, TimeUnit.MILLISECONDS)
                : timer.schedule(run, delay, TimeUnit.MILLISECONDS);
        ScheduledFuture<?> old = jobs.put(jobKey, future);
        if (old != null) {
            old.cancel(false);
        }
    }

    @Override
    public void unscheduleJob(String jobKey) {
        ScheduledFuture<?> future = jobs.remove(jobKey);
        if (future == null) {
            throw new IllegalArgumentException("No job " + jobKey);
        }
        future.cancel(false);
    }

    public void shutdown() {
        timer.shutdownNow();
    }
}
