// Stand-in for Paper's ScheduledTask: a task scheduled on a (region/entity) scheduler.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
}
