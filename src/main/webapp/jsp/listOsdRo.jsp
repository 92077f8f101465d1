<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>listOsdRo</title></head><body><h1>listOsdRo</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
