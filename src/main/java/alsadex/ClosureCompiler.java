package alsadex;

import java.io.InputStream;

/**
 * We attempt to shield this class from any references to the closure
 * compiler (as it is contained and resolved within a protected classloader)
 * so we simply define this as an abstract interface that we can use in
 * the verbose reflect calls, etc.
 * 
 */
public interface ClosureCompiler
{

    /**
     * Pass in an array of raw args as would be passed to the closure compiler
     * and an input stream, this returns the results as compiled by closure
     */
    InputStream compile(String[] args, InputStream is) throws CompilationFailedException;

}
