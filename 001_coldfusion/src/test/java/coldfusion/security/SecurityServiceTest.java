/*
 * Starts a server from a copy of the instance directory in a temporary home, with a JSP page that
 * runs whatever function a test puts in inRequest inside a real request. The tests then drive the
 * security service through settings, passwords, authorized users, login tokens, sandboxes and
 * cross-site patterns. Most changes are checked twice: once on the running service, and once on a
 * fresh StandardSecurityManager that reload builds from the files in lib, which shows what was
 * stored. All tests share one server and one service, so a value one test leaves behind, such as
 * the allowed IP list or added users, is still there in later tests; the admin password and the
 * sandbox switch are set back before their tests end.
 */
package coldfusion.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.ColdFusion;
import coldfusion.featurerouter.handler.standard.StandardSecurityManager;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.SecurityScopeTracker;
import coldfusion.runtime.SecurityTable;
import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.SystemInfo;
import coldfusion.server.j2ee.SecurityHelper;
import coldfusion.sql.DataSourcePermission;
import coldfusion.util.PasswordUtils;
import coldfusion.wddx.Base64Encoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilePermission;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.function.Function;

import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The security service as the server's start creates it from a copy of the instance layout.
 */
public class SecurityServiceTest {

    /**
     * Being static, JUnit makes this directory once for the class, and the server runs from the
     * copy in it for every test.
     */
    @TempDir
    static Path home;
    static ColdFusion server;
    /**
     * The service the started server registered with ServiceFactory; tests cast it to
     * StandardSecurityManager for store, the user maps and deletion.
     */
    static SecurityService security;

    /** What the page sec.jsp runs, in a request bound to the current FusionContext. */
    public static volatile Function<FusionContext, Object> inRequest;
    /**
     * Captured from the first request in start; reload needs it to build a SecurityHelper and a
     * second manager.
     */
    static ServletContext context;

