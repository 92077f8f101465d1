<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>adminOSDSettings</title></head><body><h1>adminOSDSettings</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
