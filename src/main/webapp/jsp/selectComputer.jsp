<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>selectComputer</title></head><body><h1>selectComputer</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
