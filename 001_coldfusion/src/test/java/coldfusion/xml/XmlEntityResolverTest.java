/*
 * Checks how XmlEntityResolver answers an external entity that names a file, through a plain JAXP
 * DocumentBuilder. The root element's text shows what the entity expanded to, and one document is
 * parsed with four resolver setups.
 */
package coldfusion.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

class XmlEntityResolverTest {

    @Test
    void externalEntitiesStayOutUnlessAllowedAndASchemaAnswersEveryEntity(@TempDir Path dir) throws Exception {
        Path secret = Files.write(dir.resolve("secret.txt"), "secret".getBytes("UTF-8"));
        Path schema = Files.write(dir.resolve("schema.txt"), "schema".getBytes("UTF-8"));
        // The system id is secret.txt's file URI, so the text "secret" means that file was read.
        String doc = "<!DOCTYPE a [<!ENTITY e SYSTEM \"" + secret.toUri() + "\">]><a>&e;</a>";

        assertEquals("", parse(doc, new XmlEntityResolver()));
        // A blank schema path behaves like no schema at all.
        assertEquals("", parse(doc, new XmlEntityResolver("  ")));
        XmlEntityResolver allowing = new XmlEntityResolver();
        allowing.setAllowXXE(true);
        assertEquals("secret", parse(doc, allowing));
        // The schema file answers any entity, even one naming secret.txt.
        assertEquals("schema", parse(doc, new XmlEntityResolver(schema.toString())));
    }

    private static String parse(String doc, XmlEntityResolver resolver) throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setEntityResolver(resolver);
        return builder.parse(new InputSource(new StringReader(doc))).getDocumentElement().getTextContent();
    }
}
