<%@ page import="coldfusion.Version" %>
<html><body><p><%= Version.getProductName() %> <%= Version.getVersionString() %></p></body></html>
