/*
 * Generic envelope that Jackson fills from a server reply, with a success flag, message, status
 * code, wtid and a typed payload, skipping any unknown JSON keys.
 */
package com.evsafen.sdk.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.evsafen.sdk.annotation.Keep;

/**
 * 服务端返回对象的基类.<br>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Keep
public class BaseResModel<T> {

	public boolean ret;

	/** api状态说明 */
	public String msg;

	public int status;

    public String wtid;

	/** 通用的数据对象，可能是个列表，也可能是个对象 */
	public T data;

}
