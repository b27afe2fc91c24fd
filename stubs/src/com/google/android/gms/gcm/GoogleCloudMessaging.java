// Stand-in for Google Cloud Messaging (a push service, not served by any registry here). There is
// no push service to register with, so register() fails as GCM does when its service is missing;
// getMessageType() reads an incoming push intent as GCM does.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	public static GoogleCloudMessaging getInstance(Context context) {
		// Gives a new object on every call, while Play Services hands back one shared instance.
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		throw new IOException("SERVICE_NOT_AVAILABLE");
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
