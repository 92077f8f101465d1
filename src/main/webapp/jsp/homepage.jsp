<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>homepage</title></head><body><h1>homepage</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
