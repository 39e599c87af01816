/*
 * Holds the current Context and notifies listeners: setContext notifies every registered listener,
 * a listener added while a context is held is notified at once, and clearContext notifies no one.
 */
package app.listeners;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.internal.ParameterChecks;

public final class ContextRegistry {
    private volatile Context context;
    private final Set<ContextListener> listeners = new CopyOnWriteArraySet<>();

    public final void addListener(ContextListener listener) {
        ParameterChecks.checkNotNull(listener, "listener");
        // The volatile field is read once, so the null check and the callback see the same
        // context.
        Context context = this.context;
        if (context != null)
            listener.onContextAvailable(context);
        listeners.add(listener);
    }

    public final void clearContext() {
        context = null;
    }

    public final void setContext(Context context) {
        ParameterChecks.checkNotNull(context, "context");
        this.context = context;
        for (ContextListener listener : listeners)
            listener.onContextAvailable(context);
    }
}
