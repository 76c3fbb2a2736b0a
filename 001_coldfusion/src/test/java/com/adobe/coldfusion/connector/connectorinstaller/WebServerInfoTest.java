/*
 * Drives WebServerInfo for an Apache setup in a temp folder. The constructor and setters take
 * quoted, padded paths and keep their canonical form. Unknown servers, empty directories and paths
 * that don't exist are rejected with ConnectorInstallerException, whose messages are checked word
 * for word.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebServerInfoTest {

    @Test
    void apacheSettingsAreValidated(@TempDir Path dir) throws Exception {
        String conf = dir.toFile().getCanonicalPath();
        // The lowercase name comes back as "Apache", and the quotes are dropped before the
        // directory is made canonical; formatWebServerDir adds them back.
        WebServerInfo info = new WebServerInfo("apache", "\"" + dir + "\"");
        assertEquals("Apache", info.getWebServer());
        assertEquals(conf, info.getWebServerDir());
        assertEquals("\"" + conf + "\"", info.formatWebServerDir());

        Path httpd = Files.createFile(dir.resolve("httpd"));
        // Spaces outside the quotes are trimmed too, and the file has to exist, hence createFile
        // above.
        info.setApacheBinPath(" \"" + httpd + "\" ");
        assertEquals(httpd.toFile().getCanonicalPath(), info.getApacheBinPath());

        // conf is never created, so both setters fail on it, and each message shows the path
        // exactly as it was given.
        String missing = dir.resolve("conf").toString();
        assertEquals("The directory " + missing + " does not exist.", assertThrows(ConnectorInstallerException.class,
                () -> info.setWebServerDirectory(missing)).getMessage());
        assertEquals("The file " + missing + " does not exist.", assertThrows(ConnectorInstallerException.class,
                () -> info.setApacheBinPath(missing)).getMessage());
        assertEquals("The web server nginx is not supported.", assertThrows(ConnectorInstallerException.class,
                () -> new WebServerInfo("nginx", null)).getMessage());
        assertEquals("No web server configuration directory was given.", assertThrows(ConnectorInstallerException.class,
                () -> new WebServerInfo("Apache", "")).getMessage());
    }
}
