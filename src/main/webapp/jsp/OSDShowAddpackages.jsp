<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>OSDShowAddpackages</title></head><body><h1>OSDShowAddpackages</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
