// Stand-in server: java.util.logging to standard output, one readable line a record. The log manager
// keeps its handlers at JVM shutdown, so what plugins log while the shutdown hook disables them still shows.
package standin.server;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

final class ConsoleLogging {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private ConsoleLogging() {
    }

    /** A log manager whose reset (run by the JDK's own shutdown hook) leaves the handlers in place once installed. */
    public static final class Manager extends LogManager {
        private static volatile boolean installed;

        @Override
        public void reset() {
            if (!installed) {
                super.reset();
            }
        }
    }

    /** Must run before anything asks for a Logger. */
    static void install() {
        System.setProperty("java.util.logging.manager", Manager.class.getName());
        final Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        final Handler handler = new ConsoleHandler() {
            {
                setOutputStream(System.out);
                setLevel(Level.INFO);
            }
        };
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                final StringBuilder line = new StringBuilder().append('[').append(LocalTime.now().format(TIME))
                        .append(' ').append(record.getLevel().getName()).append("] ");
                if (record.getLoggerName() != null && !record.getLoggerName().isEmpty()) {
                    line.append('[').append(record.getLoggerName()).append("] ");
                }
                line.append(formatMessage(record)).append(System.lineSeparator());
                if (record.getThrown() != null) {
                    final StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append(trace);
                }
                return line.toString();
            }
        });
        root.addHandler(handler);
        Manager.installed = LogManager.getLogManager() instanceof Manager;
    }
}
