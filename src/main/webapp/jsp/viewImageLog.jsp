<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>viewImageLog</title></head><body><h1>viewImageLog</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
