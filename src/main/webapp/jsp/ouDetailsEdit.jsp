<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>ouDetailsEdit</title></head><body><h1>ouDetailsEdit</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
