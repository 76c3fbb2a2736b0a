/*
 * Writes an updates file with levels 3, 12 and 7 under a temporary root. It checks that the
 * version string takes the highest level, 12, as its third part and the build as its fourth, for
 * the given root and for the default one.
 */
package coldfusion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionTest {

    @Test
    void versionStringCarriesTheHighestUpdateLevelAndTheBuild(@TempDir Path root) throws Exception {
        Files.createDirectories(root.resolve("hf-updates"));
        // The level " 12 " has spaces, and 12 must win over 7, so levels are trimmed and compared
        // as numbers rather than text.
        Files.write(root.resolve("hf-updates/updates.xml"), ("<updates>"
                + "<item><cfhf_updatelevel>3</cfhf_updatelevel></item>"
                + "<item><cfhf_updatelevel> 12 </cfhf_updatelevel></item>"
                + "<item><cfhf_updatelevel>7</cfhf_updatelevel></item></updates>").getBytes("UTF-8"));

        assertEquals("10,0,12," + Version.getBuild(), Version.getVersionString(root.toString()));
        assertEquals("10,0,12," + Version.getBuild(), Version.getVersionString());
        assertEquals("1", Version.getBuild());
        assertEquals(true, Version.getBuildDate().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // A blank level reads as 0.
        assertEquals("0", Version.getUpdateLevel(" "));
    }
}
