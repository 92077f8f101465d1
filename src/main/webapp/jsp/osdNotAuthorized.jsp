<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>osdNotAuthorized</title></head><body><h1>osdNotAuthorized</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
