<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>ConfigureOsd</title></head><body><h1>ConfigureOsd</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
