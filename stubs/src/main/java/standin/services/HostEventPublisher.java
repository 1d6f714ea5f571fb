// Stands in for the host's event publisher: each event goes to the public @EventListener methods that take it.
package standin.services;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

public class HostEventPublisher implements EventPublisher {
    private static final Logger log = Logger.getLogger(HostEventPublisher.class);

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void publish(Object event) {
        if (event == null) {
            throw new NullPointerException("event");
        }
        for (Object listener : listeners) {
            for (Method method : listenerMethods(listener)) {
                if (method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        // Every listener runs on the publishing thread before publish returns.
                        // This includes events that the library would hand to other threads when
                        // they are marked @AsynchronousPreferred.
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        log.error("Listener " + listener.getClass().getName() + "." + method.getName() + " failed", e.getCause());
                    } catch (IllegalAccessException e) {
                        log.error("Listener " + listener.getClass().getName() + "." + method.getName() + " not callable", e);
                    }
                }
            }
        }
    }

    private static List<Method> listenerMethods(Object listener) {
        List<Method> methods = new ArrayList<>();
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1) {
                methods.add(method);
            }
        }
        return methods;
    }

    /** A listener is registered once, however often it registers. */
    @Override
    public synchronized void register(Object listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        for (Object known : listeners) {
            if (known == listener) {
                return;
            }
        }
        listeners.add(listener);
    }

    @Override
    public synchronized void unregister(Object listener) {
        listeners.removeIf(known -> known == listener);
    }
}
