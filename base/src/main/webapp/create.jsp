<html><head><title>Create an account</title></head><body>
<h1>Create an account</h1>
<%@ include file="/errors.jsp" %>
<form action="user!create.action" method="post">
<input type="hidden" name="displayInput" value="false">
<p>User name <input name="userName"></p>
<p>Password <input type="password" name="password"></p>
<p>Confirm password <input type="password" name="confirmPassword"></p>
<p>First name <input name="firstName"></p>
<p>Middle name <input name="middleName"></p>
<p>Last name <input name="lastName"></p>
<p>Email address <input name="emailAddress"></p>
<p><input type="submit" value="Create"></p>
</form>
</body></html>
