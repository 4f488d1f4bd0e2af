// Stand-in for the Cosmic platform (kd.bos): makes loggers that write to standard error.
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("INFO  " + type.getSimpleName() + " " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + type.getSimpleName() + " " + message);
            }
        };
    }
}
