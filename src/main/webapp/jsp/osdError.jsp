<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>osdError</title></head><body><h1>osdError</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
