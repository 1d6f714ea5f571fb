// Stands in for the host's plug-in container: host services and the plug-in's components in a Spring
// bean factory, autowired by constructor (by setters, for classes whose only constructor takes nothing).
package standin.host;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericTypeAwareAutowireCandidateResolver;
import org.springframework.beans.factory.support.RootBeanDefinition;

public class PluginContainer {
    private final DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
    /** For each interface a component declares in the descriptor, the keys of the components that export it. */
    private final Map<Class<?>, Set<String>> exported = new HashMap<>();

    public PluginContainer() {
        factory.setAutowireCandidateResolver(new GenericTypeAwareAutowireCandidateResolver() {
            @Override
            public boolean isAutowireCandidate(BeanDefinitionHolder holder, DependencyDescriptor descriptor) {
                Set<String> keys = exported.get(descriptor.getDependencyType());
                if (keys != null && !keys.contains(holder.getBeanName())) {
                    return false;
                }
                return super.isAutowireCandidate(holder, descriptor);
            }
        });
    }

    /** A host service, injected where a constructor or setter asks for exactly this type. */
    public void addHostService(Class<?> type, Object service) {
        factory.registerResolvableDependency(type, service);
    }

    public void addComponent(String key, Class<?> type, Class<?>... interfaces) {
        RootBeanDefinition definition = new RootBeanDefinition(type);
        definition.setAutowireMode(autowireMode(type));
        factory.registerBeanDefinition(key, definition);
        for (Class<?> exportedType : interfaces) {
            exported.computeIfAbsent(exportedType, t -> new HashSet<>()).add(key);
        }
    }

    /** Creates every component now, as the host does when it enables the plug-in. */
    public void start() {
        factory.preInstantiateSingletons();
    }

    public Object getComponent(String key) {
        return factory.getBean(key);
    }

    /** The component or host service of a type: the one the descriptor exports it as, where several implement it. */
    public <T> T getComponentOfType(Class<T> type) {
        Set<String> keys = exported.get(type);
        if (keys != null && keys.size() == 1) {
            return type.cast(factory.getBean(keys.iterator().next()));
        }
        Map<String, T> all = factory.getBeansOfType(type);
        return all.isEmpty() ? null : all.values().iterator().next();
    }

    /** Creates a module object (action, resource, servlet, context provider...) wired to the components. */
    public <T> T create(Class<T> type) {
        return type.cast(factory.createBean(type, autowireMode(type), false));
    }

    private static int autowireMode(Class<?> type) {
        for (Constructor<?> constructor : type.getConstructors()) {
            if (constructor.getParameterCount() > 0) {
                return AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR;
            }
        }
        return AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE;
    }
}
