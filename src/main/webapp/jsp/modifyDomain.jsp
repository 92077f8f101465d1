<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>modifyDomain</title></head><body><h1>modifyDomain</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
