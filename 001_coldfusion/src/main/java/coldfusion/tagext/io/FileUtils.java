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

    /**
     * The file's canonical path, or its absolute path where that can't be had.
     */
    public static String getPath(File file)
    {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
}
