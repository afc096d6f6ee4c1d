import java.io.ByteArrayOutputStream;
import java.io.IOException;

import alsadex.CompilationFailedException;
import alsadex.GoogleClosureCompilerWrapper;
import alsadex.Util;

/**
 * Compiles the JavaScript read from standard input with the command-line args given and prints
 * the result.
 */
public class Minify
{
    public static void main(String[] args) throws IOException
    {
        ByteArrayOutputStream script = new ByteArrayOutputStream();
        Util.spool(System.in, script, true);
        try
        {
            System.out.print(new GoogleClosureCompilerWrapper(args).compileString(script.toString("utf-8")));
        }
        catch(CompilationFailedException e)
        {
            System.err.print(e.getMessage());
            System.exit(e.getStatus());
        }
    }
}
