<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>addDeploymentTemplate</title></head><body><h1>addDeploymentTemplate</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
