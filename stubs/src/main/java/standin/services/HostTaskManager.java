// Stands in for the host's task manager: background tasks on an executor, looked up by id, run as the submitting user.
package standin.services;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.task.TaskDescriptor;
import com.atlassian.jira.task.TaskManager;
import com.atlassian.jira.user.ApplicationUser;

public class HostTaskManager implements TaskManager {
    private final ExecutorService executor = Executors.newCachedThreadPool(PlatformServices.daemonThreads("host-task"));
    private final AtomicLong ids = new AtomicLong(1);
    private final Map<Long, Descriptor<?>> tasks = new ConcurrentHashMap<>();
    private final JiraAuthenticationContext authenticationContext;

    public HostTaskManager(JiraAuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
    }

    /** Starts the task in the background (as the current user) and answers its id, for getTask. */
    public <V> Long submitTask(Callable<V> task) {
        // Jira's TaskManager.submitTask also takes a task description and a task context, and it
        // returns a TaskDescriptor. This stub takes only the callable and returns the new task's
        // id, which getTask then looks up.
        Long id = ids.getAndIncrement();
        ApplicationUser user = authenticationContext.getLoggedInUser();
        Future<V> future = executor.submit(() -> {
            authenticationContext.setLoggedInUser(user);
            try {
                return task.call();
            } finally {
                authenticationContext.setLoggedInUser(null);
            }
        });
        tasks.put(id, new Descriptor<>(id, future));
        return id;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> TaskDescriptor<V> getTask(Long taskId) {
        return taskId == null ? null : (TaskDescriptor<V>) tasks.get(taskId);
    }

    public void shutdown() {
        executor.shutdownNow();
    }

    private static final class Descriptor<V> implements TaskDescriptor<V> {
        private final Long id;
        private final Future<V> future;

        Descriptor(Long id, Future<V> future) {
            this.id = id;
            this.future = future;
        }

        @Override
        public Long getTaskId() {
            return id;
        }

        @Override
        public boolean isFinished() {
            return future.isDone();
        }

        @Override
        public boolean isCancelled() {
            return future.isCancelled();
        }

        /** Null until finished, and for a task that failed or was cancelled. */
        @Override
        public V getResult() {
            if (!future.isDone() || future.isCancelled()) {
                return null;
            }
            try {
                return future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            } catch (ExecutionException e) {
                return null;
            }
        }
    }
}
