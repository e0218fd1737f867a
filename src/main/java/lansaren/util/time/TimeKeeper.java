/*
 * Keeps a cached wall-clock time in a volatile field. A daemon thread, started when the class is
 * first initialised, refreshes it about every 10 ms. Readers therefore get a cheap value that can
 * lag the clock by a few milliseconds.
 */
package lansaren.util.time;

/**
 * The wall-clock time in milliseconds, kept current by a daemon thread.
 */
public class TimeKeeper {
    public static volatile long currentTime = System.currentTimeMillis ();

    static {
        Thread thread = new Thread ("TimeKeeper") {
            @Override
            public void run () {
                for (;;) {
                    currentTime = System.currentTimeMillis ();
                    try {
                        Thread.sleep (10);
                    } catch (InterruptedException x) {
                        return;
                    }
                }
            }
        };
        // As a daemon, this endless loop never keeps the JVM alive.
        thread.setDaemon (true);
        thread.start ();
    }
}
