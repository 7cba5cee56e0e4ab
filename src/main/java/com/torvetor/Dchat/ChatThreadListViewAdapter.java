/*
 * Shows the list of chat threads, one row per conversation partner, with a picture, name,
 * last-message preview, date and unread badge. Threads come from TorvetorChatServices at
 * construction and on each refreshList call. They are sorted in reverse, so threads with later
 * last messages come first, and threads with no last message come ahead of all. Counts and rows
 * are read from mChatThreadsList rather than from the ArrayAdapter's own items.
 */
package com.torvetor.Dchat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.torvetor.Controllers.GlobalConstants;
import com.torvetor.R;
import com.torvetor.utils.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;

@SuppressLint("SimpleDateFormat") 
public class ChatThreadListViewAdapter extends ArrayAdapter<ChatThread> {
	Context mContext = null; 
	public ArrayList<ChatThread> mChatThreadsList = null;

	public ChatThreadListViewAdapter(Context context) 
	{
		super(context, R.layout.chat_threads_single_row);
		mContext = context;
		refreshList();
	}
	
	@Override
	public int getCount() 
	{
		return mChatThreadsList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View row = convertView; 
		if(row == null)
		{
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.chat_threads_single_row, parent, false);
		}

		ChatThreadListViewHolder holder = (ChatThreadListViewHolder)row.getTag();

		if(holder == null)
		{
			holder = new ChatThreadListViewHolder(row);
			row.setTag(holder);
		}

		ChatThread chatThread = this.mChatThreadsList.get(position);			
		holder.setChatThread(chatThread);
				
		//set user image
		Picasso.with(mContext).load(chatThread.user.getThumbnailUrl())
		.transform(new RoundedTransformation(200, 0))
		.placeholder(R.drawable.user_placeholder)
		.into(holder.rowUserImage);	
		
		holder.rowFromTo.setText(chatThread.user.getName());
		// The preview falls back in order: the message text if non-empty, else the file name for a
		// non-text file, else the literal "title".
		String strTitle = "title";
		final ChatMessage lastMessage = chatThread.lastMessage;
		if(lastMessage != null)
		{
			if(lastMessage.text.length() > 0)
			{
				strTitle = lastMessage.text;
			}
			else if(!lastMessage.file.isText())
			{
				strTitle = lastMessage.file.getName();
			}
		}
		
		// Text is cut to MAX_NUM_LETTERS plus "...". With a limit of 20, a 25-character text keeps
		// its first 20 characters, while a text of exactly 20 stays whole.
		strTitle = getShortenedString(strTitle);
		holder.rowTitle.setText(strTitle);
		

		long messageTime = 0L;
		// With no last message, the current time is shown, matching ChatThread, which sorts such
		// threads as newest.
		if(lastMessage == null)
		{
			messageTime = AndroidUtilities.getCurrentLocalTimeMilliseconds();
		}
		else
		{
			messageTime = AndroidUtilities.getTimeInLocalTimeMilliseconds(lastMessage.time);
		}
		holder.rowDate.setText(AndroidUtilities.dateString(messageTime));
		if(chatThread.unreadMessages > 0)
		{
			holder.rowUnread.setVisibility(View.VISIBLE);
			// Counts above nine show as "9+". A zero count hides the badge with INVISIBLE, which
			// keeps its space in the row.
			if(chatThread.unreadMessages > 9)
			{
				holder.rowUnread.setText("9+");
			}
			else
			{
				holder.rowUnread.setText(String.valueOf(chatThread.unreadMessages));
			}
		}
		else
		{
			holder.rowUnread.setVisibility(View.INVISIBLE);
		}
		row.setTag(holder);
		notifyDataSetChanged();

		return row;
	}
	
	private String getShortenedString(String origin) {
		String dest = null;
		if(origin != null)
		{
			if(origin.length() > GlobalConstants.MAX_NUM_LETTERS)
			{
				dest = origin.substring(0, GlobalConstants.MAX_NUM_LETTERS)+"...";
			}
			else
			{
				dest = origin;
			}
		}
		return dest;
	}

	public void refreshList()
	{
		mChatThreadsList = getChatThreadsList();
		notifyDataSetChanged();
	}
	
	private ArrayList<ChatThread> getChatThreadsList() {
		ArrayList<ChatThread> chatThreads = TorvetorChatServices.getInstance(mContext).getChatThreads();
		Collections.sort(chatThreads, Collections.reverseOrder());
		return chatThreads;
	}

}
