<%@ page contentType="text/html; charset=UTF-8" %><html><head><title>PE_MEDIA_MESSAGE_BOX</title></head><body><h1>PE_MEDIA_MESSAGE_BOX</h1><%@ include file="/jsp/attributes.jspf" %></body></html>
