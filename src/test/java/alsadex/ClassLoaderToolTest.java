/*
 * Checks that the compiler wrapper drops input and output file arguments, keeps warnings quiet
 * unless a level is given, and that ClassLoaderTool extracts the compiler jar once and leaves no
 * file open when reading the input fails. Compilation goes through the compile helper, which
 * builds a fresh wrapper for each call.
 */
package alsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.JarFile;

import org.junit.Test;

public class ClassLoaderToolTest
{
    private static String compile(String script, String... args) throws Exception
    {
        return new GoogleClosureCompilerWrapper(args).compileString(script);
    }

    @Test
    public void dropsInputAndOutputFiles() throws Exception
    {
        // The script comes from the string rather than missing.js, 1 + 2 is folded to 3, and the
        // result is returned instead of being written to out.js.
        assertEquals("var a=3;\n", compile("var a = 1 + 2;", "--js", "missing.js", "--js_output_file", "out.js"));
        assertFalse(new File("out.js").exists());
    }

    @Test
    public void warningLevelDefaultsToQuiet() throws Exception
    {
        // With no flags the undeclared name compiles as is; asking for VERBOSE makes the same
        // script fail compilation.
        assertEquals("alert(undeclaredName);\n", compile("alert(undeclaredName);"));
        try
        {
            compile("alert(undeclaredName);", "--warning_level", "VERBOSE");
            throw new AssertionError("compiled with an undeclared name");
        }
        catch(CompilationFailedException e)
        {
        }
    }

    @Test
    public void extractsJarOnce() throws Exception
    {
        File jar = ClassLoaderTool.extractCompilerJar();
        // Getting the same File object back from the second call shows the extracted jar is reused
        // rather than extracted again.
        assertSame(jar, ClassLoaderTool.extractCompilerJar());
        try(JarFile jf = new JarFile(jar))
        {
            assertNotNull(jf.getEntry("com/google/javascript/jscomp/CommandLineRunner.class"));
        }
    }

    @Test
    public void closesTempInputWhenReadFails() throws Exception
    {
        InputStream failing = new InputStream()
        {
            @Override
            public int read() throws IOException
            {
                throw new IOException("read failed");
            }
        };
        try
        {
            ClassLoaderTool.getCompiler().compile(new String[0], failing);
            throw new AssertionError("compiled a stream that failed");
        }
        catch(RuntimeException e)
        {
        }
        // Walks this process's open descriptors under /proc and fails if any of them still links
        // to a path containing a separator followed by alsadex-.
        for(File fd : new File("/proc/self/fd").listFiles())
        {
            if(Files.isSymbolicLink(fd.toPath()))
                assertFalse(fd + " left open", Files.readSymbolicLink(fd.toPath()).toString().contains(File.separator + "alsadex-"));
        }
    }
}
