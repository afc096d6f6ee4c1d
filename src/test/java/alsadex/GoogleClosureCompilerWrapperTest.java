/*
 * Runs the wrapper at simple optimizations on a valid script and a malformed one, checking the
 * exact output and that a parse error becomes a CompilationFailedException with a non-zero status
 * and the compiler's message.
 */
package alsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class GoogleClosureCompilerWrapperTest
{
    private final GoogleClosureCompilerWrapper wrapper = new GoogleClosureCompilerWrapper("--compilation_level", "SIMPLE_OPTIMIZATIONS");

    @Test
    public void compilesScript() throws Exception
    {
        // The parameter is renamed to a, single quotes become double quotes, and whitespace and
        // the final semicolon inside the body go, while one trailing newline stays.
        assertEquals("function greet(a){alert(\"Hi \"+a)}greet(\"you\");\n",
                wrapper.compileString("function greet(name) { alert('Hi ' + name); }\ngreet('you');\n"));
    }

    @Test
    public void parseErrorFails()
    {
        try
        {
            wrapper.compileString("var = ;");
            fail();
        }
        catch(CompilationFailedException e)
        {
            assertNotEquals(0, e.getStatus());
            assertTrue(e.getMessage(), e.getMessage().contains("Parse error"));
        }
    }
}
