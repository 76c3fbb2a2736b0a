/*
 * Starts a server on a copy of the cfusion folder in a temporary directory, then checks that its
 * root page answers 200 and shows the version string.
 */
package coldfusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ColdFusionTest {

    @Test
    void startServesTheWebRootOfTheInstance(@TempDir Path dir) throws Exception {
        File home = dir.toFile();
        // Jar files are left out of the copy.
        FileUtils.copyDirectory(new File("cfusion"), home, f -> !f.getName().endsWith(".jar"));
        ColdFusion server = new ColdFusion(home);
        // Passes 0, then reads the port actually in use from getPort.
        server.start(0);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/").openConnection();
            assertEquals(200, c.getResponseCode());
            assertTrue(IOUtils.toString(c.getInputStream(), "UTF-8").contains(Version.getVersionString()));
        } finally {
            server.stop();
        }
    }
}
