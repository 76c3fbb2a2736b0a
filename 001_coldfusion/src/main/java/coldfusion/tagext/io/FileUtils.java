package coldfusion.tagext.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

public class FileUtils
{
    /**
     * The whole file as text in the given charset.
     */
    public static String readFile(String path, String charset) throws IOException
    {
        return new String(Files.readAllBytes(new File(path).toPath()), Charset.forName(charset));
    }
}
