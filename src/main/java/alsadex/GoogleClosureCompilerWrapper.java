package alsadex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * The means by which the Google Closure Compiler will be accessed. Pass in the
 * necessary args and compilation can begin ...
 * 
 */
public class GoogleClosureCompilerWrapper
{

    private String[] args;

    /**
     * Specify the exact args as you would use on the comandline
     */
    public GoogleClosureCompilerWrapper(String... args)
    {
        // A null array becomes empty, so compile passes only the defaults added in
        // ClassLoaderTool.
        if(args == null) args = new String[0];
        this.args = args;
    }

    /**
     * Simply compile the raw script string as provided. The script will be
     * compiled according to the given compile options and the minified results
     * returned.
     */
    public String compileString(String script) throws CompilationFailedException
    {
        ByteArrayInputStream bais = null;
        try
        {
            // The script is encoded as UTF-8 here, and the result is decoded as UTF-8 below.
            bais = new ByteArrayInputStream(script.getBytes("utf-8"));
        }
        catch(UnsupportedEncodingException e)
        {
            // should never happen
        }
        InputStream is = compile(bais);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            Util.spool(is, baos, true);
            baos.close();
            return new String(baos.toByteArray(), "utf-8");
        }
        catch(IOException e)
        {
            throw new IllegalArgumentException("Failed to compile", e);
        }
        finally
        {
            try
            {
                // The compiled stream is closed even when copying it fails.
                is.close();
            }
            catch(IOException e)
            {
                // ignore
            }
        }
    }

    /**
     * Will compile the raw script read from the given stream and return the
     * post compilation data.
     */
    public InputStream compile(InputStream is) throws CompilationFailedException
    {
        // The first call extracts the jar and sets up the class loader. Later calls reuse the
        // cached compiler.
        ClosureCompiler compiler = ClassLoaderTool.getCompiler();
        return compiler.compile(args, is);
    }

}
