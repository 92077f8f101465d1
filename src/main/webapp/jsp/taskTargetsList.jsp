<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>taskTargetsList</title></head><body><h1>taskTargetsList</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
