package de.dfki.inquisitor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Captures what a demo main prints.
 */
public class TestOutput
{
    public interface Main
    {
        void run() throws Exception;
    }

    public static String stdOut(Main main) throws Exception
    {
        final PrintStream stdOut = System.out;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try
        {
            main.run();
        }
        finally
        {
            System.setOut(stdOut);
        }
        return captured.toString();
    }
}
