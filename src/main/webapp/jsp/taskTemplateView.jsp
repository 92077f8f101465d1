<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>taskTemplateView</title></head><body><h1>taskTemplateView</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
