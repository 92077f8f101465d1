<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>SyncImage</title></head><body><h1>SyncImage</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
