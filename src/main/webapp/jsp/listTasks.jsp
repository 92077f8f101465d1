<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>listTasks</title></head><body><h1>listTasks</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
