// Stand-in for the Bukkit server API: the base of every event. The cancelled flag lives here and
// is offered, through Cancellable, by the events that can be cancelled.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
