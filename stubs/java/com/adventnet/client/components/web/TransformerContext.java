// Stand-in for the host framework's table-cell context: the request, the column's property and display names and the row's values.
package com.adventnet.client.components.web;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class TransformerContext {
	private final HttpServletRequest request;
	private final String propertyName;
	private final String displayName;
	private final Map<String, Object> associatedValues;
	private final HashMap<String, Object> renderedAttributes = new HashMap<>();

	public TransformerContext(HttpServletRequest request, String propertyName, String displayName, Map<String, Object> associatedValues) {
		this.request = request;
		this.propertyName = propertyName;
		this.displayName = displayName;
		this.associatedValues = associatedValues;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HashMap<String, Object> getRenderedAttributes() {
		return renderedAttributes;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Object getAssociatedPropertyValue(String property) {
		return associatedValues.get(property);
	}
}
