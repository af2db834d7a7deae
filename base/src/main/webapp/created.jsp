<html><head><title>Account created</title></head><body>
<h1>Your account has been created</h1>
<p><a href="user!login.action">Log in</a></p>
</body></html>
