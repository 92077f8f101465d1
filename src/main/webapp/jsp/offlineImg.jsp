<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>offlineImg</title></head><body><h1>offlineImg</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
