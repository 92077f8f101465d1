<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>roDetails</title></head><body><h1>roDetails</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
