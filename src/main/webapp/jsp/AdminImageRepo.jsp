<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>AdminImageRepo</title></head><body><h1>AdminImageRepo</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
