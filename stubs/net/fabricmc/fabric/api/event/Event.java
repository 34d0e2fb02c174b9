// Stand-in for Fabric API's Event (fabric-api is not served by any registry here): holds its listeners in order.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** The listeners, for the game stand-in to call where the game fires the event. */
    public List<T> listeners() {
        return listeners;
    }
}
