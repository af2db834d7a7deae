<html><head><title>Log in</title></head><body>
<h1>Log in</h1>
<%@ include file="/errors.jsp" %>
<form action="user!login.action" method="post">
<input type="hidden" name="displayInput" value="false">
<p>User name <input name="userName"></p>
<p>Password <input type="password" name="password"></p>
<p><input type="submit" value="Log in"></p>
</form>
<p><a href="user!create.action">Create an account</a></p>
</body></html>
