// Stand-in for the Paper API (org.bukkit.event.Event).
package org.bukkit.event;

/** Something that happened on the server, passed to the listeners' @EventHandler methods. */
public abstract class Event {
}
