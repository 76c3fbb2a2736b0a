/*
 * Runs one server for the whole class with admin password adminSecret and RDS password rdsSecret
 * stored unencrypted, plus two users, then posts credentials to /rds/version. The tests share this
 * server, so each sets its mode first: RDS on or off, RDS security on or off, and single-password
 * or user-and-password login. A granted call answers 0, an empty line, the version string, any
 * user name and a trailing empty line. A denial answers -100 with its message.
 */
package coldfusion.rds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import coldfusion.ColdFusion;
import coldfusion.Version;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RdsServletTest {

    @TempDir
    static Path home;
    static ColdFusion server;
    static SecurityService security;

    @BeforeAll
    static void start() throws Exception {
        FileUtils.copyDirectory(new File("cfusion"), home.toFile(), f -> !f.getName().endsWith(".jar"));
        Files.write(home.resolve("lib/password.properties"),
                "encrypted=false\npassword=adminSecret\nrdspassword=rdsSecret\n".getBytes(StandardCharsets.UTF_8));
        server = new ColdFusion(home.toFile());
        server.start(0);
        security = ServiceFactory.getSecurityService();
        // The two users differ only in the fifth flag, and only rdsuser1 gets through in
        // user-and-password mode.
        security.setAuthorizedUser("rdsuser1", "userSecret", "", false, true, false, new Vector(), new Vector(), new Vector(), new Vector());
        security.setAuthorizedUser("webuser1", "userSecret", "", false, false, false, new Vector(), new Vector(), new Vector(), new Vector());
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static void mode(boolean rdsEnabled, boolean rdsSecurityEnabled, boolean singlePassword) {
        security.setRdsEnabled(rdsEnabled);
        security.setRdsSecurityEnabled(rdsSecurityEnabled);
        security.setUseSingleRdsPassword(singlePassword);
    }

    /** Posts the credentials to the RDS servlet; gives the answer's lines. */
    private static List<String> post(String username, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/rds/version").openConnection();
        c.setDoOutput(true);
        // A null value leaves its field out entirely, so a missing username or password is
        // distinct from an empty one.
        String body = (username == null ? "" : "username=" + URLEncoder.encode(username, "UTF-8") + "&")
                + (password == null ? "" : "password=" + URLEncoder.encode(password, "UTF-8"));
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Splitting with limit -1 keeps trailing empty strings, so the final newline shows up as
        // an empty last line.
        return Arrays.asList(IOUtils.toString(c.getInputStream(), "UTF-8").split("\n", -1));
    }

    /** The password in the form that Encryptor.decrypt reads. */
    private static String encrypt(String password) {
        // Each password byte is XORed with the key byte at the same position modulo the key length
        // and written as two lowercase hex digits, so a 9-byte password gives 18 digits.
        byte[] key = "RDS client password".getBytes(StandardCharsets.UTF_8);
        byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            hex.append(String.format("%02x", (bytes[i] ^ key[i % key.length]) & 0xff));
        }
        return hex.toString();
    }

    private static List<String> ran(String... users) {
        // The expected answer of a granted call: status 0, an empty line, the version string, the
        // user names, then an empty line.
        List<String> lines = new ArrayList<String>(Arrays.asList("0", "", Version.getVersionString()));
        lines.addAll(Arrays.asList(users));
        lines.add("");
        return lines;
    }

    @Test
    void theRdsPasswordRunsTheCommand() throws Exception {
        mode(true, true, true);
        assertEquals(ran(), post(null, "rdsSecret"));
    }

    @Test
    void disabledRdsAndWrongOrMissingPasswordsAreDeniedWithError100() throws Exception {
        List<String> denied = Arrays.asList("-100", "RDS access denied.", "0", "");
        mode(false, true, true);
        assertEquals(denied, post(null, "rdsSecret"));
        mode(true, true, true);
        assertEquals(denied, post(null, "wrong"));
        assertEquals(denied, post(null, null));
        mode(true, true, false);
        assertEquals(denied, post("rdsuser1", "wrong"));
        assertEquals(denied, post("rdsuser1", null));
        // An unknown user is denied in the same way as a wrong password.
        assertEquals(denied, post("nosuchuser", "userSecret"));
    }

    @Test
    void withRdsSecurityOffTheCommandRunsWithNoPassword() throws Exception {
        mode(true, false, true);
        assertEquals(ran(), post(null, null));
    }

    @Test
    void singlePasswordModeTakesTheAdminPasswordAndEncryptedPasswords() throws Exception {
        mode(true, true, true);
        // In single-password mode the admin password works too, and the user name is not echoed
        // back.
        assertEquals(ran(), post("rdsuser1", "adminSecret"));
        assertEquals(ran(), post(null, encrypt("rdsSecret")));
        assertEquals(ran(), post(null, encrypt("adminSecret")));
    }

    @Test
    void userAndPasswordModeRunsAsAnAuthorizedUserWithTheRdsRole() throws Exception {
        mode(true, true, false);
        assertEquals(ran("rdsuser1"), post("rdsuser1", "userSecret"));
        assertEquals(ran("rdsuser1"), post("rdsuser1", encrypt("userSecret")));
        assertEquals(Arrays.asList("-100", "RDS access denied.", "0", ""), post("webuser1", "userSecret"));
        // The root admin with the admin password gets through without a user name in the answer.
        assertEquals(ran(), post(security.getRootAdminUserId(), "adminSecret"));
    }
}
