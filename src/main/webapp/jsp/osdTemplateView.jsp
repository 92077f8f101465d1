<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>osdTemplateView</title></head><body><h1>osdTemplateView</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
