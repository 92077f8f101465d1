// Stand-in for the host framework's default table-cell renderer: the cell shows the raw value, the header its display name.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;

public class DefaultTransformer {

	public void renderCell(TransformerContext context) {
		context.getRenderedAttributes().put("VALUE", context.getAssociatedPropertyValue(context.getPropertyName()));
	}

	public void renderHeader(TransformerContext context) throws Exception {
		context.getRenderedAttributes().put("VALUE", context.getDisplayName());
	}

	protected boolean checkIfColumnRendererable(TransformerContext context) throws Exception {
		return true;
	}
}
