<html><head><title>Logged in</title></head><body>
<h1>You are logged in</h1>
<p><a href="user!logout.action">Log out</a></p>
</body></html>
