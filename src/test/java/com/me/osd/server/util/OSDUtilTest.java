/*
 * Checks image-name numbering through the createImage page, and how the JSON parser maps nested
 * data onto Java collections.
 */
package com.me.osd.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.me.osd.test.WebApp;

import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

public class OSDUtilTest {

	@Test
	public void eachNewImageGetsTheNextNameSuffix() throws Exception {
		// Expects an unused counter: the first image is Image0, the second Image1, and
		// image-suffix then holds 2, the next suffix.
		String first = WebApp.get("admin", "/imageLibrary.do?actionToCall=createImage&imgType=1").body;
		String second = WebApp.get("admin", "/imageLibrary.do?actionToCall=createImage&imgType=1").body;
		assertTrue(first, first.contains("<td>LABEL</td><td>Image0</td>"));
		assertTrue(second, second.contains("<td>LABEL</td><td>Image1</td>"));
		assertEquals("2", OSDUtil.getInstance().getOSDParameter("image-suffix"));
	}

	@Test
	public void nestedObjectsBecomeHashtablesAndArraysLists() throws Exception {
		// Nested objects come back as Hashtables and arrays as Lists. A null inside an array stays
		// a null element, while a key whose value is null is dropped, since a Hashtable cannot
		// hold null values.
		Object json = JSONCreator.getInstance().getJson("{\"AgentLog\":{\"TASK_ID\":5,\"IDS\":[1,{\"A\":\"b\"},null],\"GONE\":null}}");
		Hashtable<String, Object> parsed = JSONParser.getInstance().parseJson(json, new Hashtable<String, Object>());
		Hashtable<?, ?> log = (Hashtable<?, ?>) parsed.get("AgentLog");
		assertEquals(5, log.get("TASK_ID"));
		List<?> ids = (List<?>) log.get("IDS");
		assertEquals(1, ids.get(0));
		assertEquals("b", ((Hashtable<?, ?>) ids.get(1)).get("A"));
		assertNull(ids.get(2));
		assertTrue(!log.containsKey("GONE"));
	}
}
