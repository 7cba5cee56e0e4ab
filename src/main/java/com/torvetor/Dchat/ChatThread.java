package com.torvetor.Dchat;

import com.torvetor.model.User;

/**
 * Threads are ordered by the time of their last message, with ties settled by user name,
 * case-insensitively.
 */
public class ChatThread implements Comparable<ChatThread> {

	public ChatMessage lastMessage;
	public User user;
	public int unreadMessages;
	
	public ChatThread(User user, ChatMessage lastMessage)
	{
		this.user = user;
		this.lastMessage = lastMessage;
		unreadMessages = 0;
	}

	@Override
	public int compareTo(ChatThread another) {
		
		int ret = 0;
		// A thread with no last message counts as the newest, as the thread list shows it with
		// the current time.
		if(another != null)
		{
			long r = Long.compare((lastMessage == null) ? Long.MAX_VALUE : lastMessage.time,
					(another.lastMessage == null) ? Long.MAX_VALUE : another.lastMessage.time);

			if(r == 0)
			{
				ret = this.user.getName().compareToIgnoreCase(another.user.getName());
			}
			else if(r > 0)
			{
				ret = 1;
			}
			else
			{
				ret = -1;
			}
		}
		return ret;
	}
}
