<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>showcredentials</title></head><body><h1>showcredentials</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
