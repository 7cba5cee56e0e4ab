/*
 * A chat screen with one other user, whose id comes from the "userid" intent extra. onResume loads
 * messages through the chat service, and a Timer repeats that every 7 seconds on the UI thread
 * until onPause cancels it. The first load fills the list; later loads merge server records into
 * local placeholders matched by file id. Text, picked files and camera captures are appended at
 * once as SENDING placeholders, then updateMessage sets DELIVERED or FAILED and stores the
 * server's file id, which is what that merge matches on. onTaskComplete opens the viewer activity
 * for a shared file.
 */
package com.torvetor.Dchat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.torvetor.AsyncTaskCompleteListener;
import com.torvetor.Controllers.DataManager;
import com.torvetor.Controllers.MessageHandler;
import com.torvetor.Controllers.NetworkAccess;
import com.torvetor.Dashboard;
import com.torvetor.R;
import com.torvetor.Viewer;
import com.torvetor.model.User;
import com.torvetor.model.UserSession;
import com.torvetor.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends ActionBarActivity implements AsyncTaskCompleteListener<String>{

	private final static String TAG = "ChatActivity";
	private Context mContext;

	/**
	 * Stays null if the intent has no "userid" extra. Every service call in this class uses it as
	 * the chat key.
	 */
	private String chatMateId;

	//DATA 
	private ArrayList<ChatMessage> chatMessages; // TODO: ij: not always need to populate all. use ChatMessagesBuilder in needed.

	//UI
	private ListView chatListView;
	/**
	 * Built over chatMessages, so that list is only changed in place and never reassigned after
	 * onCreate. Otherwise the adapter would keep showing a stale list.
	 */
	private ChatListAdapter listAdapter;
 	private EditText chatEditText;
	private ImageView sendButton;
	private ImageView attachFileButton;
 	private ProgressBar progressBar;
 	
 	//Timer
	protected Timer refreshTimer = new Timer();
	/**
	 * Rebuilt by prepareChooserIntent right before each launch from the attach button.
	 */
	private Intent chooserIntent = null;
	
	protected Activity mActivity;

	@Override
	public void onPause() {
		super.onPause();
		// A cancelled Timer cannot be scheduled again, which is why setRefreshTimer creates a
		// fresh one on every resume.
		if(refreshTimer!=null)refreshTimer.cancel();
	}

	/**
	 * Consumes every Enter key-down, so Enter never inserts a newline. It sends only when the
	 * event comes from chatEditText, and unlike the send button it does no connectivity check.
	 */
	private View.OnKeyListener keyListener=new View.OnKeyListener()
	{
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			boolean handled = false;
			if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
				// Perform action if the target edit-text is in-focus
				if (v == chatEditText) {
					flushText();
				}
				handled = true;
			}
			return handled;
		}
	};
	
	/**
	 * Blank or whitespace-only input is ignored. The untrimmed text is what gets sent, so
	 * surrounding spaces stay in the message.
	 */
	private void flushText() {
		if(chatEditText.getText().toString().trim().length() != 0) {
			sendTextMessage(chatEditText.getText().toString());
			clearChatEditText();
			DataManager.getInstance(mContext).hideKeyboard();//TODO function already inside sendTextMessage...
		}
	}
	
	private void clearChatEditText()
	{
		chatEditText.setText("");
	}

	/**
	 * One immediate refresh, then periodic ones from the timer.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		//Prepare for data
		refreshData();
		
	    //Prepare refresh data timer
		setRefreshTimer();
	}
	
	private void setRefreshTimer(){

		// Any exception while scheduling is swallowed, which leaves the screen without periodic
		// refresh.
		try{
			if(refreshTimer!=null)
				refreshTimer.cancel();
			
			refreshTimer = new Timer();

			Activity activity = this;
			
			// The first run comes after 7000 ms, then every 7000 ms. TimerTask runs on the timer's
			// own thread, so refreshData is posted to the UI thread because it touches views and
			// the shared list.
			refreshTimer.schedule(new TimerTask() {
				public void run() {
					activity.runOnUiThread (new Runnable(){
						public void run(){
							refreshData();
						}
					});
				}
			}, Dashboard.CHAT_REFRESH_TIME_INTERVAL , Dashboard.CHAT_REFRESH_TIME_INTERVAL );
		}
		catch(Exception e){
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.chat_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// true for the delete item, which is handled here; every other item goes to the
		// superclass.
		boolean toReturn = false;
		
		switch(item.getItemId()) {
		
			case R.id.chat_delete: // Asks to delete this chat.
				toReturn = true;
				deleteChat();
			break;
			
			default:
				toReturn = super.onOptionsItemSelected(item);
				break;
		}
		
		return toReturn;
	}

	/**
	 * Asks for confirmation and deletes the chat on the server
	 */
	private void deleteChat() {
		
		// Uses mActivity rather than mContext, because mContext holds the application context and
		// a dialog needs an activity window.
		AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

		alert.setTitle(getString(R.string.chat_delete_prompt_title)).setMessage(getString(R.string.chat_delete_prompt_desc)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The delete request gets no callback, and the activity finishes at once without
				// waiting for the server.
				NetworkAccess.getInstance(mContext).deleteChat(chatMateId);//no need to wait
				finish();
			}
		})
		.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).show();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_activity);

		mActivity= this;
		
		// FLAG_SECURE keeps the chat out of screenshots and the recent-apps thumbnail.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);

		//GET chat mate to chat with
		if(getIntent()!=null){
			chatMateId = getIntent().getStringExtra("userid");
		}
		
		// Application context for the singletons, so they do not hold this activity.
		mContext = getApplicationContext();

		//DATAS
		chatMessages = new ArrayList<ChatMessage>();
		
		//UI
		chatListView = (ListView) findViewById(R.id.chat_list_view);
		chatEditText = (EditText) findViewById(R.id.chat_edit_text);
		sendButton = (ImageView) findViewById(R.id.chat_send_message_button);
		attachFileButton = (ImageView) findViewById(R.id.attachButton);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without connectivity the text stays in the box and a no-internet message is
				// shown.
				if(DataManager.hasNetworkConnectivity(mContext)){
					flushText();
				}
				else 
					MessageHandler.getInstance(mContext).showNoInternetMessage();
			}
		});
		
		attachFileButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(DataManager.hasNetworkConnectivity(mContext)){
					prepareChooserIntent();
					// The SELECT_PICTURE request code routes the result to onActivityResult.
					startActivityForResult(chooserIntent, SELECT_PICTURE);
				} 
				else 
					MessageHandler.getInstance(mContext).showNoInternetMessage();
				 
			}
		});
		
		listAdapter= new ChatListAdapter(chatMessages, this);
		chatListView.setAdapter(listAdapter);

		chatEditText.setOnKeyListener(keyListener);
		
		//Make sure send button is inactive as it should be when edit is
		//actually empty
		chatEditText.addTextChangedListener(watcher1);
		
		//Reset amount of message waiting from this chatmate
		NetworkAccess.getInstance(mContext).markedViewd(chatMateId, new NetworkAccess.NetworkAccessCallback_StringResponse() {
			
			@Override
			public void onResponse(String response) {
			}
			
			@Override
			public void onErrorResponse(String error) {
			}
		});
	}

	private void sendTextMessage(String messageText) {
		
		//Regular Sign
		if(messageText.trim().length()!=0){

			// The placeholder is added before the network call so it shows at once. The callbacks
			// capture this same object and update it in place.
			ChatMessage message = addMessage(messageText);

			Log.d(TAG, "sendTextMessage : " + messageText);
			
			UserSession.getInstance().refreshSharingProcess(messageText);
			
			//Send message
			TorvetorChatServices.getInstance(this).sendTextMessageASync(messageText, chatMateId, new TorvetorChatServices.TorvetorChatServicesCallback() {
				
				@Override
				public void onResponse(String response) {
					// updateMessage reads the file id out of the response. Later refreshes use
					// that id to replace this placeholder with the server record.
					updateMessage(message, ChatMessage.Status.DELIVERED, response);//now get ID from the server
				}
				
				@Override
				public void onErrorResponse(String error) {
					updateMessage(message, ChatMessage.Status.FAILED, null);
				}
			});
			DataManager.getInstance(this).hideKeyboard();
		}
	}
	
	//Sent by me as soon as possible
	private ChatMessage addMessage(String messageText) {
		
		ChatMessage.MessageDirection direction = ChatMessage.MessageDirection.SENT;
		ChatMessage.Status status = ChatMessage.Status.SENDING;
		// Builds an outgoing SENDING message with the current time shifted by
		// getCurrentNONLocalTimeMilliseconds. It is marked unsynced so
		// updateInternalListWithNewList may later swap it for the server copy with the same file
		// id.
		User recipient = TorvetorChatServices.getInstance(this).getUserByUserId(chatMateId);
		User sender = UserSession.getInstance().getSelf();
		long time = AndroidUtilities.getCurrentNONLocalTimeMilliseconds();
		ChatMessage message = new ChatMessage(messageText, direction, status, sender, recipient, time, null);
		message.markedSynced(false);
		
		chatMessages.add(message);
		
		//Refresh the UI to display it
		listAdapter.notifyDataSetChanged();

		//Scroll to buttom
		scrollListToButtom();
		return message;
	}

	private void scrollListToButtom() {
		AndroidUtilities.scrollListViewToBottom(chatListView);
	}

	/**
	 * Refreshes all data, then pulls this chat mate's messages. A null list means the server no
	 * longer has the chat, so a toast is shown and the activity finishes.
	 */
	private void refreshData(){
		
		TorvetorChatServices.getInstance(mContext).refreshData(new TorvetorChatServices.TorvetorChatServicesCallback() {
			
			@Override
			public void onResponse(String response) {
				ArrayList<ChatMessage> messages = TorvetorChatServices.getInstance(mContext).getMessages(chatMateId);
				if(messages != null){
					boolean doAnytingWasUpdate = false;
					
					//First time filling up the internal list... Should be called first time only
					if(chatMessages.size() == 0){
						chatMessages.clear();
						chatMessages.addAll(messages);
						doAnytingWasUpdate = true;
					}
					else{
						doAnytingWasUpdate = updateInternalListWithNewList(messages);
					}
					
					if(doAnytingWasUpdate){
						progressBar.setVisibility(View.GONE);
						// Sorting uses ChatMessage's natural order, so locally added placeholders
						// and appended server messages end up in one sequence before redraw.
						Collections.sort(chatMessages);
						
						mActivity.runOnUiThread(new Runnable() {
						    
							public void run() {
								listAdapter.notifyDataSetChanged();
								scrollListToButtom();
						    }
						});		
					}
				}
				else{ //server doesn't have such a chat anymmore
					MessageHandler.getInstance(mContext).showLongToastMessage(getString(R.string.chat_was_deleted));
					finish();
				}
			}
			
			@Override
			public void onErrorResponse(String error) {}
		});
	}

	/**
	 * For each local message, finds the first incoming message with the same file id. An unsynced
	 * local placeholder is replaced by that server message, which is then marked synced. Every
	 * matched incoming message is removed from the caller's list, so whatever is left is treated
	 * as new and appended. Example: local A(id 1, unsynced) and B(id 2, synced), incoming with ids
	 * 1, 2, 3: A becomes the server message, B stays, 2 is dropped, 3 is appended, and the result
	 * is true.
	 */
	protected boolean updateInternalListWithNewList(
			ArrayList<ChatMessage> messages) {
		boolean updateAnySync = false;
		
		for (int i = 0; i < chatMessages.size(); i++) {
			//Determine if the right message is found
			ChatMessage messageToSync = chatMessages.get(i);
			
			for (int j = 0; j < messages.size(); j++) {//New messages not matched yet.
				
				ChatMessage potentiallyMatchingMessage = messages.get(j);
				
				// Local messages with a null fileid, such as placeholders whose send failed, never
				// match anything.
				if(	messageToSync.fileid != null 	&& 
						potentiallyMatchingMessage.file != null && potentiallyMatchingMessage.file.getFileId() != null && 
						messageToSync.fileid.equals(potentiallyMatchingMessage.file.getFileId())){//match found
					
					//Marked as synced from server So no more this is a place holder but real record
					if(!messageToSync.isSyncedWithServer()){
						chatMessages.set(i,potentiallyMatchingMessage);
						potentiallyMatchingMessage.markedSynced(true);
						updateAnySync = true;
					}
					// Removing inside the loop does not skip elements because the inner loop
					// breaks right after.
					messages.remove(j);//So no other message will match twice
					break;
				}
			}
		}
		
		//if no any matching messages is found them the recents we got is full of new message and those should be added to the chatlist
		if(messages.size()>0){
			chatMessages.addAll(messages);
			updateAnySync = true;
		}			
		return updateAnySync;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onTaskComplete(String result, final  String u, final  String p, int step) {
		// Only step 100 is handled here; other steps return without action.
		if(step!=100) return;
		
		if(result != null){
			// A null result is ignored. Accepted results are valid JSON or the literal "OK" or
			// "Created", and anything else is shown as a long toast.
			if(AppUtils.isJSONValid(result) || result.equals("OK") || result.equals("Created"))
			{			
				JSONObject other = null;
				String fromUserId = null;
				String currentFileId = null;
				try{
					// A plain "OK" or "Created" throws here before p is parsed, leaving other
					// null, so p is forwarded to the viewer unchanged.
					JSONObject o = new JSONObject(result);
					other = new JSONObject(p);
					if(o.has("isFollowing")){
						other.put("isFollowing",o.getBoolean("isFollowing"));
					}
					JSONObject share = o.optJSONObject("share");
					if(share != null){
						currentFileId = share.optString("fileId");
						JSONObject fromUser = share.optJSONObject("sender");
						if(fromUser != null){
							fromUserId = fromUser.optString("_id");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	
				Intent intent = new Intent(this, Viewer.class);
				String finalUrl = u;
				// Applies only when the share's sender is the logged-in user; otherwise u is used
				// as given.
				if(fromUserId != null && UserSession.getInstance().userId != null && 
						currentFileId != null && fromUserId.equals(UserSession.getInstance().userId)){//sender openend for himself -> open the u/sender/<fileid> resource
					// Example: ".../viewer/u/recipient/abc" with file id abc becomes
					// ".../viewer/u/sender/abc"; the +8 keeps the whole "/viewer/" segment.
					String root = u.substring(0,u.lastIndexOf("/viewer/") + 8);//keep everything up to and including "/viewer/"
					String endPoint = "u/sender/"+currentFileId; // When creator opens the file instead of viewer/u/recipient/fileid it will be viewer/u/sender/fileid
					finalUrl = root+endPoint;
				}
				intent.putExtra("url", finalUrl);
				// When the result carried isFollowing, the viewer gets p with that flag merged in.
				if(other == null ) intent.putExtra("obj", p);
				else intent.putExtra("obj", other.toString());
	
				startActivity(intent);
				// Applied right after startActivity so it replaces the default transition for this
				// launch.
				overridePendingTransition(R.anim.fade_in,
						R.anim.fade_out);
			}
			else
			{
				MessageHandler.getInstance(this).showLongToastMessage(result);
			}
		}
	}
	
	private final static int SELECT_PICTURE = 0; //Request code
	
	@SuppressLint("InlinedApi")
	public void PickFileFromPhoneContent(){
		
		Intent intent;
	    // The type is set to images, and EXTRA_MIME_TYPES widens it for pickers that honour the
	    // extra. The same request code as the chooser is used, so results go through the same
	    // path.
	    String[] mimetypes = {"image/*","application/*", "text/*"};
		intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
		
        startActivityForResult(intent, SELECT_PICTURE);
	}
	
	//CALLBACK
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// There are three paths: a file: URI named from its path, a content URI named by querying
		// DISPLAY_NAME, or a null intent, which is treated as a camera capture written to the temp
		// file.
		if (requestCode == SELECT_PICTURE) {
			if(resultCode == RESULT_OK) {
				String fileName = null;
				Uri selectedFileUri = null;
				if(intent != null){
					selectedFileUri = intent.getData();
					if(selectedFileUri == null){
						MessageHandler.getInstance(this).putSimpleErrorMsg(getResources().getString(R.string.error_opening_file) );
					}
					else{
						if(selectedFileUri.getScheme() != null && "file".equalsIgnoreCase(selectedFileUri.getScheme())){
							File file = new File(selectedFileUri.getPath());
							fileName =file.getName();
							DataManager.getInstance(this).getFileExtension(fileName);
						}
						else{
	
							Cursor returnCursor = null;
							try{
								ContentResolver cR = getContentResolver();
								MimeTypeMap mime = MimeTypeMap.getSingleton();
								mime.getExtensionFromMimeType(cR.getType(selectedFileUri));
							    // The name comes from the first row's DISPLAY_NAME. Any exception
							    // while resolving leaves fileName null, which leads to the error
							    // message below.
							    returnCursor =
							            this.getContentResolver().query(selectedFileUri, null, null, null, null);
							    if ( returnCursor != null && returnCursor.moveToFirst()){
								    fileName = (returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
							    }
							}
							catch(Exception e){
								fileName = null;//couldn't resolve
							}
							finally{
								if(returnCursor != null){
									returnCursor.close();
								}
							}
						}
						if(fileName == null){
							MessageHandler.getInstance(this).putSimpleErrorMsg(getResources().getString(R.string.error_opening_file));
						}
						else{
							if(	DataManager.getInstance(this).isFileSuppoted(fileName)){
								
								UserSession.getInstance().refreshSharingProcess(fileName);
								
								// Images are decoded into a scaled bitmap and stored in
								// UserSession, and sendImageASync reads it back from there.
								// Non-images are sent by their URI string.
								if(DataManager.getInstance(this).isFileAnImage(fileName)){//Decode selectedImageUri
									
									Bitmap selectedImage = DataManager.getInstance(this).getScaledBitmapFromUri(selectedFileUri, false, false);
									
									if(selectedImage == null) {//couldn't decode image
										MessageHandler.getInstance(this).putSimpleErrorMsg(getResources().getString(R.string.error_opening_file));
									}
									else{
										Log.d(TAG, "sendImage : " + fileName);

										UserSession.getInstance().setCurrentlySharingImage(selectedImage, fileName);
										// The placeholder reads "Sending... <name>" until a
										// refresh replaces it with the matching server record.
										final ChatMessage message = addMessage(sending + " " + fileName);
										
										TorvetorChatServices.getInstance(this).sendImageASync(UserSession.getInstance().getCurrentlySharingImage(),
												fileName,
												selectedFileUri,//no need for null validate
												chatMateId , new TorvetorChatServices.TorvetorChatServicesCallback() {
													
													@Override
													public void onResponse(String response) {
														updateMessage(message, ChatMessage.Status.DELIVERED, response);//now get ID from the server
													}
													
													@Override
													public void onErrorResponse(String error) {
														updateMessage(message, ChatMessage.Status.FAILED, null);
													}
												});
									}
								}
								else{
									
									Log.d(TAG, "sendNonImageFile : " + fileName);
									
									final ChatMessage message = addMessage(sending + " " + fileName);

									TorvetorChatServices.getInstance(this).sendNonImageFileASync(selectedFileUri.toString(),
										fileName,
										chatMateId , new TorvetorChatServices.TorvetorChatServicesCallback() {
											
											@Override
											public void onResponse(String response) {
												updateMessage(message, ChatMessage.Status.DELIVERED, response);//now get ID from the server
											}
											
											@Override
											public void onErrorResponse(String error) {
												updateMessage(message, ChatMessage.Status.FAILED, null);
											}
										});
								}
							}
							else{//not support sorry
								MessageHandler.getInstance(this).putSimpleErrorMsg(
										String.format(getResources().getString(R.string.file_not_supported),fileName));
							}
						}
					}
				}
				else{//camera capture
					// The capture is read back from DataManager.getTempFile(), the same call
					// prepareChooserIntent uses for the camera's EXTRA_OUTPUT.
					Uri uri = null;
					File f =null;
					try {
						f = DataManager.getInstance(this).getTempFile();
						uri = Uri.fromFile(f);
					} catch (IOException e) {
						e.printStackTrace();
						MessageHandler.getInstance(this).putSimpleErrorMsg(getResources().getString(R.string.error_opening_file));
						return;
					}
					Bitmap capture = DataManager.getInstance(this).getScaledBitmapFromPath(f.getPath(),false,false);
					final SimpleDateFormat ftHour = new SimpleDateFormat("dd-MM-yy-HH-mm-a");
			        final Date today = new Date();
			        // The name has the form TorvetorSecureCameraCapture plus
			        // day-month-year-hour-minute-AM/PM plus ".jpg", so captures in different
			        // minutes get distinct names.
			        fileName = "TorvetorSecureCameraCapture" + ftHour.format(today) +".jpg";
			        UserSession.getInstance().refreshSharingProcess(fileName);
			        UserSession.getInstance().setCurrentlySharingImage(capture, fileName);
			        final ChatMessage message = addMessage(sending + " " + fileName);
			        
			        //Send the image
			        TorvetorChatServices.getInstance(this).sendImageASync(UserSession.getInstance().getCurrentlySharingImage(),
			        		fileName,
			        		uri, 
			        		chatMateId , new TorvetorChatServices.TorvetorChatServicesCallback() {
								
								@Override
								public void onResponse(String response) {
									updateMessage(message, ChatMessage.Status.DELIVERED, response);//now get ID from the server
								}
								
								@Override
								public void onErrorResponse(String error) {
									updateMessage(message, ChatMessage.Status.FAILED, null);
								}
							});
				}
					
			}
		}
	}
	private static final String sending = "Sending..."; // TODO Make beter
	//Here we should get responce from the server in a json format as string
	protected void updateMessage(ChatMessage message, ChatMessage.Status status, String response) {
		message.status = status;
		try{//try parse as a single file object
			JSONObject object = new JSONObject(response);
			message.fileid = object.optString("_id");
		}catch(Exception e){//otherwise parse as an array
			try{
				JSONArray array = new JSONArray(response);
				JSONObject object = (JSONObject)array.opt(0);
				message.fileid = object.optString("fileId");
			}
			catch(Exception es){
				
			}
		}
		// Redraws so the new DELIVERED or FAILED status shows in the list.
		listAdapter.notifyDataSetChanged();
	}

	//change text (on and off)
	private final TextWatcher watcher1 = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(chatEditText.getText().toString().equals("")) {
   		 		sendButton.setImageResource(R.drawable.ic_chat_send_inactive);
			} else {
		 		sendButton.setImageResource(R.drawable.ic_chat_send_active);
			}			
		}
	
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	/**
	 * The chooser is built around a gallery pick, with the camera and a generic content picker
	 * added as extra initial choices.
	 */
	private void prepareChooserIntent() {
	    Intent imageIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		imageIntent.setType("image/*");
	    
		Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
		fileIntent.setType("image/*");
		String[] mimetypes = { "image/*","application/*", "text/*" };
		fileIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        
		Intent cameraIntent = new Intent();
		
		//Try Google Camera if installed
		if(AppUtils.isPackageExists("com.google.android.camera",getApplicationContext())){
			cameraIntent.setPackage("com.google.android.camera");
			cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		}
		else{//Default Camera
			cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		}
		// EXTRA_OUTPUT is added only when some activity can handle the capture intent and the temp
		// file is had, and it points the camera at the temp file that onActivityResult reads back.
		if (cameraIntent.resolveActivity(getPackageManager()) != null) {
		    File file = null;
			try {
				file = DataManager.getInstance(this).getTempFile();
			    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	    final String pickTitle = getString(R.string.share_privately_from); 
	    chooserIntent = Intent.createChooser(imageIntent, pickTitle);
	    // EXTRA_INITIAL_INTENTS lists the camera before the file picker among the added choices.
	    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { cameraIntent , fileIntent});
	}
}
