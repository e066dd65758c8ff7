/*
 * Checks that the running server answers a plain GET on /initializer with status 200 and a body
 * that contains the ready-to-go element.
 */
package com.torvaren.customs.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvaren.customs.Client;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The started program answers readiness polls (initializer).
 */
public class InitializerServletTest {

	@Test
	public void answersReadyToGo() throws Exception {
		// No admin Client is used here, so the poll needs no login; getResponseCode sends the
		// request.
		HttpURLConnection c = (HttpURLConnection) new URL(Client.URL + "/initializer").openConnection();
		assertEquals(200, c.getResponseCode());
		assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<ready-to-go/>"));
	}
}
