/*
 * Starts a server from a copy of the instance directory and requests its login.jsp page with form
 * fields, Basic headers and cookies. Each test reads two markers from the body: "body ran" shows
 * the login body ran, and "admin: true" or "admin: false" shows the role check. The cookie
 * CFAUTHORIZATION_login carries the login from one request to the next, unless
 * loginstorage=session is asked for, in which case the session cookie carries it.
 */
package coldfusion.tagext.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.ColdFusion;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The page login.jsp of a copy of the instance logs a user in and out with the login tags.
 */
class LoginTagsTest {

    @TempDir
    static Path home;
    static ColdFusion server;

    @BeforeAll
    static void start() throws Exception {
        // Jars, and any file or folder named logs or work, are left out of the copy.
        FileUtils.copyDirectory(new File("cfusion"), home.toFile(), f -> !f.getName().endsWith(".jar")
                && !f.getName().equals("logs") && !f.getName().equals("work"));
        server = new ColdFusion(home.toFile());
        server.start(0);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** Requests login.jsp with the query, the form fields (a POST when given) and the headers. */
    static HttpResponse<String> page(String query, String form, String... headers) throws Exception {
        HttpRequest.Builder r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/login.jsp?" + query));
        if (form != null) {
            r.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        // Headers must come as name, value pairs.
        for (int i = 0; i < headers.length; i += 2) {
            r.header(headers[i], headers[i + 1]);
        }
        return HttpClient.newHttpClient().send(r.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The name=value of the cookie the response sets under the name, or "" without one. */
    static String cookie(HttpResponse<String> response, String name) {
        // Takes the first Set-Cookie that starts with name= and keeps only the text before the
        // first semicolon, so attributes such as Path are dropped and the result can go straight
        // into a Cookie header.
        return response.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith(name + "="))
                .map(c -> c.split(";")[0]).findFirst().orElse("");
    }

    static String loginCookie(HttpResponse<String> response) {
        return cookie(response, "CFAUTHORIZATION_login");
    }

    @Test
    void formLoginSetsTheCookieAndTheRolesAndTheNextRequestSkipsTheBody() throws Exception {
        HttpResponse<String> login = page("", "j_username=alice&j_password=secret");
        assertTrue(login.body().contains("body ran"));
        String cookie = loginCookie(login);
        // Longer than the bare name= prefix means the cookie holds a value.
        assertTrue(cookie.length() > "CFAUTHORIZATION_login=".length(), cookie);

        // Sending only the cookie skips the body, as the login is already known, and the admin
        // role still holds.
        String next = page("", null, "Cookie", cookie).body();
        assertFalse(next.contains("body ran"));
        assertTrue(next.contains("admin: true"), next);
    }

    @Test
    void basicAuthorizationHeaderLogsInAndAWrongPasswordDoesNot() throws Exception {
        String basic = "Basic " + Base64.getEncoder().encodeToString("bob:secret".getBytes(StandardCharsets.UTF_8));
        String cookie = loginCookie(page("", null, "Authorization", basic));
        assertTrue(page("", null, "Cookie", cookie).body().contains("admin: true"));

        // The password is all that follows the first colon.
        FileUtils.writeStringToFile(home.resolve("wwwroot/colon.jsp").toFile(), FileUtils.readFileToString(home.resolve("wwwroot/login.jsp").toFile(),
                StandardCharsets.UTF_8).replace("\"secret\"", "\"se:cret\""), StandardCharsets.UTF_8);
        HttpRequest colon = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + "/colon.jsp")).header("Authorization",
                "Basic " + Base64.getEncoder().encodeToString("bob:se:cret".getBytes(StandardCharsets.UTF_8))).build();
        assertTrue(HttpClient.newHttpClient().send(colon, HttpResponse.BodyHandlers.ofString()).body().contains("admin: true"));

        String wrong = "Basic " + Base64.getEncoder().encodeToString("bob:guess".getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> refused = page("", null, "Authorization", wrong);
        assertTrue(refused.body().contains("admin: false"));
        // A wrong password gives "admin: false" and no live login cookie; a clearing cookie with
        // Max-Age=0 would still be allowed.
        assertFalse(refused.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.contains("CFAUTHORIZATION_login=") && !c.contains("Max-Age=0")));
    }

    @Test
    void sessionStorageKeepsTheLoginInTheSessionAndNoCookie() throws Exception {
        HttpResponse<String> login = page("loginstorage=session", "j_username=carol&j_password=secret");
        // With session storage no login cookie is set, and the JSESSIONID cookie carries the login
        // instead.
        assertEquals("", loginCookie(login));
        String session = cookie(login, "JSESSIONID");

        String next = page("loginstorage=session", null, "Cookie", session).body();
        assertFalse(next.contains("body ran"));
        assertTrue(next.contains("admin: true"), next);
        // Without loginstorage=session, the same session cookie does not log in, so the body runs
        // again.
        assertTrue(page("", null, "Cookie", session).body().contains("body ran"));
    }

    @Test
    void aBodyThatLogsNoUserInClearsTheLogin() throws Exception {
        String cookie = loginCookie(page("", "j_username=dave&j_password=secret"));

        // A failed login while logged in clears the cookie with an empty value and Max-Age=0, and
        // the old cookie no longer logs in.
        HttpResponse<String> failed = page("", "j_username=dave&j_password=guess", "Cookie", cookie);
        assertTrue(failed.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("CFAUTHORIZATION_login=;") && c.contains("Max-Age=0")),
                failed.headers().toString());

        String next = page("", null, "Cookie", cookie).body();
        assertTrue(next.contains("body ran"));
        assertTrue(next.contains("admin: false"), next);
    }
}
