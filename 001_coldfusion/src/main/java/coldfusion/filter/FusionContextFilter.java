package coldfusion.filter;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Binds a FusionContext to the thread of each request that the web root serves, for as long as
 * the request runs. As in a CFML page, the page finds the request's form and URL fields by their
 * names, and its cookies by name in the map COOKIE.
 */
public class FusionContextFilter implements Filter
{
    public void init(FilterConfig config)
    {
    }

    public void doFilter(ServletRequest req, ServletResponse response, FilterChain chain)
            throws IOException, ServletException
    {
        HttpServletRequest request = (HttpServletRequest) req;
        for (Enumeration<?> names = request.getParameterNames(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            request.setAttribute(name, request.getParameter(name));
        }
        Map<String, String> cookies = new HashMap<String, String>();
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                cookies.put(cookie.getName(), cookie.getValue());
            }
        }
        request.setAttribute("COOKIE", cookies);
        FusionContext.setCurrent(new FusionContext(request));
        try {
            chain.doFilter(request, response);
        } finally {
            FusionContext.setCurrent(null);
        }
    }

    public void destroy()
    {
    }
}
