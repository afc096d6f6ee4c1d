/*
 * Copies bytes from one stream to another, either up to the end of the stream or, without
 * blocking, one read sized to what is available.
 */
package alsadex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util
{
    public static boolean spool(InputStream is, OutputStream os, boolean block) throws IOException
    {
        byte[] buf = new byte[block ? 1024 : is.available()];
        if(buf.length == 0) return true;
        int read = -1;
        while((read = is.read(buf, 0, buf.length)) > 0)
        {
            os.write(buf, 0, read);
            if(!block) break;
        }
        os.flush();
        // A blocking copy stops only when read returns -1, so it returns false.
        return read >= 0;
    }
}
