/*
 * Checks a request made from a path alone. The path serves as both servlet path and translated
 * path, the remote address stays null until setAddr, attributes can be set, listed and removed,
 * and reader, session and headers are null.
 */
package coldfusion.cfc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class DummyHttpServletRequestTest {

    @Test
    void aRequestWithNoClientKeepsItsPathAttributesAndAddress() throws Exception {
        DummyHttpServletRequest dummy = new DummyHttpServletRequest("/tasks/run.cfm");
        // The assertions go through the HttpServletRequest interface, so they check what servlet
        // code sees.
        HttpServletRequest request = dummy;

        assertEquals("/tasks/run.cfm", request.getServletPath());
        assertEquals("/tasks/run.cfm", request.getPathTranslated());
        assertNull(request.getRemoteAddr());
        dummy.setAddr("127.0.0.1");
        assertEquals("127.0.0.1", request.getRemoteAddr());
        request.setAttribute("task", "nightly");
        assertEquals("task", request.getAttributeNames().nextElement());
        request.removeAttribute("task");
        assertNull(request.getAttribute("task"));
        assertNull(request.getReader());
        assertNull(request.getSession());
        assertNull(request.getHeader("Host"));
    }
}
