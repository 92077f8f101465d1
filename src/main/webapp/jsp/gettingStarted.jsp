<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>gettingStarted</title></head><body><h1>gettingStarted</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
