<html><head><title>Error</title></head><body>
<h1>Error</h1>
<%@ include file="/errors.jsp" %>
<p><a href="user!get.action">Home</a></p>
</body></html>
