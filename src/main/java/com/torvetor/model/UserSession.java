/*
 * Keeps one shared session object, created by the first getInstance call and dropped on logout,
 * that holds the logged-in user's identity and the state of the item currently being shared.
 * startSession, setUsername and saveRecentUsernameRecipients update identity fields and then have
 * LocalStorageAccess persist them. refreshSharingProcess clears the previous share and records a
 * file name. After that, the image, file id and url id setters accept a non-null value only when
 * the caller passes that same name. Setting an image starts threads that encode the image and its
 * thumbnail to Base64, and the Base64 getters block until those threads end.
 */
package com.torvetor.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.torvetor.Controllers.DataManager;
import com.torvetor.Controllers.LocalStorageAccess;
import com.torvetor.Dchat.TorvetorChatServices;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSession {

	public static int LOGGEDIN_VIA_FACEBOOK = 1;
	public static int LOGGEDIN_VIA_EMAIL = 2;
	public String userId = null;
	public String userToken = null;
	public String deviceId = null;
	/**
	 * Zero means logged out; only loginVia sets another value, and isLoggedIn tests nothing else.
	 */
	public int loggedinVia = 0;
	public String userEmail;

	/**
	 * logout sets this back to null, so the next getInstance call builds a fresh session with
	 * every field at its default.
	 */
	private static UserSession instance = null;
	private Bitmap image = null;
	private Bitmap thumbnail = null;
	private String fileBase64 = null;
	private String thumbnailBase64 = null;
	private String fileId = null;
	private String urlId = null;
	private String fileName = null;

	public boolean isBlur = false;
	public boolean isPublic = true;
	public boolean isForwardable = false;
	public int days = 0;
	public int hours = 0;
	public int minutes = 0;

	/**
	 * The latest encoding threads, kept so the getters and the image setter can wait for them
	 * before reading results or recycling bitmaps.
	 */
	private Thread backgroundCalcImageBase64Thread = null;
	private Thread backgroundCalcThumbnnailBase64Thread = null;

	public static UserSession getInstance() {
		if (instance == null) {
			instance = new UserSession();
		}
		return instance;
	}

	/**
	 * Any value other than the two constants leaves loggedinVia unchanged.
	 */
	public void loginVia(int loginBy) {
		if (loginBy == LOGGEDIN_VIA_FACEBOOK) {
			loggedinVia = LOGGEDIN_VIA_FACEBOOK;
		} else if (loginBy == LOGGEDIN_VIA_EMAIL) {
			loggedinVia = LOGGEDIN_VIA_EMAIL;
		}
	}

	/**
	 * Every field is assigned before the save call, so the stored copy holds all the new values.
	 */
	public void startSession(String userId, String userToken, String deviceId,
			int loginBy, String username, String recentUsernameRecepients,
			String userEmail) {
		this.userId = userId;
		this.userToken = userToken;
		this.deviceId = deviceId;
		loginVia(loginBy);
		this.username = username;
		this.recentUsernameRecepients = recentUsernameRecepients;
		this.userEmail = userEmail;
		LocalStorageAccess.getInstance().saveUserSessionDataToSharedPrefs();
	}

	public boolean isLoggedIn() {
		return (loggedinVia != 0);
	}

	/**
	 * refreshSharingProcess reaches the session through the static instance field, so it must run
	 * before that field is nulled.
	 */
	public void logout(Context context) {
		loggedinVia = 0;
		LocalStorageAccess.getInstance(context).clearDataFromSharedPrefs();
		TorvetorChatServices.getInstance(context).clear();
		refreshSharingProcess(null);
		instance = null;
	}

	public boolean isLoggedinViaFacebook() {
		return loggedinVia == LOGGEDIN_VIA_FACEBOOK;
	}

	public Bitmap getCurrentlySharingImage() {
		return image;
	}

	public Bitmap getCurrentlySharingThumbnail() {
		return thumbnail;
	}

	/**
	 * A bitmap equal to the held one, including null when none is held, does nothing. A null
	 * bitmap frees the held one. A non-null bitmap is taken only if fileName equals the name
	 * recorded by refreshSharingProcess; otherwise it is ignored.
	 */
	public void setCurrentlySharingImage(Bitmap image, String fileName) {
		if (image == this.image) {
			return;
		} else if (image == null) {
			// The encoding thread reads the bitmap, so it must end before the bitmap is recycled.
			DataManager.waitForThreadToFinish(backgroundCalcImageBase64Thread);
			this.image.recycle();
			System.gc();
			this.image = image;
		} else if ((instance.fileName != null) && (fileName != null)
				&& (instance.fileName.equals(fileName))) {

			// Let the old encoding threads end before the bitmaps they read are recycled below; an
			// interrupt does not stop an encoding under way.
			DataManager.waitForThreadToFinish(backgroundCalcImageBase64Thread);
			DataManager.waitForThreadToFinish(backgroundCalcThumbnnailBase64Thread);

			// This branch also handles the first image of a share, so there may be no old bitmap
			// to recycle.
			if (this.image != null) {
				this.image.recycle();
				System.gc();
			}
			this.image = image;
			if (this.image != null) {
				// The encoding thread reads the image field when it runs, so the field must be set
				// before the thread starts.
				calcCurrentlySharingBitmapBase64();
				if (thumbnail != null) {
					thumbnail.recycle();
					thumbnail = null;
					System.gc();
				}
				// try create thumbnail
				thumbnail = DataManager.thumbnailFromBitmap(image);
				// thumbnailFromBitmap may return null, and then no thumbnail encoding starts.
				if (thumbnail != null) {
					calcCurrentlySharingThumbnailBase64();
				}
			}
		}
	}

	public String getCurrentlySharingFileId() {
		return fileId;
	}

	/**
	 * A null id is always stored, which clears it. A non-null id is kept only when fileName
	 * matches the current share. For example, after refreshSharingProcess("a.jpg"), ("42",
	 * "a.jpg") stores "42" but ("42", "b.jpg") stores null.
	 */
	public void setCurrentlySharingFileId(String fileId, String fileName) {
		if (fileId == null) {
			instance.fileId = fileId;
		} else if ((instance.fileName != null) && (fileName != null)
				&& (instance.fileName.equals(fileName))) {
			instance.fileId = fileId;
		} else {
			instance.fileId = null;
		}
	}

	public String getCurrentlySharingUrlId() {
		return urlId;
	}

	/**
	 * Uses the same file-name rule as setCurrentlySharingFileId.
	 */
	public void setCurrentlySharingUrlId(String urlId, String fileName) {
		if (urlId == null) {
			instance.urlId = urlId;
		} else if ((instance.fileName != null) && (fileName != null)
				&& (instance.fileName.equals(fileName))) {
			instance.urlId = urlId;
		} else {
			instance.urlId = null;
		}
	}

	/**
	 * The thread reference is replaced before the start, so later waits target the newest
	 * encoding. On any exception, fileBase64 becomes null instead of keeping an older value.
	 */
	private void calcCurrentlySharingBitmapBase64() {
		backgroundCalcImageBase64Thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					fileBase64 = DataManager.getInstance().bitmapToBase64(
							image, false);
				} catch (Exception e) {
					e.printStackTrace();
					fileBase64 = null;
				}
			}

		});
		backgroundCalcImageBase64Thread.start();

	}

	private void calcCurrentlySharingThumbnailBase64() {
		backgroundCalcThumbnnailBase64Thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					thumbnailBase64 = DataManager.getInstance()
							.bitmapToBase64(thumbnail, true);
				} catch (Exception e) {
					e.printStackTrace();
					thumbnailBase64 = null;
				}
			}

		});
		backgroundCalcThumbnnailBase64Thread.start();
	}

	/**
	 * Waits for the image encoding thread, so the caller gets the value that thread wrote and not
	 * one still being computed.
	 */
	public String getCurrentlySharingBitmapBase64() {
		DataManager.waitForThreadToFinish(backgroundCalcImageBase64Thread);
		return fileBase64;
	}

	public String getCurrentlySharingBitmapThumnailBase64() {
		DataManager.waitForThreadToFinish(backgroundCalcThumbnnailBase64Thread);
		return thumbnailBase64;
	}

	/**
	 * The null paths of the three setters skip the file-name check. The three share flags return
	 * to their defaults, while the expiry fields, the thumbnail and the Base64 strings are left
	 * alone. fileName is set last, so later setter calls compare against the new name.
	 */
	public void refreshSharingProcess(String fileName) {
		instance.setCurrentlySharingImage(null, null);
		instance.setCurrentlySharingFileId(null, null);
		instance.setCurrentlySharingUrlId(null, null);
		isBlur = false;
		isPublic = true;
		isForwardable = false;
		instance.fileName = fileName;
	}

	public String sharedFiles = null;

	public String getSharedFiles() {
		return sharedFiles;
	}

	public String receivedFiles = null;

	public String getReceivedFiles() {
		return receivedFiles;
	}

	public void setReceivedFiles(String receivedFiles) {
		instance.receivedFiles = receivedFiles;
	}

	public String publicFeed = null;

	public String getPublicFeed() {
		return publicFeed;
	}

	public void setPublicFeed(String publicFeed) {
		instance.publicFeed = publicFeed;
	}

	public String username = null;

	public void setUsername(String username) {
		instance.username = username;
		LocalStorageAccess.getInstance().saveUserSessionDataToSharedPrefs();
	}

	public String recentUsernameRecepients;

	/**
	 * Appends each incoming entry unless the stored text already contains "username":"<name>"
	 * written exactly as org.json writes it. For example, stored [{"username":"ann"}] plus
	 * [{"username":"ann"},{"username":"bo"}] gives ann, then bo. Incoming entries are checked only
	 * against the stored list, not against each other. The session is saved even after a parse
	 * failure has left the list unchanged.
	 */
	public void saveRecentUsernameRecipients(JSONArray $JSONArray) {
		try {
			if (instance.recentUsernameRecepients != null) {
				JSONArray $newRecentUsernameRecepients = new JSONArray(
						instance.recentUsernameRecepients);
				for (int i = 0; i < $JSONArray.length(); i++) {
					String $username = ((JSONObject) $JSONArray.get(i))
							.getString("username");
					String $searchStr = "\"username\":\"" + $username + "\"";
					if (!instance.recentUsernameRecepients.contains($searchStr))
						$newRecentUsernameRecepients.put($JSONArray.get(i));
				}
				instance.recentUsernameRecepients = $newRecentUsernameRecepients
						.toString();
			} else {
				instance.recentUsernameRecepients = $JSONArray.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LocalStorageAccess.getInstance().saveUserSessionDataToSharedPrefs();

	}

	public String getRecentUsernameRecepients() {
		return instance.recentUsernameRecepients;
	}

	public void setExpDate(int $days, int $hours, int $minutes) {
		instance.days = $days;
		instance.hours = $hours;
		instance.minutes = $minutes;
	}

	/**
	 * Unlike setUsername, this does not persist the session.
	 */
	public void setUserEmail(String $email) {
		this.userEmail = $email;
	}

	/**
	 * Builds a new User on each call from the singleton's current name, email and id, with no
	 * thumbnail URL.
	 */
	public User getSelf() {
		User self = new User();
		self.setName(UserSession.getInstance().username);
		self.setEmail(UserSession.getInstance().userEmail);
		self.setId(UserSession.getInstance().userId);
		self.setThumbnailUrl(null);
		return self;
	}

	private class ShareSession {
		public boolean isBlur = false;
		private Bitmap image = null;
		private Bitmap thumbnail = null;
		private String fileBase64 = null;
		private String thumbnailBase64 = null;
		private String fileId = null;
		private String urlId = null;
	}
}
