<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>shrinkPartition</title></head><body><h1>shrinkPartition</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
