/*
 * Immutable holder: all four fields are final and set once by the constructor, without checks.
 */
package com.obdetro.react.modules.alias;

/**
 * Body of the alias bind/unbind requests, written out as JSON.
 */
public class AliasBean {
	public final String pid;
	public final String gid;
	public final String alias;
	public final long time;

	public AliasBean(String pid, String gid, String alias, long time) {
		this.pid = pid;
		this.gid = gid;
		this.alias = alias;
		this.time = time;
	}
}
