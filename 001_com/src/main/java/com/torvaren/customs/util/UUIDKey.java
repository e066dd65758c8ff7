package com.torvaren.customs.util;

import java.util.UUID;

/**
 * Makes unique keys for documents (their "uniqueKey").
 */
public class UUIDKey {

	public Object generateKey() {
		return UUID.randomUUID().toString();
	}
}
