<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>osdTemplatePop</title></head><body><h1>osdTemplatePop</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
