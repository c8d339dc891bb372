// Stand-in for Velocity's event manager: calls @Subscribe methods and registered handlers in
// PostOrder, on the firing thread, and completes when all have run.
package standin;

import com.velocitypowered.api.event.EventHandler;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

final class StandInEvents implements EventManager {
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object plugin, Object listener) {
        for (Method method : listener.getClass().getMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Handler(method.getParameterTypes()[0], subscribe.order(), event -> {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException exception) {
                        exception.getCause().printStackTrace();
                    } catch (IllegalAccessException exception) {
                        throw new IllegalStateException(exception);
                    }
                }));
            }
        }
    }

    @Override
    public <E> void register(Object plugin, Class<E> eventClass, EventHandler<E> handler) {
        handlers.add(new Handler(eventClass, PostOrder.NORMAL, event -> handler.execute(eventClass.cast(event))));
    }

    /**
     * Unlike Velocity, which runs handlers on its own event threads and completes the future
     * later, this stub calls each matching handler on the firing thread and returns a future that
     * is already complete.
     */
    @Override
    public <E> CompletableFuture<E> fire(E event) {
        handlers.stream()
                .filter(handler -> handler.eventClass().isInstance(event))
                .sorted(Comparator.comparing(Handler::order))
                .forEach(handler -> handler.call().accept(event));
        return CompletableFuture.completedFuture(event);
    }

    private record Handler(Class<?> eventClass, PostOrder order, Consumer<Object> call) {
    }
}
