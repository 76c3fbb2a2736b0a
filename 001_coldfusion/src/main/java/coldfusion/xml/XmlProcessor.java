package coldfusion.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.xml.sax.SAXException;

/**
 * Reads the XML that is given as text, as a URL or as a file path.
 */
public class XmlProcessor
{
    /**
     * A reader of the text itself when it starts with '&lt;', else of the URL or the file that it
     * names.
     */
    public static Reader getXMLReader(String xml) throws SAXException
    {
        if (xml.trim().startsWith("<")) {
            return new StringReader(xml);
        }
        try {
            InputStream in;
            try {
                in = new URL(xml).openStream();
            } catch (MalformedURLException e) {
                in = new FileInputStream(new File(xml));
            }
            return new InputStreamReader(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }
}
