package coldfusion.vfs;

public class VFSFileFactory
{
    /**
     * True for a path of a virtual file system, one that begins with a scheme such as ram://.
     */
    public static boolean checkIfVFile(String path)
    {
        return path != null && path.matches("(?!file:)[a-zA-Z][a-zA-Z0-9+.-]+://.*");
    }
}
