// Stand-in for the host framework's sign-in filter: keeps the current request (with the container's BASIC sign-in) in a ThreadLocal.
package com.me.devicemanagement.framework.webclient.common;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class SignedInUserFilter implements Filter {
	private static final ThreadLocal<HttpServletRequest> CURRENT = new ThreadLocal<>();

	public static HttpServletRequest getCurrentRequest() {
		return CURRENT.get();
	}

	public void init(FilterConfig config) {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		CURRENT.set((HttpServletRequest) request);
		try {
			chain.doFilter(request, response);
		} finally {
			CURRENT.remove();
		}
	}

	public void destroy() {
	}
}
