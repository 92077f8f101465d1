<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>showTemplates</title></head><body><h1>showTemplates</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
