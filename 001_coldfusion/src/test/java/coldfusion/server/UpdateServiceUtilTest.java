/*
 * Round-trips the update check info: createInfo builds the string that is sent, and parseInfo
 * turns it back into a Struct keyed by UpdateServiceUtil's constants. Numbers come back as text,
 * such as 2.4 as "2.4".
 */
package coldfusion.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import coldfusion.runtime.Struct;

import org.junit.jupiter.api.Test;

class UpdateServiceUtilTest {

    @Test
    void parseInfoReadsBackWhatCreateInfoWrote() throws Exception {
        // The OS text "Linux ???" encodes to Base64 with a '/', which the URL-safe swap must undo.
        String sent = UpdateServiceUtil.createInfo("10", "3", 2.4, 4, "Evaluation", "J2ee", 1, 2, "Linux ???", "true");
        Struct info = UpdateServiceUtil.parseInfo(sent);

        assertEquals("10", info.get(UpdateServiceUtil.MAJOR_VERSION));
        assertEquals("3", info.get(UpdateServiceUtil.PREVIOUS_UPDATE));
        assertEquals("2.4", info.get(UpdateServiceUtil.CPU_FREQ));
        assertEquals("Evaluation", info.get(UpdateServiceUtil.SERVER_EDITION));
        assertEquals("J2ee", info.get(UpdateServiceUtil.SERVER_DEPLOYMENT));
        assertEquals("2", info.get(UpdateServiceUtil.REMOTE_INSTANCES));
        assertEquals("Linux ???", info.get(UpdateServiceUtil.OS));
        assertEquals("true", info.get(UpdateServiceUtil.SECUREPROFILE));
        // An empty string gives null rather than an empty Struct.
        assertNull(UpdateServiceUtil.parseInfo(""));
    }
}
