<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>howItWorks</title></head><body><h1>howItWorks</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
