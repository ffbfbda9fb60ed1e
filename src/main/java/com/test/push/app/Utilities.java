/*
 * Static helpers for a push and ad client: HTTPS downloads into a String, an app-private file or a
 * byte array, an MD5 hex digest, a device identifier, a network check, opening a browser, and
 * posting a notification whose tap opens MainActivity with a URL extra. Every method catches
 * Exception, logs or prints it and returns a fallback value instead of throwing, so callers must
 * read "", false or null as failure. Only sendHTTPSRequest checks isNetworkAvailable before
 * connecting. The only shared state is the log tag.
 */
package com.test.push.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

class Utilities
{	
	private static String TAG = Utilities.class.getSimpleName();
	

	/**
	 * Returns "" when offline, on any status other than 200 (including other 2xx codes) or on an
	 * exception; the body is decoded with the platform default charset by
	 * ByteArrayOutputStream.toString().
	 */
	protected static String sendHTTPSRequest(String url , Context context)
	{
		String response = "";
		try
		{
			if(Utilities.isNetworkAvailable(context))
			{
				URL urlObject = new URL(url);
				HttpsURLConnection httpsConnection = (HttpsURLConnection) urlObject.openConnection();
				int responseValue = httpsConnection.getResponseCode();

				if(responseValue == HttpsURLConnection.HTTP_OK)
				{
					byte[] data = new byte[1024];
					int downloadByte;
					InputStream responseStream = httpsConnection.getInputStream();
					ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();

					// Only the downloadByte bytes actually read are copied, so a short final read
					// of, say, 300 bytes does not append the stale 724 bytes left in the buffer.
					while((downloadByte = responseStream.read(data , 0 , data.length)) != -1)
					{
						responseBytes.write(data , 0 , downloadByte);
					}
					response = responseBytes.toString();
				}
				// An exception thrown earlier jumps to the catch block, so disconnect runs only on
				// the normal path.
				httpsConnection.disconnect();
			}
		}
		catch (Exception exception)
		{
			Log.e(TAG , "sendHTTPSRequest()" + exception.getMessage());
		}

		return response;
	}

	/**
	 * Writes into the app's private storage under fileName. There is no network check, so when
	 * offline the open connection fails and false is returned.
	 */
	protected static boolean saveInterstitialAdImage(String url , String fileName , Context context )
	{
		boolean isAdSaved = false;

		try
		{
			FileOutputStream imageFos = context.openFileOutput(fileName , Context.MODE_PRIVATE);

			URL urlObject = new URL(url);
			HttpsURLConnection httpsConnection = (HttpsURLConnection) urlObject.openConnection();

			int responseValue = httpsConnection.getResponseCode();

			if(responseValue == HttpsURLConnection.HTTP_OK)
			{
				byte[] data = new byte[1024];
				int downloadByte;
				InputStream responseStream = httpsConnection.getInputStream();

				while((downloadByte = responseStream.read(data , 0 , data.length)) != -1)
				{
					imageFos.write(data , 0 , downloadByte);
				}
				isAdSaved = true;
			}

			// The file is opened, and so truncated, before the request. A non-200 status
			// leaves an empty file and returns false.
			imageFos.flush();
			imageFos.close();
		}
		catch (Exception exception)
		{
			Log.e(TAG , "saveInterstitialAdImage()" + exception.toString());
		}

		return isAdSaved;
	}

	/**
	 * A non-200 status returns an empty array rather than null; null comes back only when an
	 * exception is thrown.
	 */
	protected static byte[] getBitmapAdBytesArray(String url)
	{
		try
		{
			URL urlObject = new URL(url);
			HttpsURLConnection httpsConnection = (HttpsURLConnection) urlObject.openConnection();
			int responseValue = httpsConnection.getResponseCode();
			ByteArrayOutputStream output = new ByteArrayOutputStream(1024);

			if(responseValue == HttpsURLConnection.HTTP_OK)
			{
				int downloadByte;
				byte[] buffer = new byte[10240];
				InputStream responseStream = httpsConnection.getInputStream();

				while((downloadByte = responseStream.read(buffer , 0 , buffer.length)) != -1)
				{
					output.write(buffer , 0 , downloadByte);
				}
			}
			httpsConnection.disconnect();

			// The 10240-byte buffer only sets the read chunk size; the output stream grows past
			// its initial 1024 bytes as needed.
			return output.toByteArray();
		}
		catch (Exception exception)
		{
			Log.e(TAG , "getBitmapAdBytesArray()" + exception.getMessage());
		}

		return null;
	}

