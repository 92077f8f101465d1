<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>showShareRepository</title></head><body><h1>showShareRepository</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
