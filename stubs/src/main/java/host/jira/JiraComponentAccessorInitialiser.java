// Stand-in host's part for Atlassian's Jira ComponentAccessor: before any bean is made, points the static accessor at
// the host's Spring context, so that a component is the bean of that type (null if there is none).
package host.jira;

import com.atlassian.jira.component.ComponentAccessor;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.stereotype.Component;

@Component
public class JiraComponentAccessorInitialiser implements BeanFactoryPostProcessor {

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
        ComponentAccessor.initialiseWorker(new ComponentAccessor.Worker() {
            @Override
            public <T> T getComponent(Class<T> componentClass) {
                return beanFactory.getBeanProvider(componentClass).getIfAvailable();
            }
        });
    }
}