    /**
     * The page and datasources.xml are written before the server starts, so the server starts with
     * them; the context can only be captured once the server answers requests.
     */
    @BeforeAll
    static void start() throws Exception {
        // Anything whose name ends in .jar is left out of the copy; the rest of cfusion, including
        // lib and wwwroot, is copied.
        FileUtils.copyDirectory(new File("cfusion"), home.toFile(), f -> !f.getName().endsWith(".jar"));
        // The page binds a new FusionContext to the request thread and prints what inRequest
        // returns. For a RuntimeException it prints only the simple class name, so tests compare
        // it as text. It always unbinds the context afterwards, so the thread carries nothing into
        // the next request.
        Files.write(home.resolve("wwwroot/sec.jsp"), ("<%@ page import=\"coldfusion.filter.FusionContext\" %><%"
                + "FusionContext f = new FusionContext(request); f.pageContext = pageContext; FusionContext.setCurrent(f);"
                + "try { out.print(coldfusion.security.SecurityServiceTest.inRequest.apply(f)); }"
                + "catch (RuntimeException e) { out.print(e.getClass().getSimpleName()); }"
                + "finally { FusionContext.setCurrent(null); } %>").getBytes(StandardCharsets.UTF_8));
        // A java.beans XML document holding a ConfigMap with two data sources, orders and payroll,
        // which the user and sandbox tests refer to by name.
        Files.write(home.resolve("lib/datasources.xml"), ("<java><object class=\"coldfusion.server.ConfigMap\">"
                + "<void method=\"put\"><string>orders</string><string>jdbc:orders</string></void>"
                + "<void method=\"put\"><string>payroll</string><string>jdbc:payroll</string></void></object></java>").getBytes(StandardCharsets.UTF_8));
        server = new ColdFusion(home.toFile());
        // The port is read back through getPort rather than assumed.
        server.start(0);
        security = ServiceFactory.getSecurityService();
        // A first request with no credentials, made only to capture the servlet context for
        // reload.
        request(null, f -> {
            context = f.pageContext.getServletContext();
            return "";
        });
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Sets the action, sends a GET to sec.jsp and returns the trimmed body: either the action's
     * result or an exception's simple name. The authorization is user:password, sent as Basic with
     * the Base64 of its UTF-8 bytes, and null sends no header. Because inRequest is one static
     * field, two requests must not run at once.
     */
    static String request(String authorization, Function<FusionContext, Object> action) throws Exception {
        inRequest = action;
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/sec.jsp"));
        if (authorization != null) {
            r.header("Authorization", "Basic " + Base64Encoder.encode(authorization.getBytes(StandardCharsets.UTF_8)));
        }
        // The send blocks, so the action has finished on the server by the time this returns.
        return HttpClient.newHttpClient().send(r.build(), HttpResponse.BodyHandlers.ofString()).body().trim();
    }

    /**
     * authenticateAdmin either returns or throws; a throw reaches the body as its class name, so
     * the body is "admin" only when the request passed.
     */
    static String adminCheck(FusionContext f) {
        security.authenticateAdmin();
        return "admin";
    }

    /** Logs the user in for the request as the login tags do, with the given roles. */
    static void login(FusionContext f, String user, String... roles) {
        // Each role is stored as both key and value, and the table is set on this request's
        // FusionContext only.
        SecurityTable table = new SecurityTable();
        table.setUserName(user);
        for (String role : roles) table.put(role, role);
        f.setSecureTable(table);
    }

    /**
     * Reads a file in the instance's lib directory as UTF-8 text, to check what the service wrote
     * to disk.
     */
    static String lib(String name) throws Exception {
        return new String(Files.readAllBytes(home.resolve("lib").resolve(name)), StandardCharsets.UTF_8);
    }

    /**
     * Loads lib/password.properties; tests read the stored admin hash and the encrypted RDS
     * password from it.
     */
    static Properties passwordFile() throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(home.resolve("lib/password.properties").toFile())) {
            p.load(in);
        }
        return p;
    }

    /**
     * Builds a second manager from the same security, password and custom-role files, so asserts
     * on it show what is on disk, not what the running service holds in memory.
     */
    static StandardSecurityManager reload() throws Exception {
        File lib = home.resolve("lib").toFile();
        StandardSecurityManager reloaded = new StandardSecurityManager(new File(lib, "security.xml"), new File(lib, "password.properties"),
                new File(lib, "customroles.properties"), home.toString(), new SecurityHelper(context), context);
        reloaded.load();
        // Only the server's own service watches the files.
        delegate(reloaded).stop();
        return reloaded;
    }

    /**
     * Reads the private field securityManager by reflection; tests use the result for stop and as
     * the lock that the service's reload holds.
     */
    static SecurityManager delegate(SecurityService service) throws Exception {
        Field delegate = StandardSecurityManager.class.getDeclaredField("securityManager");
        delegate.setAccessible(true);
        return (SecurityManager) delegate.get(service);
    }

    @Test
    void settingsAreLoadedChangedStoredAndReloadedWhenTheFileChanges() throws Exception {
        assertTrue(security.isAdminSecurityEnabled());
        assertEquals("admin", security.getRootAdminUserId());

        // A single setter writes security.xml at once, with no call to store.
        security.setAllowedIPList("127.0.0.5");
        assertTrue(lib("security.xml").contains("127.0.0.5"));

        // Settings set as a whole are written by store.
        ConfigMap settings = new ConfigMap();
        // Copies all current settings, so setSettings gets the whole map with only rds.enabled
        // changed.
        settings.putAll(security.getSettings());
        settings.put("rds.enabled", "true");
        security.setSettings(settings);
        ((StandardSecurityManager) security).store();
        // A fresh manager reads the flag from disk, so a true here means it was really stored.
        assertTrue(reload().isRdsEnabled());

        File file = home.resolve("lib/security.xml").toFile();
        // Written beside it and moved in whole, so the watcher never reads a half-written file.
        Path edited = home.resolve("lib/security.xml.new");
        Files.write(edited, lib("security.xml").replace("127.0.0.5", "127.0.0.6").getBytes(StandardCharsets.UTF_8));
        // A modification time five seconds ahead differs from the one the watcher last saw, even
        // where file times are coarse.
        edited.toFile().setLastModified(System.currentTimeMillis() + 5000);
        Files.move(edited, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        // Polls up to 50 times, 100 ms apart, so about five seconds, for the watcher to reload the
        // file.
        for (int i = 0; i < 50 && !"127.0.0.6".equals(security.getAllowedIPList()); i++) Thread.sleep(100);
        assertEquals("127.0.0.6", security.getAllowedIPList());
        // The reload holds the service's lock until it has stored the settings again: no later test races it.
        synchronized (delegate(security)) { }
    }

    @Test
    void rootAdminAndRdsPasswordsAreCheckedChangedAndReEncryptedWithANewSeed() throws Exception {
        // Only "admin" passes as the root password: a different case fails, and an empty string or
        // null is refused rather than thrown on.
        assertTrue(security.checkAdminPassword("admin"));
        assertFalse(security.checkAdminPassword("Admin"));
        assertFalse(security.checkAdminPassword(""));
        assertFalse(security.checkAdminPassword(null));

        security.setRdsPassword("rds secret");
        assertTrue(security.isRdsPasswordSet());
        assertTrue(security.checkRdsPassword("rds secret"));
        assertFalse(security.checkRdsPassword("rds"));
        assertFalse(security.checkRdsPassword(""));
        // A null user id is checked against the RDS password, while the user admin with the root
        // password also passes.
        assertTrue(security.checkRDSUserIdPassword(null, "rds secret"));
        assertTrue(security.checkRDSUserIdPassword("admin", "admin"));
        assertFalse(security.checkRDSUserIdPassword("admin", "wrong"));

        // Changing the seed re-encrypts the stored RDS password: decrypting the file's value with
        // the new seed gives the plain text back.
        security.setSeed("a new seed");
        assertEquals("rds secret", PasswordUtils.decryptPassword(passwordFile().getProperty("rdspassword"), "a new seed"));
        assertTrue(security.checkRdsPassword("rds secret"));

        // Only the root administrator, logged in with the admin role, changes the password.
        String hash = passwordFile().getProperty("password");
        assertEquals("changed", request("admin:admin", f -> {
            login(f, "admin", "CFAdmin" + hash);
            security.setAdminPassword("s3cret pass");
            return "changed";
        }));
        assertTrue(security.checkAdminPassword("s3cret pass"));
        assertFalse(security.checkAdminPassword("admin"));
        // The new password and its salt are both stored.
        assertTrue(reload().checkAdminPassword("s3cret pass"));
        // The hash changed with the password, so the second login uses the new hash to set the
        // password back to admin for later tests.
        String newHash = passwordFile().getProperty("password");
        request("admin:s3cret pass", f -> {
            login(f, "admin", "CFAdmin" + newHash);
            security.setAdminPassword("admin");
            return "";
        });
        assertTrue(security.checkAdminPassword("admin"));

        // A password file changed into one that can't be read is not written over with the built-in passwords.
        File file = home.resolve("lib/password.properties").toFile();
        String stored = lib("password.properties");
        FileUtils.writeStringToFile(file, "password=\\u00zz\n", StandardCharsets.UTF_8);
        file.setLastModified(System.currentTimeMillis() + 5000);
        // After three seconds the file must still hold the broken text, and the service must still
        // accept the password it had in memory.
        Thread.sleep(3 * 1000);
        assertEquals("password=\\u00zz\n", lib("password.properties"));
        assertTrue(security.checkAdminPassword("admin"));
        // The stored text goes back with an even later time, so the watcher picks it up after this
        // test.
        FileUtils.writeStringToFile(file, stored, StandardCharsets.UTF_8);
        file.setLastModified(System.currentTimeMillis() + 10000);
    }

    @Test
    void authorizedUsersAreAddedReadAndDeletedAndTheirRolesDecideAccess() throws Exception {
        // setAuthorizedUser checks the name before storing anything, and the name bad is refused.
        assertThrows(SecurityManager.UsernameValidationException.class, () -> security.setAuthorizedUser("bad", "pw", "", false, false, false,
                new Vector(), new Vector(), new Vector(), new Vector()));
        // The first flag gives this user the administrator and admin API roles, and the second
        // flag gives the next user RDS access, as the asserts below show.
        security.setAuthorizedUser("alice_1", "alice pw", "Alice", true, false, false, new Vector(), new Vector(), new Vector(), new Vector());
        security.setAuthorizedUser("rds_user", "rds pw", "", false, true, false, new Vector(), new Vector(), new Vector(), new Vector());

        AuthorizedUser alice = security.getAuthorizedUser("alice_1");
        assertEquals("Alice", alice.description);
        // No salt is kept for the user, neither on the AuthorizedUser nor as a key in the stored
        // user map.
        assertNull(alice.salt);
        assertTrue(alice.roles.containsAll(Arrays.asList(SecurityManager.ROLE_ADMINISTRATOR, SecurityManager.ROLE_ADMINAPI)));
        assertFalse(((Map) ((StandardSecurityManager) security).getAuthorizedUsers().get("alice_1")).containsKey("salt"));
        // The twelve-argument form takes two more flags; the last one is stored as Boolean TRUE
        // under allowclientcertauth for a certificate subject name.
        security.setAuthorizedUser("CN=erin,O=example", "erin pw", "", false, false, false, new Vector(), new Vector(), new Vector(), new Vector(), false, true);
        assertEquals(Boolean.TRUE, ((Map) ((StandardSecurityManager) security).getAuthorizedUsers().get("CN=erin,O=example")).get("allowclientcertauth"));
        assertTrue(security.checkAuthorizedUsers("alice_1", "alice pw"));
        assertFalse(security.checkAuthorizedUsers("alice_1", "rds pw"));
        assertTrue(reload().checkAuthorizedUsers("alice_1", "alice pw"));

        // A named user is an administrator only when user names are required.
        assertFalse(security.checkAdminUserIdPassword("alice_1", "alice pw"));
        // Set back to false right away, so later tests check the administrator by password alone.
        security.setAdminUserIdRequired(true);
        assertTrue(security.checkAdminUserIdPassword("alice_1", "alice pw"));
        assertFalse(security.checkAdminUserIdPassword("alice_1", ""));
        security.setAdminUserIdRequired(false);

        // RDS access follows the flags set above: the user given RDS access has it, and the
        // administrator user does not.
        assertTrue(security.canAccessRDS("rds_user"));
        assertFalse(security.canAccessRDS("alice_1"));
        assertTrue(security.checkRDSUserIdPassword("rds_user", "rds pw"));
        List roles = security.getAllAdminRoles();
        // The role list includes the RDS role but not coldfusion.admindefault.
        assertTrue(roles.contains(SecurityManager.ROLE_RDS) && !roles.contains("coldfusion.admindefault"));

        // Logged in with only the administrator role, the settings page and the Administrator
        // pass, while the admin API page and RDS do not.
        assertEquals("true false true false", request(null, f -> {
            login(f, "alice_1", SecurityManager.ROLE_ADMINISTRATOR);
            return security.canAccessPage("/CFIDE/administrator/settings/server.cfm") + " " + security.canAccessPage("/CFIDE/adminapi/runtime.cfc")
                    + " " + security.canAccessAdministrator() + " " + security.canAccessRDS();
        }));

        // The user's data sources and folders make the user's sandbox; unknown data sources are left out.
        Struct folder = new Struct();
        folder.put("FILENAME", "/data/carol/-");
        folder.put("ACTION", "read");
        // The third flag turns on this user's sandbox; of its data sources, only orders exists in
        // datasources.xml, so missing is dropped from enabledds.
        security.setAuthorizedUser("carol_1", "carol pw", "", false, false, true, new Vector(Arrays.asList("orders", "missing")),
                new Vector(Arrays.asList(folder)), new Vector(), new Vector());
        AuthorizedUser carol = security.getAuthorizedUser("carol_1", true);
        assertEquals(Arrays.asList("orders"), carol.enabledds);
        assertEquals("/data/carol/-", carol.filepermissions.get(0).get("FILENAME"));
        // getAuthorizedDatasources still has two entries, and the folder map is null in this test;
        // the sandbox test, with sandbox security on, shows the folder map filled.
        assertEquals(2, carol.getAuthorizedDatasources().size());
        assertNull(carol.getAuthorizedFolders());
        ((StandardSecurityManager) security).deleteAuthorizedUser("rds_user");
        assertThrows(SecurityManager.AuthorizedUserNotFound.class, () -> security.getAuthorizedUser("rds_user"));
        assertFalse(reload().getAuthorizedUsers().containsKey("rds_user"));
    }

    /**
     * A token is the Base64 of fields split by carriage returns; the test rebuilds tokens with a
     * changed third field, the time, or a changed last field, to see rotation and refusal.
     */
    @Test
    void loginTokensAreCreatedVerifiedRotatedParsedAndLoggedOut() throws Exception {
        String token = security.createAuthToken("bob", "app", "bob pw", false);
        assertEquals(token, security.verifyAuth(token));
        // parseAuthInfo fills the given two-slot array with the user name and password.
        assertArrayEquals(new String[] {"bob", "bob pw"}, security.parseAuthInfo(token, new String[2]));

        String[] parts = new String(Base64Encoder.decode(token), StandardCharsets.UTF_8).split("\r");

        // A token older than the refresh interval is replaced; the old one leads to the new one.
        String old = Base64Encoder.encode((parts[0] + "\r" + parts[1] + "\r" + (System.currentTimeMillis() - 1300000) + "\r" + parts[3])
                .getBytes(StandardCharsets.UTF_8));
        SecurityTable table = new SecurityTable();
        // A security table is registered under the old token, so the test can see it move to the
        // rotated token.
        SecurityScopeTracker.getInstance().setSecurity(old, table);
        String rotated = security.verifyAuth(old);
        assertNotEquals(old, rotated);
        assertEquals(rotated, security.verifyAuth(rotated));
        // Verifying the old token again gives the same rotated token, not yet another one.
        assertEquals(rotated, security.verifyAuth(old));
        assertEquals(table, SecurityScopeTracker.getInstance().getSecurityTable(rotated));
        assertEquals("bob pw", security.parseAuthInfo(rotated, new String[2])[1]);

        // A forged token is refused, and ends the login it was forged from.
        String forged = Base64Encoder.encode((parts[0] + "\r" + parts[1] + "\r" + System.currentTimeMillis() + "\r" + "X" + parts[3].substring(1)).getBytes(StandardCharsets.UTF_8));
        assertNull(security.verifyAuth(forged));
        assertNull(security.parseAuthInfo(forged, new String[2]));
        // After the forged token is refused, the rotated token it was built from is refused too.
        assertNull(security.verifyAuth(rotated));

        // A fresh token for the same login; once logged out it is refused, and the first token of
        // this test no longer parses.
        rotated = security.createAuthToken("bob", "app", "bob pw", false);
        security.processLogoutAuth(rotated);
        assertNull(security.verifyAuth(rotated));
        assertNull(security.parseAuthInfo(token, new String[2]));
    }

    @Test
    void expiredLoginsAreSweptFromTheTracker() {
        // An inactive interval of zero, with the last access one second ago, has run out, so
        // cleanUp drops this table and keeps the new one.
        SecurityTable expired = new SecurityTable();
        expired.setMaxInactiveInterval(0);
        expired.setLastAccess(new java.util.Date(System.currentTimeMillis() - 1000));
        SecurityScopeTracker.getInstance().setSecurity("expired key", expired);
        SecurityScopeTracker.getInstance().setSecurity("live key", new SecurityTable());
        SecurityScopeTracker.getInstance().cleanUp();
        assertNull(SecurityScopeTracker.getInstance().getSecurityTable("expired key"));
        assertNotNull(SecurityScopeTracker.getInstance().getSecurityTable("live key"));
    }

    /**
     * One sandbox rule as a map of permission class name, target and action; data source rules
     * pass an empty action.
     */
    static Map permission(String klass, String target, String action) {
        Map rule = new HashMap();
        rule.put("class", klass);
        rule.put("target", target);
        rule.put("action", action);
        return rule;
    }

    @Test
    void sandboxPermissionsAreBuiltAndChecked() throws Exception {
        ConfigMap folders = new ConfigMap();
        folders.put("/*", new Vector(Arrays.asList(permission("java.io.FilePermission", "/data/public/-", "read"),
                permission("coldfusion.sql.DataSourcePermission", "orders", ""))));
        folders.put("/var/apps/one", new Vector(Arrays.asList(permission("java.io.FilePermission", "/data/one/-", "read"))));
        // This is the service's own map, so the finally block removes the sandbox key and turns
        // sandbox security off again; reload then shows that off was stored.
        ConfigMap contexts = (ConfigMap) security.getContexts();
        try {
            security.setSandboxSecurityEnabled(true);
            contexts.put("sandbox", folders);
            security.loadSandboxes(contexts);
            assertTrue(lib("security.xml").contains("/data/public/-"));
            PermissionCollection page = security.getBasicPolicy().getPermissions(new CodeSource(new URL("file:/srv/www/index.cfm"), (Certificate[]) null));
            assertTrue(page.implies(new FilePermission("/data/public/a.txt", "read")));
            assertFalse(page.implies(new FilePermission("/data/public/a.txt", "write")));
            assertFalse(page.implies(new FilePermission("/etc/passwd", "read")));
            assertTrue(page.implies(new DataSourcePermission("orders")));
            assertFalse(page.implies(new DataSourcePermission("payroll")));
            // Sandboxes of single folders need a licence, which is refused: the rule for all pages applies there.
            PermissionCollection folderPage = security.getBasicPolicy().getPermissions(new CodeSource(new URL("file:/var/apps/one/a.cfm"), (Certificate[]) null));
            assertFalse(folderPage.implies(new FilePermission("/data/one/a.txt", "read")));
            assertTrue(folderPage.implies(new FilePermission("/data/public/a.txt", "read")));
            // With sandbox security on, a user keeps to the user's own data sources and folders.
            Struct folder = new Struct();
            folder.put("FILENAME", "/data/dave/-");
            folder.put("ACTION", "read,write");
            security.setAuthorizedUser("dave_1", "dave pw", "", false, false, true, new Vector(Arrays.asList("payroll")),
                    new Vector(Arrays.asList(folder)), new Vector(), new Vector());
            AuthorizedUser dave = security.getAuthorizedUser("dave_1");
            assertEquals(Collections.singleton("payroll"), dave.getAuthorizedDatasources().keySet());
            assertEquals(Collections.singletonMap("/data/dave/-", "read,write"), dave.getAuthorizedFolders());
        } finally {
            contexts.remove("sandbox");
            security.setSandboxSecurityEnabled(false);
        }
        assertFalse(reload().isSandboxSecurityEnabled());
    }

    @Test
    void crossSiteScriptPatternsAreSetAndApplied() throws Exception {
        // The built-in rule renames an opening script tag to InvalidTag and leaves the closing tag
        // as it is.
        assertEquals("<InvalidTag>alert(1)</script>", security.crossSiteProtectString("<script>alert(1)</script>"));
        ConfigMap patterns = new ConfigMap();
        patterns.put("javascript:", "blocked:");
        security.setCrossSiteScriptPatterns(patterns);
        // The added pattern matches regardless of case, and it is stored in security.xml.
        assertEquals("<a href='blocked:x'>", security.crossSiteProtectString("<a href='JavaScript:x'>"));
        assertTrue(lib("security.xml").contains("javascript:"));
    }

    @Test
    void theCurrentRequestIsAuthenticatedAsAdministrator() throws Exception {
        // adminCheck passes with the root password given by the Basic header, by the
        // cflogin.password page attribute, or when setAuthenticated has marked the request; a
        // wrong, empty or missing password throws.
        assertEquals("admin", request("admin:admin", SecurityServiceTest::adminCheck));
        assertEquals("UnauthenticatedCredentialsException", request("admin:wrong", SecurityServiceTest::adminCheck));
        assertEquals("UnauthenticatedCredentialsException", request("admin:", SecurityServiceTest::adminCheck));
        assertEquals("UnauthenticatedCredentialsException", request(null, SecurityServiceTest::adminCheck));
        assertEquals("admin", request(null, f -> {
            f.pageContext.setAttribute("cflogin.password", "admin");
            return adminCheck(f);
        }));
        // Set by a handler that checked the credentials itself, such as the RDS servlet.
        assertEquals("admin", request(null, f -> {
            security.setAuthenticated(true);
            try {
                return adminCheck(f);
            } finally {
                // Removed in finally, so the mark does not outlive this action.
                security.removeAuthenticated();
            }
        }));
        // Setters check the caller too.
        assertEquals("UnauthenticatedCredentialsException", request("admin:wrong", f -> {
            // The setter throws, so the body is the exception's name and "set" is never printed.
            security.setRdsEnabled(true);
            return "set";
        }));
    }

    @Test
    void esapiEncodesAndValidates() throws Exception {
        // HTML encoding escapes angle brackets, ampersand and quote, and URL encoding turns a
        // space into + and & into %26. canonicalize decodes percent escapes. getValidateInput
        // returns input that passes the named rule and throws ValidationUtilException for markup,
        // a path with .., or null.
        assertEquals("&lt;b&gt; &amp; &quot;", ESAPIUtils.encodeForHTML("<b> & \"", false));
        assertEquals("a+b%26", ESAPIUtils.encodeForURL("a b&", false));
        assertEquals("<", ESAPIUtils.canonicalize("%3C", false, false));
        assertEquals("panel-1", ESAPIUtils.getValidateInput("panel-1", ESAPIUtils.CFCONTAINER_ID_TYPE, 20));
        assertThrows(ESAPIUtils.ValidationUtilException.class, () -> ESAPIUtils.getValidateInput("1<x>", ESAPIUtils.CFCONTAINER_ID_TYPE, 20));
        assertThrows(ESAPIUtils.ValidationUtilException.class, () -> ESAPIUtils.getValidateInput("../../etc", ESAPIUtils.ORMSEARCHDIR, 50));
        assertThrows(ESAPIUtils.ValidationUtilException.class, () -> ESAPIUtils.getValidateInput(null, ESAPIUtils.JSONPREFIX, 20));
    }

    @Test
    void systemInfoReportsStatusAndPlatform() {
        // In this setup COM, CFX and SQLLink report false, and the platform checks agree with the
        // JVM's os.name and os.arch properties.
        Map status = SystemInfo.getSystemStatus();
        assertEquals(Boolean.FALSE, status.get("COM"));
        assertEquals(Boolean.FALSE, status.get("CFX"));
        assertEquals(Boolean.FALSE, status.get("SQLLink"));
        assertTrue(SystemInfo.isStandalone());
        assertEquals(System.getProperty("os.name").startsWith("Windows"), SystemInfo.isWindows());
        assertEquals(System.getProperty("os.arch").contains("64"), SystemInfo.Is64Bit());
    }
}
