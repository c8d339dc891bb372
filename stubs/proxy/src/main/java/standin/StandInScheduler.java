// Stand-in for Velocity's scheduler, on a small pool of daemon threads.
package standin;

import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class StandInScheduler implements Scheduler {
    /**
     * Only two threads run tasks here, so a task that blocks holds back the others, whereas
     * Velocity hands each run to a thread pool that grows as needed.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "scheduler");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        return new TaskBuilder() {
            private long delayMillis;
            private long repeatMillis;

            @Override
            public TaskBuilder delay(long time, TimeUnit unit) {
                delayMillis = unit.toMillis(time);
                return this;
            }

            @Override
            public TaskBuilder repeat(long time, TimeUnit unit) {
                repeatMillis = unit.toMillis(time);
                return this;
            }

            @Override
            public ScheduledTask schedule() {
                Runnable task = () -> {
                    try {
                        runnable.run();
                    } catch (RuntimeException exception) {
                        exception.printStackTrace();
                    }
                };
                Future<?> future = repeatMillis > 0
                        ? executor.scheduleAtFixedRate(task, delayMillis, repeatMillis, TimeUnit.MILLISECONDS)
                        : executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
                return () -> future.cancel(false);
            }
        };
    }

    void shutdown() {
        executor.shutdownNow();
    }
}
