<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>showAddUser</title></head><body><h1>showAddUser</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
