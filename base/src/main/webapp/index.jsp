<html><head><title>Security</title></head><body>
<h1>Welcome</h1>
<p><a href="user!login.action">Log in</a> or <a href="user!create.action">create an account</a>.</p>
</body></html>
