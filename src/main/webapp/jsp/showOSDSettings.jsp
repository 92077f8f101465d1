<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>showOSDSettings</title></head><body><h1>showOSDSettings</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
