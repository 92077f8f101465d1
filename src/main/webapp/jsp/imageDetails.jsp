<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>imageDetails</title></head><body><h1>imageDetails</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
