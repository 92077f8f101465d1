// Stand-in for the host framework's view API: answers the current Struts mapping's view forward.
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WebViewAPI {

	/** Forwards to the mapping's forward named viewName ("success" when empty), else to its input; null without a mapping. */
	public static ActionForward sendResponse(HttpServletRequest request, HttpServletResponse response, boolean isAjax, String viewName, Object viewData) {
		ActionMapping mapping = (ActionMapping) request.getAttribute(Globals.MAPPING_KEY);
		if (mapping == null) {
			return null;
		}
		ActionForward forward = mapping.findForward(viewName == null || viewName.isEmpty() ? "success" : viewName);
		return forward != null ? forward : mapping.getInput() != null ? new ActionForward(mapping.getInput()) : null;
	}
}
