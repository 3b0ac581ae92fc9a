/*
 * Example bean: greets with the time its injected clock tells.
 */
package example;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

@ApplicationScoped
public class Greeter {
    @Inject
    Clock clock;

    public String greet() {
        return "Hello at " + clock.now();
    }
}
