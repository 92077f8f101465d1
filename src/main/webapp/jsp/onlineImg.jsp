<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>onlineImg</title></head><body><h1>onlineImg</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
