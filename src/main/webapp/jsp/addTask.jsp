<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>addTask</title></head><body><h1>addTask</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