	/**
	 * The message is hashed with the platform default charset, and a null msg throws inside the
	 * try, so "" is returned.
	 */
	protected static String getMD5(String msg)
	{
		String digestValue = "";
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(msg.getBytes());
			byte messageDigest[] = digest.digest();
			// Signum 1 keeps the digest non-negative; leading zeros are padded back to 32 hex
			// characters.
			BigInteger largeInteger = new BigInteger(1, messageDigest);
			digestValue = String.format("%032x", largeInteger);
		}
		catch(Exception exception)
		{
			System.out.println("Exception: " + exception + " " + "PDFViewActivity" + " : " + "getMD5()");
		}

		return digestValue;
	}

	protected static void openURLInBrowser(String url, Context context)
	{
		try
		{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW , Uri.parse(url));
			context.startActivity(browserIntent);
		}
		catch (Exception exception)
		{
			Log.e(TAG , "openURLInBrowser(): " + exception.toString());
		}
	}

	/**
	 * True also while the network is still connecting, so a later request can still fail and
	 * callers must handle that.
	 */
	protected static boolean isNetworkAvailable(Context context)
	{
		boolean isNetworkAvailable = false;
		try
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

			if(activeNetwork != null && activeNetwork.isConnectedOrConnecting())
			{
				isNetworkAvailable = true;
			}
		}
		catch (Exception exception)
		{
			Log.e(TAG, "isNetworkAvailable(): " + exception.toString());
		}

		return isNetworkAvailable;
	}

	protected static String getUniqueDeviceID(Context context)
	{
		String deviceID = "";

		try
		{
			// Build.SERIAL is tried first and ANDROID_ID only when it is empty or restricted
			// ("unknown"); "" is returned if either lookup throws.
			deviceID = Build.SERIAL;
			if(TextUtils.isEmpty(deviceID) || Build.UNKNOWN.equals(deviceID))
			{
				// The ANDROID_ID value is returned as is, with no further check.
				deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		}
		catch (Exception exception)
		{
			Log.e(TAG, "getUniqueDeviceID(): " + exception.toString() , exception);
		}

		return deviceID;
	}

	/**
	 * Builds and posts a single notification. A tap launches MainActivity carrying clickURL under
	 * the extra "NotificationClickURL".
	 */
	protected static void showNotification(Context context, String title, String text, String clickURL)
	{
		try
		{
			//Build notification
			NotificationCompat.Builder builder;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			{
				builder = new NotificationCompat.Builder(context);
			}
			else
			{
				// This channel ID must stay identical to the one looked up and created below, or
				// the notification is posted to a channel that does not exist.
				builder = new NotificationCompat.Builder(context, "2131427360");
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				builder.setSmallIcon(R.drawable.ic_notification_small_lollipop);
			}
			else
			{
				builder.setSmallIcon(R.drawable.ic_notification_small_pre_lollipop);
			}
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
			builder.setContentTitle(title);
			builder.setContentText(text);

			//When user clicks...
			Intent clickIntent = new Intent(context, MainActivity.class);
			clickIntent.putExtra("NotificationClickURL", clickURL);

			// FLAG_CANCEL_CURRENT with the fixed request code 0 discards any earlier PendingIntent
			// for MainActivity, so the tap carries the latest clickURL instead of a stale extra.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			// On Android O and later the builder's sound is ignored, so the sound is set on the
			// channel instead.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			{
				if(soundUri != null)
				{
					builder.setSound(soundUri);
				}
			}

			builder.setContentIntent(resultPendingIntent);
			Notification notification = builder.build();
			// Auto-cancel removes the notification once it is tapped.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			NotificationManager mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				// The channel is created only when missing, and Android keeps an existing
				// channel's settings, so changing the name, importance or sound here does not
				// affect installs that already created it.
				if(mNM.getNotificationChannel("2131427360") == null)
				{
					NotificationChannel channel = new NotificationChannel("2131427360", "Default Channel", NotificationManager.IMPORTANCE_HIGH);
					channel.setSound(soundUri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
					mNM.createNotificationChannel(channel);
				}
			}

			// The fixed ID 1 makes each new notification replace the previous one rather than
			// stack.
			mNM.notify(1, notification);

		} catch (Exception exception)
		{
			Log.e(TAG, "showNotification(): " + exception, exception);
		}
	}
}
