/*
 * Turns the data provider's shared-item and received-item JSON into per-user chat threads, and
 * sends text, file and image messages through NetworkAccess. refreshData stores the caller's
 * callback and asks TorvetorDataProvider to refresh. On success, BuildChatData rebuilds mChatData
 * and then the callback is notified. mChatData is the state shared by every reader (getMessages,
 * getChatThreads, getUserByUserId, hasChatData), so those return null or empty results until a
 * refresh has succeeded or after clear. The send methods pass each NetworkAccess response straight
 * on to the caller's callback and never touch mChatData.
 */
package com.torvetor.Dchat;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.torvetor.Controllers.DataManager;
import com.torvetor.Controllers.TorvetorDataProvider;
import com.torvetor.Controllers.GlobalConstants;
import com.torvetor.Controllers.NetworkAccess;
import com.torvetor.R;
import com.torvetor.model.TorvetorFile;
import com.torvetor.model.User;
import com.torvetor.model.UserSession;
import com.torvetor.utils.AsyncCallWS;
import com.torvetor.utils.AsyncCallWSsilent;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TorvetorChatServices {
	private static final String TAG = "TorvetorChatServices";
	private static TorvetorChatServices instance = null;
	Context mContext = null;
	HashMap<ChatThread, ArrayList<ChatMessage>> mChatData = new HashMap<ChatThread, ArrayList<ChatMessage>>();

	final JSONObject params = new JSONObject();
	final JSONObject request = new JSONObject();

	
	/**
	 * The instance is created on the first call, and every call overwrites mContext, so resource
	 * lookups and provider calls use the context from the most recent caller.
	 */
	public static TorvetorChatServices getInstance(Context context) {
		if (instance == null) {
			instance = new TorvetorChatServices();
		}
		instance.mContext = context;
		return instance;
	}

	/**
	 * Returns the list object stored in mChatData itself, or null when no thread matches
	 * (including a null id). A rebuild clears the map and creates new lists, so a list returned
	 * earlier is no longer updated.
	 */
	public ArrayList<ChatMessage> getMessages(String chatMateId) {
		ArrayList<ChatMessage> ret = null;
		ChatThread chatThread = findChatThreadByUserId(chatMateId);
		if (chatThread != null) {
			ret = mChatData.get(chatThread);
		}
		return ret;
	}

	/**
	 * Linear scan over the map. The first thread whose user id equals chatMateId wins, and HashMap
	 * iteration order decides which one that is if two share an id.
	 */
	private ChatThread findChatThreadByUserId(String chatMateId) {
		ChatThread chatThread = null;
		if (chatMateId != null) {
			for (Map.Entry<ChatThread, ArrayList<ChatMessage>> currentEntry : mChatData.entrySet()) {
				ChatThread currentChatThread = currentEntry.getKey();
				String currentUserId = currentChatThread.user.getId();
				if (currentUserId != null && currentUserId.equals(chatMateId)) {
					chatThread = currentChatThread;
					break;
				}
			}
		}
		return chatThread;
	}

	/**
	 * A new list, so callers can modify it without affecting mChatData. The order follows HashMap
	 * iteration, not message time.
	 */
	public ArrayList<ChatThread> getChatThreads() {
		ArrayList<ChatThread> chatThreadArrayList = new ArrayList<ChatThread>();
		chatThreadArrayList.addAll(mChatData.keySet());
		return chatThreadArrayList;
	}

	/**
	 * Only the callback from the latest refreshData call is kept, so an earlier refresh still in
	 * flight reports to the newer caller.
	 */
	private TorvetorChatServicesCallback mCurrentCallback;

	public void refreshData(TorvetorChatServicesCallback callback) {
		mCurrentCallback = callback;
		refreshChatDataAndInformCaller();
	}

	public String getFileThumbnailURL(String fileId) {
		// Example: fileId "abc" gives the server string, then the preview path, then "/abc.jpg".
		String imagePreviewURLfinal = mContext.getString(R.string.server)
				+ mContext.getString(R.urls.IMAGE_PREVIEW) + "/" + fileId + ".jpg";
		return imagePreviewURLfinal;
	}

	//mChatData maps each ChatThread to the list of messages exchanged with that user:
	//HashMap[ChatThread] -- > ArrayList(massage1, massage2, ..., massageN)
	//ChatThread holds the chat mate, the number of unread messages in this thread
	//and the last message of this thread
	private void BuildChatData() {
		// Clearing first means threads, lists and unread counts are rebuilt from scratch on each
		// refresh rather than accumulated.
		mChatData.clear();
		JSONArray sharedItem = TorvetorDataProvider.getInstance(mContext).getSharedItems();
		JSONArray receivedItem = TorvetorDataProvider.getInstance(mContext).getReveivedItems();

		//1. Parse received messages
		if (receivedItem != null && sharedItem != null) {
			for (int i = 0; i < receivedItem.length(); i++) {
				JSONObject currentObject = receivedItem.optJSONObject(i);
				if (currentObject == null) {
					continue;
				}
				JSONObject mFileObject = currentObject.optJSONObject("fileInfo");
				if (mFileObject == null) {
					continue;
				}

				// optString yields an empty string when "type" is missing, so such items go on to
				// the next checks.
				String fileType = mFileObject.optString("type");
				if (fileType == null) {
					continue;
				}
				//todo add support to html
				if (fileType.equals(GlobalConstants.HTML)) {
				}
				// optBoolean defaults to false, so items without "isPublic" are treated as private
				// and kept.
				boolean isPublic = mFileObject.optBoolean("isPublic");
				if (isPublic == true) {
					//public files are not shown in the chat
					continue;
				}

				ChatMessage currentChatMessage = parseMessageFromReceivedItemsJson(currentObject);
				if (currentChatMessage != null) {
					// Received messages are grouped by their sender.
					ChatThread currentChatThread = getOrCreateChatThreadByUser(currentChatMessage.sender);
					if (currentChatThread != null) {
						addMessage(currentChatThread, currentChatMessage);
					}
				}
			}

			//2. parse sent messages
			for (int i = 0; i < sharedItem.length(); i++) {
				JSONObject currentObject = sharedItem.optJSONObject(i);
				if (currentObject == null) {
					continue;
				}
				JSONObject mFileObject = currentObject.optJSONObject("fileInfo");
				if (mFileObject == null) {
					continue;
				}

				String fileType = mFileObject.optString("type");
				if (fileType == null) {
					continue;
				}
				//todo add support to html
				if (fileType.equals(GlobalConstants.HTML)) {
				}
				boolean isPublic = mFileObject.optBoolean("isPublic");
				if (isPublic == true) {
					//public files are not shown in the chat
					continue;
				}

				try {
					// getJSONArray throws if "sentToUsers" is absent. The catch below then skips
					// the item, and recipients already processed before a failure stay added.
					JSONArray sentToUsers = currentObject.getJSONArray("sentToUsers");
					for (int j = 0; j < sentToUsers.length(); j++) {
						//set the user
						User user = User.fromSharedFilesJson(sentToUsers.getJSONObject(j));
						ChatMessage currentChatMessage = parseMessageFromSharedItemsJson(currentObject,
								user);
						if (currentChatMessage != null) {
							ChatThread currentChatThread = getOrCreateChatThreadByUser(currentChatMessage.recipient);
							if (currentChatThread != null) {
								addMessage(currentChatThread, currentChatMessage);
							}
						}
					}

				} catch (Exception err) {
					err.printStackTrace();
				}
			}
		}
	}

	/**
	 * The sender is left null and the recipient set. Status is SEEN_BY_RECEPIENT when the file was
	 * viewed, otherwise DELIVERED. Returns null on JSON or date parse failure, which the caller
	 * skips.
	 */
	private ChatMessage parseMessageFromSharedItemsJson(JSONObject sharedItemsJson, User sentToUser) {
		ChatMessage ret = null;
		try {
			JSONObject fileinfo = sharedItemsJson.getJSONObject("fileInfo");
			TorvetorFile torvetorFile = TorvetorFile.fromSharedFilesJson(fileinfo);
			ChatMessage.Status status = ChatMessage.Status.DELIVERED;
			if (torvetorFile.getViewed()) {
				status = ChatMessage.Status.SEEN_BY_RECEPIENT;
			}
			ret = new ChatMessage(torvetorFile.getText(), ChatMessage.MessageDirection.SENT, status, null, sentToUser,
					torvetorFile.getDate(), torvetorFile);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Status is always DELIVERED and the recipient is null. A failure to read fileInfo, sender or
	 * the date returns null.
	 */
	private ChatMessage parseMessageFromReceivedItemsJson(JSONObject receivedItemsJson) {
		ChatMessage ret = null;
		try {
			JSONObject fileinfo = receivedItemsJson.getJSONObject("fileInfo");
			TorvetorFile torvetorFile = TorvetorFile.fromReceivedFilesJson(fileinfo);
			JSONObject sender = receivedItemsJson.getJSONObject("sender");
			User singleSender = User.fromReceivedFilesJson(sender);
			ret = new ChatMessage(torvetorFile.getText(), ChatMessage.MessageDirection.RECEIVED,
					ChatMessage.Status.DELIVERED, singleSender, null, torvetorFile.getDate(), torvetorFile);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * chatThread must already be a key, as getOrCreateChatThreadByUser guarantees, otherwise get
	 * returns null. Duplicates are detected with ChatMessage.equals and added only once.
	 */
	private void addMessage(ChatThread chatThread, ChatMessage chatMessage) {
		ArrayList<ChatMessage> currentThreadChatMessageList = mChatData.get(chatThread);
		if (!currentThreadChatMessageList.contains(chatMessage)) {
			currentThreadChatMessageList.add(chatMessage);

			// Only a strictly later time replaces lastMessage, so on equal times the first message
			// added stays.
			if (chatThread.lastMessage == null || chatThread.lastMessage.time < chatMessage.time) {
				chatThread.lastMessage = chatMessage;
			}
			if (chatMessage != null
					&& chatMessage.direction.equals(ChatMessage.MessageDirection.RECEIVED)
					&& chatMessage.file != null) {
				// Only received messages whose file is not yet viewed count as unread. For
				// example, two unviewed received files and one sent file give unreadMessages 2.
				if (!chatMessage.file.getViewed()) {
					chatThread.unreadMessages++;
				}
			}
		}
	}

	/**
	 * Threads are matched by User.equals, not by id. A new thread starts with an empty list so
	 * addMessage can append to it. A null user yields null.
	 */
	private ChatThread getOrCreateChatThreadByUser(User chatUser) {
		ChatThread ret = null;
		if (mChatData != null && chatUser != null) {
			for (Map.Entry<ChatThread, ArrayList<ChatMessage>> currentHash : mChatData
					.entrySet()) {
				if (currentHash.getKey().user.equals(chatUser)) {
					ret = currentHash.getKey();
					break;
				}
			}
			if (ret == null) {
				ret = new ChatThread(chatUser, null);
				mChatData.put(ret, new ArrayList<ChatMessage>());
			}
		}
		return ret;
	}
	/**
	 * Returns the user of the first thread whose user id equals aStrId, or null when no thread
	 * matches.
	 */
	public User getUserByUserId(String aStrId) {
		User ret = null;

		if (aStrId != null) {
			if (mChatData != null) {
				if (aStrId != null) {
					for (Map.Entry<ChatThread, ArrayList<ChatMessage>> currentHash : mChatData
							.entrySet()) {
						// As in findChatThreadByUserId, a thread whose user has no id is skipped.
						if (aStrId.equals(currentHash.getKey().user.getId())) {
							ret = currentHash.getKey().user;
							break;
						}
					}
				}
			}
		}

		return ret;
	}

	public void sendTextMessageASync(String text, String toUserId,
			final TorvetorChatServicesCallback callback) {
		// With a null text or recipient nothing is sent and the callback is never called.
		if (toUserId != null && text != null) {
			// Captured for the log lines inside the anonymous callback.
			final String currentlySharingTextStringCopy = text;
			// No file payload is sent, and the text is passed both as the text and as the note
			// argument.
			NetworkAccess.getInstance(mContext).uploadFile(toUserId, null, text, text, false,
					new NetworkAccess.NetworkAccessCallback_StringResponse() {
						@Override
						public void onResponse(String responseString) {
							Log.d(TAG, "sent successfully: " + currentlySharingTextStringCopy);
							callback.onResponse(responseString);
						}

						@Override
						public void onErrorResponse(String errorString) {
							Log.d(TAG, "sent with error: " + currentlySharingTextStringCopy);
							callback.onErrorResponse(errorString);
						}
					});
		}
	}

	public void sendNonImageFileASync(final String selectedFileStringUri, final String note,
			String toUserId, final TorvetorChatServicesCallback callback) {
		//we need to provide file name & note for sending a non-image file
		Log.d(TAG, "sendNonImageFileASync : " + note);
		String img_full;
		try {
			// The file at the URI is read into Base64 before uploading. An IOException here
			// reports the exception text through onErrorResponse and nothing is uploaded.
			img_full = DataManager.getInstance(mContext).fileUriToBase64(Uri.parse(selectedFileStringUri));

			NetworkAccess.getInstance(mContext).uploadFile(toUserId, img_full, null, note, false,
					new NetworkAccess.NetworkAccessCallback_StringResponse() {
						@Override
						public void onResponse(String responseString) {
							Log.d(TAG, "sent successfully: " + note);
							callback.onResponse(responseString);
						}

						@Override
						public void onErrorResponse(String errorString) {
							Log.d(TAG, "sent with error: " + note);
							callback.onErrorResponse(errorString);
						}
					});

			// Logged right after the upload is started, before any response arrives.
			Log.d(TAG, "sent : " + note);
		} catch (final IOException e) {
			e.printStackTrace();
			callback.onErrorResponse(e.toString());
			return;
		}
	}

	public void sendImageASync(Bitmap currentlySharingImage, final String note,
			Uri selectedFileUri,
			String toUserId, final TorvetorChatServicesCallback callback) {
		Log.d(TAG, "sendImageASync : " + note);
		// The image data comes from the Base64 bitmap held in UserSession, so that data must be
		// set before this call.
		String img_full = UserSession.getInstance().getCurrentlySharingBitmapBase64();
		NetworkAccess.getInstance(mContext).uploadFile(toUserId, img_full, null, note, false,
				new NetworkAccess.NetworkAccessCallback_StringResponse() {
					@Override
					public void onResponse(String responseString) {
						Log.d(TAG, "sent successfully: " + note);
						callback.onResponse(responseString);
					}

					@Override
					public void onErrorResponse(String errorString) {
						Log.d(TAG, "sent with error: " + note);
						callback.onErrorResponse(errorString);
					}
				});
		Log.d(TAG, "sent : " + note);
	}

	/**
	 * On success the map is rebuilt before the caller is told. On error the previous mChatData is
	 * kept. The callback receives null in both cases, not the provider's string.
	 */
	private void refreshChatDataAndInformCaller() {
		TorvetorDataProvider.getInstance(mContext).refreshData(new TorvetorDataProvider.TorvetorDataProviderCallback() {
			@Override
			public void onResponse(String responseString) {
				BuildChatData();

				if (mCurrentCallback != null) {
					mCurrentCallback.onResponse(null);
				}
			}

			@Override
			public void onErrorResponse(String errorString) {
				if (mCurrentCallback != null) {
					mCurrentCallback.onErrorResponse(null);
				}
			}
		});
	}

	/**
	 * True once at least one thread exists, meaning some non-public shared or received item was
	 * parsed.
	 */
	public boolean hasChatData() {
		boolean ret = false;
		if (mChatData != null && mChatData.size() > 0) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Implemented by callers of refreshData and the send methods. It is invoked from the response
	 * callbacks of NetworkAccess or TorvetorDataProvider.
	 */
	public interface TorvetorChatServicesCallback {
		public void onResponse(String responseString);

		public void onErrorResponse(String errorString);
	}

	/**
	 * Sends a POST through AsyncCallWS with 30 and the bitmap given to the constructor. The
	 * execute arguments are the file name, "/upload", the file name again, "1" and isPublic.
	 */
	private void launchTask(Bitmap bitmap, String fileName, String isPublic) {
		AsyncCallWS call_create;
		call_create = new AsyncCallWS(mContext, "POST", null, 30, bitmap);
		call_create.execute(fileName, "/upload", fileName, "1", isPublic);
	}

	/**
	 * Like launchTask, but no bitmap is given, the file path is the third execute argument, and
	 * "2" is passed instead of "1".
	 */
	private void launchTask2(String filePath, String fileName, String isPublic) {
		AsyncCallWS call_create;
		call_create = new AsyncCallWS(mContext, "POST", null, 30);
		call_create.execute(fileName, "/upload", filePath, "2", isPublic);
	}

	/**
	 * The image string is passed both as the first and third execute argument, with type and flag
	 * as the fourth and fifth.
	 */
	public void launchTaskDnote(String type, String image, String flag) {
		AsyncCallWS call_create;
		call_create = new AsyncCallWS(mContext, "POST", null, 1,null);
		call_create.execute(image, "/upload", image, type, flag);
	}

	/**
	 * AsyncCallWSsilent receives its arguments in the order path, upload, parameter.
	 */
	private void launchTasksilent(String upload, String path, String parameter) {
		AsyncCallWSsilent call_create;
		call_create = new AsyncCallWSsilent(mContext, null);
		call_create.execute(path, upload, parameter);
	}



	/**
	 * Drops all threads, so hasChatData is false and getMessages returns null until the next
	 * successful refresh.
	 */
	public void clear() {
		mChatData.clear();
	}

}
