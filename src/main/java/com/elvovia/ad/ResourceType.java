/*
 * Maps the "__" field of an SDK_SPECIFIED request to the way a cached resource is streamed.
 */
package com.elvovia.ad;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.AdException;

enum ResourceType
{

	STREAM_SHARED_RESOURCE(1),

	STREAM_NON_SHARED_RESOURCE(2),

	;

	final int code;

	ResourceType(int code)
	{
		this.code = code;
	}

	/**
	 * An unknown code throws AdException with the SDK_SPECIFIED message-type error code and the
	 * rejected value.
	 */
	static ResourceType fromCode(int code) throws AdException {
		for (ResourceType w : values()) {
			if (w.code == code) {
				return w;
			}
		}
		throw new AdException(ErrorCode.ENUM_UNKNOWN_WEB_VIEW_SDK_SPECIFIED_MESSAGE_TYPE, code);
	}
}
