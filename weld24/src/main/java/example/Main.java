/*
 * The example: boots Weld SE 2.4.8 on this module's bean archive (two beans) and prints the beans
 * Weld found. Run under the stand-in agent (see the README), which prints the processors it applied.
 */
package example;

import javax.enterprise.inject.Any;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.util.AnnotationLiteral;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;

public class Main {
    public static void main(String[] args) {
        WeldContainer container = new Weld().initialize();
        for (Bean<?> bean : container.getBeanManager().getBeans(Object.class, new AnnotationLiteral<Any>() { })) {
            if (bean.getBeanClass().getPackage() == Main.class.getPackage()) {
                System.out.println("Bean found: " + bean.getBeanClass().getName());
            }
        }
        System.out.println(container.select(Greeter.class).get().greet());
        container.shutdown();
    }
}
