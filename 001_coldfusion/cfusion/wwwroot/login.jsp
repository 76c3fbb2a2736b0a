<%-- Stands where a compiled CFML page of the application "login" would: the application keeps its
     logins in the session when the request says loginstorage=session, else in a cookie. The
     password "secret" logs the user in with the roles admin and user. --%>
<%@ taglib prefix="cf" uri="/WEB-INF/security.tld" %>
<%@ page import="coldfusion.filter.FusionContext, coldfusion.runtime.*, coldfusion.security.UserUtils, javax.servlet.http.Cookie" %>
<%
FusionContext.getCurrent().pageContext = pageContext;
FusionContext.getCurrent().setApplicationName("login");
ApplicationScope app = new ApplicationScope();
app.setStoreloginCredentialInSession("session".equals(request.getParameter("loginstorage")));
pageContext.setAttribute("application", app);
if (session.getAttribute("scope") == null) session.setAttribute("scope", new SessionScope(session));
pageContext.setAttribute("session", session.getAttribute("scope"));
%>
<cf:login>body ran
<% if ("secret".equals(pageContext.getAttribute("cflogin.password"))) { %>
<cf:loginuser name='<%= (String) pageContext.getAttribute("cflogin.name") %>' password="secret" roles="admin,user"/>
<% } %></cf:login>
<% Object cookie = pageContext.getAttribute(SecurityScopeTracker.getScopedAppSecureCookieName());
if (cookie != null) response.addCookie((Cookie) cookie); %>
admin: <%= UserUtils.isUserInRole("admin") %>
