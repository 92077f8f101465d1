// Stand-in for the host framework's upload entry: POST ?queue=<name>&fileName=<name> with the payload as body puts it into that queue.
package com.me.devicemanagement.framework.server.queue;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class QueueUploadServlet extends HttpServlet {

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The query string is parsed here so that a form-encoded body stays unread and becomes the payload.
		Map<String, String> params = new HashMap<>();
		if (request.getQueryString() != null) {
			for (String pair : request.getQueryString().split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		String queue = params.get("queue");
		if (queue == null || queue.isEmpty()) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "queue parameter missing");
			return;
		}
		DCQueueData data = new DCQueueData();
		data.queueDataType = 1;
		data.fileName = params.get("fileName");
		data.postTime = System.currentTimeMillis();
		data.customerID = CustomerInfoUtil.getInstance().getCustomerId();
		try {
			DCQueueHandler.addToQueue(queue, data, new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		} catch (IllegalStateException e) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
			return;
		}
		response.setContentType("text/plain");
		response.getWriter().print("OK");
	}
}
