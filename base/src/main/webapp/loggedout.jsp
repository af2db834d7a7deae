<html><head><title>Logged out</title></head><body>
<h1>You are logged out</h1>
<p><a href="user!login.action">Log in</a></p>
</body></html>
