/*
 * Copies a compiler jar bundled on the classpath into a temporary file, loads it through its own
 * class loader and wraps its command-line runner behind the ClosureCompiler interface using
 * reflection. extractCompilerJar and getCompiler cache their results in static fields under the
 * class lock, so after a successful first call later calls reuse them. Each compile call writes
 * its input to a temporary file, rewrites the args to point at that file, and runs a new runner
 * instance with output and error captured in memory. It returns the captured output, or throws
 * CompilationFailedException when the status is nonzero.
 */
package alsadex;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class ClassLoaderTool
{

    private static final String COMPILER_JAR = "/compiler-20111003.jar";
    /**
     * Null until an extraction succeeds, so a failed copy is retried on the next call.
     */
    private static File jarFile;
    /**
     * Assigned only after the constructor and doRun lookups succeed, so a failed setup leaves it
     * null and the next call tries again.
     */
    private static ClosureCompiler compiler;

    public static synchronized File extractCompilerJar()
    {
        if(jarFile != null)
            return jarFile;

        InputStream is = ClassLoaderTool.class.getResourceAsStream(COMPILER_JAR);
        if(is == null) throw new IllegalStateException("Missing classpath resource: " + COMPILER_JAR);
        try(InputStream in = is)
        {
            // The suffix has no dot, so the name ends in "jar" rather than ".jar"; the file is
            // removed when the JVM exits.
            File tmp = File.createTempFile("compiler", "jar");
            tmp.deleteOnExit();
            try(FileOutputStream fos = new FileOutputStream(tmp))
            {
                // With block set to true, spool copies the whole resource in 1024-byte chunks, and
                // the stream is closed before the file is published.
                Util.spool(in, fos, true);
            }
            jarFile = tmp;
            return tmp;
        }
        catch(IOException e)
        {
            throw new IllegalArgumentException("Failed to extract jar", e);
        }
    }

    public static synchronized ClosureCompiler getCompiler()
    {
        if(compiler != null) return compiler;

        // extract compiler jar into temp directory
        File jarFile = extractCompilerJar();

        // create classloader capable of loading the compiler jar
        URL url;
        try
        {
            url = jarFile.toURI().toURL();
        }
        catch(MalformedURLException e)
        {
            throw new RuntimeException(e);
        }
        // The parent is the thread's context class loader, which may differ from the loader of
        // this class.
        GoogleClosureClassLoader cl = new GoogleClosureClassLoader(Thread.currentThread().getContextClassLoader(), url);

        try
        {
            // load the compiler class from this new classloader
            Class<?> runnerClass = cl.loadClass("com.google.javascript.jscomp.CommandLineRunner");
            // The runner is built from the arguments plus the streams that take its standard
            // output and error output.
            Constructor<?> runnerConst = runnerClass
                    .getDeclaredConstructor(new Class[] { String[].class,
                            PrintStream.class, PrintStream.class });
            runnerConst.setAccessible(true);

            // getDeclaredMethod searches only the class it is called on, so doRun must be declared
            // directly on the runner's superclass.
            Method doRun = runnerClass.getSuperclass().getDeclaredMethod("doRun");
            doRun.setAccessible(true);

            // create an object that implements our
            // ClosureCompiler interface by passing the given args
            // and the input, via a temp file, to a newly
            // constructed compiler instance
            compiler = new ClosureCompiler()
            {
                @Override
                public InputStream compile(String[] args, InputStream is) throws CompilationFailedException
                {
                    PrintStream out = null;
                    PrintStream err = null;
                    File tmpFile = null;
                    int status = 0;
                    try
                    {
                        // create a file that we spool the given input stream
                        // into and strip out any output and input options
                        tmpFile = File.createTempFile("alsadex-", "js");
                        tmpFile.deleteOnExit();
                        try(OutputStream tmpOut = new BufferedOutputStream(new FileOutputStream(tmpFile)))
                        {
                            Util.spool(is, tmpOut, true);
                        }

                        List<String> argList = new LinkedList<String>();
                        // Counts the following tokens to drop, so "--js" and "--js_output_file"
                        // lose their values too; for example
                        // ["--js","a.js","--compilation_level","SIMPLE"] becomes
                        // ["--compilation_level","SIMPLE"].
                        int skip = 0;
                        boolean hasWarnLevel = false;
                        for(String arg : args){
                            if(skip > 0){ skip--; continue; }
                            if(arg.equalsIgnoreCase("--js_output_file"))
                                skip = 1;
                            else if(arg.equalsIgnoreCase("--js"))
                                skip = 1;
                            else{
                                // Only a separate token matches, compared without regard to case;
                                // any value that follows it is kept by the next pass of the loop.
                                if(arg.equalsIgnoreCase("--warning_level"))
                                    hasWarnLevel = true;
                                argList.add(arg);
                            }
                        }

                        // default the warning level to QUIET unless one
                        // was given
                        if(!hasWarnLevel){
                            argList.add("--warning_level");
                            argList.add("QUIET");
                        }

                        // add the js file to the stripped args
                        argList.add("--js");
                        // An absolute path keeps the file reachable whatever the runner's working
                        // directory is.
                        argList.add(tmpFile.getAbsolutePath());
                        args = argList.toArray(new String[argList.size()]);

                        // create various output streams to capture results
                        ByteArrayOutputStream baosOut = new ByteArrayOutputStream();
                        out = new PrintStream(baosOut);
                        ByteArrayOutputStream baosErr = new ByteArrayOutputStream();
                        err = new PrintStream(baosErr);

                        // create a new instance of the closure compiler
                        // and run it
                        Object inst = runnerConst.newInstance(new Object[] { args, out, err });
                        // doRun returns a boxed status; zero means success.
                        status = (Integer) doRun.invoke(inst);
                        if(status != 0)
                            throw new CompilationFailedException(status, new String(baosErr.toByteArray(), "utf-8"));
                        return new ByteArrayInputStream(baosOut.toByteArray());
                    }
                    catch(CompilationFailedException ce)
                    {
                        // Rethrown unchanged so the general catch below does not wrap it.
                        throw ce;
                    }
                    catch(Exception e)
                    {
                        // Reflection failures, including exceptions thrown inside the runner,
                        // arrive here and are rethrown unchecked.
                        throw new RuntimeException(e);
                    }
                    finally
                    {
                        try
                        {
                            // The input file is deleted now only while status is still zero; after
                            // a nonzero status it stays until the JVM exits.
                            if(tmpFile != null && status == 0) tmpFile.delete();
                            if(out != null) out.close();
                            if(err != null) err.close();
                        }
                        catch(Exception e)
                        {
                            // ignore, it's just cleanup
                        }
                    }
                }
            };

        }
        catch(Exception e)
        {
            // A failed lookup is rethrown unchecked and leaves compiler null.
            throw new RuntimeException(e);
        }
        return compiler;
    }

    /**
     * Loads names that match LOCAL_CLASSES from the jar first and sends all other names to the
     * parent first, so the jar's own classes are used even when the parent has copies.
     */
    private static class GoogleClosureClassLoader extends URLClassLoader
    {
        GoogleClosureClassLoader(ClassLoader parent, URL... url)
        {
            super(url, parent);
        }

        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
        {
            // A class this loader has already defined is returned as it is, so it is never defined
            // twice.
            Class<?> c = findLoadedClass(name);
            if(c == null)
            {
                // A ClassNotFoundException from the parent is swallowed so that the jar is
                // searched next.
                if(isLoadedFromParent(name))
                {
                    try
                    {
                        if(getParent() != null) c = getParent().loadClass(name);
                    }
                    catch(ClassNotFoundException e)
                    {
                    }
                }
                if(c == null)
                {
                    // If the jar also lacks the class, findClass throws ClassNotFoundException to
                    // the caller.
                    c = findClass(name);
                }
            }
            if(resolve) resolveClass(c);
            return c;
        }

        /**
         * For example "com.google.javascript.jscomp.CommandLineRunner" matches and comes from the
         * jar, while "java.lang.String" does not match and goes to the parent.
         */
        private static final Pattern LOCAL_CLASSES
                = Pattern.compile("^(com\\.google|org\\.kohsuke|javax\\.annotation|org\\.mozilla|rhino_ast|externs.zip|build-data.properties).*");

        private boolean isLoadedFromParent(String name)
        {
            return !LOCAL_CLASSES.matcher(name).matches();
        }
    }

}
