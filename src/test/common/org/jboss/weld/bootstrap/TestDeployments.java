/*
 * Test helper shared by every Weld line: starts Weld's own bootstrap on one bean archive of the
 * given classes and EJB descriptors, and hands back its BeanDeployment once initialization started.
 */
package org.jboss.weld.bootstrap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.weld.bootstrap.api.Environments;
import org.jboss.weld.bootstrap.api.ServiceRegistry;
import org.jboss.weld.bootstrap.api.helpers.SimpleServiceRegistry;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.bootstrap.spi.CDI11Deployment;
import org.jboss.weld.ejb.spi.EjbDescriptor;
import org.jboss.weld.ejb.spi.EjbServices;
import org.jboss.weld.resources.DefaultResourceLoader;
import org.jboss.weld.resources.spi.ResourceLoader;

public class TestDeployments {
    /**
     * The ejbs list is handed to the archive proxy as the same object, so descriptors a test adds
     * after start are what getEjbs returns later. ejbServices decides whether an EjbServices proxy
     * is registered.
     */
    public static BeanDeployment start(List<EjbDescriptor<?>> ejbs, boolean ejbServices, Class<?>... beans) throws Exception {
        List<String> names = new ArrayList<String>();
        for (Class<?> bean : beans) {
            names.add(bean.getName());
        }
        // The keys are BeanDeploymentArchive method names. The proxy returns the mapped value
        // whenever a method of that name is called, whatever its arguments.
        Map<String, Object> archive = new HashMap<String, Object>();
        archive.put("getBeanClasses", names);
        archive.put("getBeansXml", BeansXml.EMPTY_BEANS_XML);
        archive.put("getEjbs", ejbs);
        ServiceRegistry archiveServices = new SimpleServiceRegistry();
        // The archive's own services carry the default ResourceLoader, so Weld can load the named
        // bean classes.
        archiveServices.add(ResourceLoader.class, DefaultResourceLoader.INSTANCE);
        archive.put("getServices", archiveServices);
        archive.put("getId", "test");
        BeanDeploymentArchive bda = proxy(BeanDeploymentArchive.class, archive);
        ServiceRegistry services = new SimpleServiceRegistry();
        // An EjbServices proxy with no answers is registered only when ejbServices is true.
        // Weld24Test starts a deployment without it and expects jrUpdateEjbs to add nothing.
        if (ejbServices) {
            services.add(EjbServices.class, proxy(EjbServices.class, Collections.<String, Object>emptyMap()));
        }
        Map<String, Object> deployment = new HashMap<String, Object>();
        // All three deployment lookups answer with the same archive, so Weld finds exactly one
        // archive whichever method it uses.
        deployment.put("getBeanDeploymentArchives", Collections.singletonList(bda));
        deployment.put("loadBeanDeploymentArchive", bda);
        deployment.put("getBeanDeploymentArchive", bda);
        deployment.put("getServices", services);
        WeldBootstrap bootstrap = new WeldBootstrap();
        // Only startInitialization is called. The later bootstrap phases are left to each test.
        bootstrap.startContainer(Environments.SE, proxy(CDI11Deployment.class, deployment)).startInitialization();
        // weldStartup and getBeanDeployments are not public, so both are reached by reflection
        // with setAccessible.
        Field startup = WeldBootstrap.class.getDeclaredField("weldStartup");
        startup.setAccessible(true);
        Method deployments = WeldStartup.class.getDeclaredMethod("getBeanDeployments");
        deployments.setAccessible(true);
        for (BeanDeployment each : (Collection<BeanDeployment>) deployments.invoke(startup.get(bootstrap))) {
            // The deployment is matched by identity against the proxy archive. The proxy's equals
            // is also identity-based.
            if (each.getBeanDeploymentArchive() == bda) {
                return each;
            }
        }
        // Reached only when no started deployment holds the proxy archive.
        throw new IllegalStateException("no deployment of " + bda);
    }

    /**
     * The descriptor answers only its EJB name and bean class. Every other method falls back to
     * the proxy defaults.
     */
    public static EjbDescriptor<?> ejb(String name, Class<?> beanClass) {
        Map<String, Object> answers = new HashMap<String, Object>();
        answers.put("getEjbName", name);
        answers.put("getBeanClass", beanClass);
        return proxy(EjbDescriptor.class, answers);
    }

    /** An instance of the interface that gives the named answers, and an empty or plain value otherwise. */
    private static <T> T proxy(Class<T> type, final Map<String, Object> answers) {
        // Answers are checked in order: a mapped name first, then identity equals and identity
        // hashCode, then false for boolean returns. An empty list is returned for return types
        // List can be assigned to. A method returning Collection gets an empty list; one returning
        // Set or String gets null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
            Class<?> returns = method.getReturnType();
            return answers.containsKey(method.getName()) ? answers.get(method.getName())
                : method.getName().equals("equals") ? self == args[0]
                : method.getName().equals("hashCode") ? System.identityHashCode(self)
                : returns == boolean.class ? false
                : returns.isAssignableFrom(List.class) ? Collections.emptyList() : null;
        }));
    }
}
