<%@ taglib uri="urn:com.cj.redirect" prefix="cj" %>
<cj:add url="${pageContext.request.contextPath}/moved.html">/new.html</cj:add>
<!DOCTYPE html>
<title>Redirection added</title>
<p>${pageContext.request.contextPath}/moved.html now shows /new.html.</p>
