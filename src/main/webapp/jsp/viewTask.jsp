<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>viewTask</title></head><body><h1>viewTask</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
