/*
 * Backs a chat conversation list: each ChatMessage in the given list becomes one row. Sent
 * messages use a right-side layout and received ones a left-side layout. A row is reused only when
 * its cached holder was built for the same direction, and then every view is rewritten so nothing
 * carries over from an earlier message. Sent rows show a status icon. Rows with a non-text file
 * show a card, and clicking it calls openFile, which posts the file details to the server's viewer
 * endpoint in the background.
 */
package com.torvetor.Dchat;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvetor.AsyncTaskCompleteListener;
import com.torvetor.Controllers.MessageHandler;
import com.torvetor.R;
import com.torvetor.model.User;
import com.torvetor.model.UserSession;
import com.torvetor.utils.AsyncCallWS;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatListAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Held by reference, not copied; rows, counts and view types all read from this same list.
	 */
	private ArrayList<ChatMessage> chatMessages;

	public ChatListAdapter(ArrayList<ChatMessage> chatMessages, Context context) {
		this.chatMessages = chatMessages;
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return chatMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return chatMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View newView = convertView;
		final ChatMessage message = this.chatMessages.get(position);
		ChatItemViewHolder holder = null;
		boolean viewRecycleSuccessful = false;
		// A recycled view is kept only if its holder matches the message direction, because the
		// sent and received layouts differ; otherwise a fresh layout is inflated below.
		if(newView != null)
		{
			holder = (ChatItemViewHolder) newView.getTag();		
			if(holder != null && holder.viewType == message.direction)
			{
				viewRecycleSuccessful = true;
			}
		}

		if(!viewRecycleSuccessful)
		{
			boolean isRightLayout = false;
			switch (message.direction) {

			case SENT:
				newView = LayoutInflater.from(mContext).inflate(R.layout.chat_right_item, null, false);
				isRightLayout = true;
				break;

			case RECEIVED:	
				newView = LayoutInflater.from(mContext).inflate(R.layout.chat_left_item, null, false);				
				break;
			default:
				break;				
			}

			holder = new ChatItemViewHolder(newView, isRightLayout);
			newView.setTag(holder);
		}

		holder.timeTextView.setText(AndroidUtilities.dateString(AndroidUtilities.getTimeInLocalTimeMilliseconds(message.time)));
		// Only rows built from the sent layout show a status icon, picked from the message's
		// status.
		if(holder.viewType == ChatMessage.MessageDirection.SENT)
		{
			final ChatMessage.Status status = message.status;
			switch(status)
			{
			case SENDING:
				holder.messageStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_chat_clock));
				break;
			case FAILED:
				holder.messageStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_chat_broken));
				break;
			case DELIVERED:
				holder.messageStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_chat_tick));
				break;
			case SEEN_BY_RECEPIENT:
				holder.messageStatus.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_chat_blue_tick));
				break;
			}
		}
		
		// A message with no file, or with a text file, shows as plain text; any other file shows
		// the card. Both branches set both visibilities because the row may be recycled from the
		// other kind.
		if(message.file == null || message.file.isText())
		{
			holder.messageTextView.setVisibility(View.VISIBLE);
			holder.messageTextView.setText(message.text);
			holder.fileLayout.setVisibility(View.GONE);
		}
		else
		{
			holder.fileLayout.setVisibility(View.VISIBLE);
			holder.messageTextView.setVisibility(View.GONE);
			
			holder.fileName.setText(message.file.getName());
			holder.fileType.setText(message.file.getType());
			holder.fileDate.setText(message.file.getExpirationDateString());
			// The viewed mark is set both ways, so a recycled row does not keep the mark from an
			// earlier message.
			if(message.file.getViewed()== true)
			{
				holder.fileViewedMark.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.fileViewedMark.setVisibility(View.GONE);
			}
			// The thumbnail loads in the background, with the app icon shown meanwhile.
			String fileThumbURL = TorvetorChatServices.getInstance(mContext).getFileThumbnailURL(message.file.getFileId());
			Picasso.with(mContext).load(fileThumbURL)
			.placeholder(R.drawable.app_icon)
			.into(holder.fileBackgroundImage);	
			
			// A new listener replaces the one left by the row's previous message, so a click opens
			// the message now shown.
			holder.fileLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openFile(message);
				}
			});
		}

		return newView;
	}
	
	/**
	 * Sends a flag object, the viewer URLs and the file details to an AsyncCallWS task, whose
	 * result goes to the hosting Context. That Context must implement AsyncTaskCompleteListener,
	 * otherwise the cast below throws ClassCastException, which is not caught here.
	 */
	protected void openFile(ChatMessage filemsg) {
		try {
			JSONObject obj = new JSONObject();         
			obj.put("isNewPath", true);
			obj.put("useToken", true);

			// viewer address ends with the last five characters of the user id
			String url =  mContext.getResources().getString(R.string.server) + "/viewer" + "/" + filemsg.file.getUrlId() + "/"+ UserSession.getInstance().userId.substring(UserSession.getInstance().userId.length()-5, UserSession.getInstance().userId.length());

			User senderUser = null;
			// A message with no sender counts as the user's own, as in isSelfMessage, so the
			// session's own User fills the sender fields.
			if(filemsg.sender == null)
			{
				senderUser = UserSession.getInstance().getSelf();
			}
			else
			{
				senderUser = filemsg.sender;
			}
			
			JSONObject from2 = new JSONObject();
			from2.put("senderUserId", senderUser.getId());
			from2.put("name", filemsg.file.getName());
			from2.put("fileId", filemsg.file.getFileId());
			from2.put("type", filemsg.file.getType());
			from2.put("forward", filemsg.file.getForwardeable());
			from2.put("public", filemsg.file.getPublic());
			from2.put("expdate", filemsg.file.getExpDate());

			from2.put("senderName", senderUser.getName());
			from2.put("senderMailOrFacebookId", senderUser.getMail());
			// u2 carries a public viewer link only for public files; private files send an empty
			// string.
			if(filemsg.file.getPublic() == true)
			{
				from2.put("u2",  mContext.getResources().getString(R.string.server) + "/public/viewer/"+filemsg.file.getUrlId());
			}
			else
			{
				from2.put("u2", "");
			}

			String requestUrl = "/viewer/mobile/"+filemsg.file.getUrlId();
			AsyncTaskCompleteListener<String> callback = (AsyncTaskCompleteListener<String>) (mContext);
			AsyncTask<String, String, String> task = new AsyncCallWS(mContext, "POST2", callback, 100) ;
			task.execute(obj.toString(), requestUrl, url,  from2.toString());			
		}
		catch(JSONException e) {
			e.printStackTrace();
			showErrorMessage();
		}
		catch(IndexOutOfBoundsException e) {
			e.printStackTrace();
			showErrorMessage();
		}
	}	
	
	protected void showErrorMessage() {
		MessageHandler.getInstance(mContext).showShortToastMessage(mContext.getString(R.string.error_opening_file));
		return;
	}

	@Override
	public int getItemViewType(int pos)	{
		ChatMessage message = this.chatMessages.get(pos);

		switch(message.direction)
		{		
		case SENT:
			return ChatMessage.MessageDirection.SENT.ordinal();		
		case RECEIVED:		
			return ChatMessage.MessageDirection.RECEIVED.ordinal();			
		}
		return 0;
	}

	/**
	 * Caches a row's child views once per inflated layout; viewType records which layout it was,
	 * so getView can tell whether a recycled row fits.
	 */
	private class ChatItemViewHolder
	{
		public TextView messageTextView;
		public TextView timeTextView;
		public ImageView messageStatus;
		public ChatMessage.MessageDirection viewType;
		
		public RelativeLayout fileLayout;
		public TextView fileName;
		public TextView fileType;
		public ImageView fileViewedMark;
		public TextView fileDate;
		public ImageView fileBackgroundImage;

		public ChatItemViewHolder(View v, boolean isRightLayout)
		{
			messageTextView = (TextView)v.findViewById(R.id.message_text);
			timeTextView = (TextView)v.findViewById(R.id.time_text);			
			messageStatus = (ImageView)v.findViewById(R.id.message_status);
			viewType = isRightLayout?ChatMessage.MessageDirection.SENT:ChatMessage.MessageDirection.RECEIVED;

			fileLayout = (RelativeLayout)v.findViewById(R.id.file_layout);
			fileName = (TextView) v.findViewById(R.id.name);
			fileType = (TextView) v.findViewById(R.id.file_type_text);
			fileViewedMark = (ImageView) v.findViewById(R.id.viewed_mark);
			fileDate = (TextView) v.findViewById(R.id.date);
			fileBackgroundImage   =(ImageView) v.findViewById(R.id.pic);
		}	
	}
}
