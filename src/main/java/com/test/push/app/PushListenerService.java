/*
 * Connects FCM callbacks to the ICM SDK: a new token goes to sendRegistrationToServer together
 * with the fixed API credentials and the device ID, and each parsed message is shown through
 * Utilities.showNotification.
 */
package com.test.push.app;

import com.galtetra.innatecloudmessaging_sdk_2.IcmListenerService;
import com.galtetra.innatecloudmessaging_sdk_2.MessageDetails;
import com.google.firebase.messaging.RemoteMessage;

/**
 * The app's FCM service: registers each new token with the ICM server and shows each push as a
 * notification.
 */
public class PushListenerService extends IcmListenerService
{
	/**
	 * Package-private so the tests can compare the stored and sent credentials with these values.
	 */
	static final int ICM_API_ID = 4711;
	static final String ICM_API_KEY = "push-app-key";
	static final String ICM_API_SECRET = "push-app-secret";

	@Override
	public void onNewToken(String token)
	{
		sendRegistrationToServer(token, ICM_API_ID, ICM_API_KEY, ICM_API_SECRET, Utilities.getUniqueDeviceID(this));
	}

	@Override
	public void processIcmMessage(MessageDetails messageDetails, RemoteMessage remoteMessage)
	{
		Utilities.showNotification(this, messageDetails.getTitle(), messageDetails.getMessage(), messageDetails.getActionURL());
	}
}
