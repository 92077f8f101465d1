<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>showAddPackages</title></head><body><h1>showAddPackages</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
