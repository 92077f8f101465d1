<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>taskWOLTargetsList</title></head><body><h1>taskWOLTargetsList</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
