<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>modifyImageRepository</title></head><body><h1>modifyImageRepository</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
