/*
 * Checks Util.spool in both modes: blocking copies the whole stream and returns false, while
 * non-blocking copies only what the stream reports as available and returns true, even when
 * nothing was copied.
 */
package alsadex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;

import org.junit.Test;

public class UtilTest
{
    @Test
    public void blockingCopiesWholeStream() throws Exception
    {
        byte[] data = new byte[3000];
        // Casting i to byte gives values 0 to 127, then -128 to -1, repeating every 256 bytes, so
        // a dropped or reordered chunk changes the array.
        for(int i = 0; i < data.length; i++) data[i] = (byte) i;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertFalse(Util.spool(new ByteArrayInputStream(data), out, true));
        assertArrayEquals(data, out.toByteArray());
    }

    @Test
    public void nonBlockingReadsOnlyWhatIsAvailable() throws Exception
    {
        // a sequence reports only its current part as available
        SequenceInputStream in = new SequenceInputStream(new ByteArrayInputStream("abc".getBytes()), new ByteArrayInputStream("def".getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only abc is copied, so spool stops once the first part is drained instead of blocking
        // for def.
        assertTrue(Util.spool(in, out, false));
        assertEquals("abc", out.toString());

        out.reset();
        // An empty stream in non-blocking mode still returns true and writes nothing.
        assertTrue(Util.spool(new ByteArrayInputStream(new byte[0]), out, false));
        assertEquals(0, out.size());
    }
}
