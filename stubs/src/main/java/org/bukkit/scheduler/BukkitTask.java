// Stand-in for the Paper API (org.bukkit.scheduler.BukkitTask).
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {

    void cancel();

    boolean isCancelled();
}
