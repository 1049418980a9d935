/*
 * Maps the integer in the "_" field of a WebView request to the message kind that the bridge
 * dispatches on.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.AdException;

enum MessageType
{

	ENV_REQUEST(1),

	LOG(2),

	AD_REQUEST(3),

	BEACON(4),

	ERROR(5),

	PING_GIF(6),

	SDK_SPECIFIED(7),

	RELEASE_AD(8),

	;

	final int code;

	MessageType(int code)
	{
		this.code = code;
	}

	/**
	 * Scans the eight codes in order. An unknown code throws AdException carrying that code, which
	 * the bridge answers with an invalid-request reply.
	 */
	static MessageType fromCode(int code) throws AdException {
		for (MessageType w : values()) {
			if (w.code == code) {
				return w;
			}
		}
		throw new AdException(ErrorCode.ENUM_UNKNOWN_WEB_VIEW_SDK_MESSAGE_TYPE, code);
	}
}
