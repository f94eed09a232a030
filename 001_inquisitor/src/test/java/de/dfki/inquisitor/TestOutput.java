/*
 * Runs code with standard output or standard error swapped for an in-memory buffer and returns
 * what it printed. stdOut and stdErr only choose which stream capture swaps and then restores.
 */
package de.dfki.inquisitor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.Consumer;

/**
 * Captures what a demo main prints, or what is logged (the tests log to standard error).
 */
public class TestOutput
{
    public interface Main
    {
        void run() throws Exception;
    }

    public static String stdErr(Main main) throws Exception
    {
        return capture(main, System.err, System::setErr);
    }

    public static String stdOut(Main main) throws Exception
    {
        return capture(main, System.out, System::setOut);
    }

    private static String capture(Main main, PrintStream original, Consumer<PrintStream> setStream) throws Exception
    {
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        setStream.accept(new PrintStream(captured, true));
        try
        {
            main.run();
        }
        finally
        {
            // This runs in finally so that a failing run still gets the real stream back. Its
            // exception then propagates, and nothing is returned.
            setStream.accept(original);
        }
        return captured.toString();
    }
}
