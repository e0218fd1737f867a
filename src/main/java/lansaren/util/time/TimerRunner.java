/*
 * A timer task that hands any Throwable from runInternal to onError, so nothing escapes run; an
 * exception escaping TimerTask.run would end the Timer's thread.
 */
package lansaren.util.time;

import java.util.TimerTask;

/**
 * Timer task whose failures go to onError.
 */
public abstract class TimerRunner extends TimerTask {
    @Override
    public final void run () {
        try {
            runInternal ();
        } catch (Throwable x) {
            onError (x);
        }
    }

    protected abstract void runInternal () throws Exception;

    protected abstract void onError (Throwable x);
}
