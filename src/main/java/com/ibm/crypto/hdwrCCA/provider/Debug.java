/*
 * Writes trace lines to standard error, each led by the component name given to getInstance, then
 * class.method, then the text. An instance exists only while tracing is on, so callers hold a
 * Debug that may be null and must test it before every call. The entry, exit, text and exception
 * variants differ only in how they build the text; the type argument is accepted by each and does
 * not change the output.
 */
package com.ibm.crypto.hdwrCCA.provider;

public final class Debug
{
    /**
     * Values callers pass as the type argument.
     */
    public static final long TYPE_PUBLIC = 0x1000L;
    public static final long TYPE_FINE = 0x0400L;
    public static final long TYPE_FINER = 0x0200L;
    public static final long TYPE_FINEST = 0x0100L;

    private final String component;

    private Debug(String component)
    {
        this.component = component;
    }

    // Tracing is switched on with -Dcom.ibm.crypto.hdwrCCA.provider.debug=true; otherwise, or for an unnamed component, there is no instance.
    public static Debug getInstance(String component)
    {
        if (component == null || !Boolean.getBoolean("com.ibm.crypto.hdwrCCA.provider.debug"))
            return null;
        return new Debug(component);
    }

    public void entry(long type, String className, String method)
    {
        print(className, method, "entry");
    }

    public void entry(long type, String className, String method, Object arg)
    {
        print(className, method, "entry " + arg);
    }

    public void entry(long type, String className, String method, Object arg1, Object arg2)
    {
        print(className, method, "entry " + arg1 + " " + arg2);
    }

    public void exit(long type, String className, String method)
    {
        print(className, method, "exit");
    }

    public void exit(long type, String className, String method, Object result)
    {
        print(className, method, "exit " + result);
    }

    public void text(long type, String className, String method, String text)
    {
        print(className, method, text);
    }

    public void text(long type, String className, String method, String text1, String text2)
    {
        print(className, method, text1 + " " + text2);
    }

    public void exception(long type, String className, String method, Throwable t)
    {
        print(className, method, "exception " + t);
    }

    private void print(String className, String method, String text)
    {
        // Arguments are joined through string concatenation, so a null prints as "null".
        System.err.println(component + " " + className + "." + method + ": " + text);
    }
}
