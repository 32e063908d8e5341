// Stand-in host's OSGi container manager (for Atlassian's OsgiContainerManager): the stand-in host runs no OSGi
// framework; the services other plugins would publish are the host's own stand-ins (on Jira, Jira Service Management's
// services), and a service tracker hands out the host's bean of the interface, or there is none.
package host.common;

import com.atlassian.plugin.osgi.container.OsgiContainerManager;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.util.tracker.ServiceTracker;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

import java.lang.reflect.Proxy;

@Component
public class HostOsgiContainerManager implements OsgiContainerManager {

    private final ListableBeanFactory beans;

    public HostOsgiContainerManager(ListableBeanFactory beans) {
        this.beans = beans;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public ServiceTracker getServiceTracker(String interfaceClassName) {
        Object service = ClassUtils.isPresent(interfaceClassName, null)
                ? beans.getBeanProvider(ClassUtils.resolveClassName(interfaceClassName, null)).getIfAvailable() : null;
        if (service == null) {
            return null;
        }
        String filter = "(objectClass=" + interfaceClassName + ")";
        return new ServiceTracker(
                (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {BundleContext.class}, (proxy, method, args) -> null),
                (Filter) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Filter.class},
                        (proxy, method, args) -> method.getName().equals("toString") ? filter : null), null) {
            @Override
            public Object getService() {
                return service;
            }
        };
    }
}
