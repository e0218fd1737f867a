package lansaren.util.cmdline;

/**
 * Base of a command-line tool whose arguments come as "name value" pairs.
 */
public abstract class DefaultApplication {
    protected final String[] args;

    protected DefaultApplication (String[] args) {
        this.args = args;
    }

    /**
     * The argument after name, else defaultValue.
     */
    public String getArgValue (String name, String defaultValue) {
        for (int ii = 0; ii < args.length - 1; ii++)
            if (args[ii].equals (name))
                return args[ii + 1];

        return defaultValue;
    }

    protected abstract void run () throws Throwable;
}
