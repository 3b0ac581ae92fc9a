/*
 * Example bean: tells the time to the greeter.
 */
package example;

import java.time.LocalTime;

import javax.enterprise.context.Dependent;

@Dependent
public class Clock {
    public LocalTime now() {
        return LocalTime.now().withNano(0);
    }
}
