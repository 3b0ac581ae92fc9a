/*
 * Stand-in for the agent's logger: writes each message, with its {} placeholders filled in, to
 * standard output.
 */
package org.zeroturnaround.javarebel;

public class Logger {
    private final String name;

    Logger(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return true;
    }

    public void info(String message, Object... args) {
        log("INFO", message, args);
    }

    public void error(String message, Object... args) {
        log("ERROR", message, args);
    }

    public void trace(String message) {
        log("TRACE", message);
    }

    public void trace(String message, Throwable t) {
        log("TRACE", message + " " + t);
    }

    public void warnEcho(String message, Throwable t) {
        log("WARN", message + " " + t);
    }

    private void log(String level, String message, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(message, from, at).append(arg);
            from = at + 2;
        }
        System.out.println("[" + name + "] " + level + " " + sb.append(message.substring(from)));
    }
}
