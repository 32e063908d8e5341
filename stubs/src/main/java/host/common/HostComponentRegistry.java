// Stand-in host's part for Atlassian SAL's ComponentLocator and atlassian-spring's ContainerManager: before any bean is
// made, points both static registries at the host's Spring context, so that a component is the bean of that type or
// name (null if there is none).
package host.common;

import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.spring.container.ContainerManager;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.stereotype.Component;

@Component
public class HostComponentRegistry implements BeanFactoryPostProcessor {

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
        ComponentLocator.setComponentLocator(new ComponentLocator() {
            @Override
            protected <T> T getComponentInternal(Class<T> iface) {
                return beanFactory.getBeanProvider(iface).getIfAvailable();
            }
        });
        ContainerManager.getInstance().setContainerContext(key -> key instanceof String && beanFactory.containsBean((String) key)
                ? beanFactory.getBean((String) key) : null);
    }
}
