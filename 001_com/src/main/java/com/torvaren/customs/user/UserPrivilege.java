package com.torvaren.customs.user;

/**
 * Privileges a user can be given; the name of a privilege is the name of the setting that grants
 * it ("1" = granted).
 */
public enum UserPrivilege {

	/** Sees the requests of every user of the client, not only his own (ShowRequests). */
	PR_VIEW_ALL_REQUESTS
}
