/*
 * Holds one chat message (text, direction, delivery status, sender, recipient, time and an
 * optional file) and orders messages by time alone. fileid is copied from the file when the
 * message is built, so it is null for messages without a file. Equality also rests only on time,
 * so two different messages with the same time count as equal.
 */
package com.torvetor.Dchat;

import com.torvetor.model.TorvetorFile;
import com.torvetor.model.User;
import com.torvetor.model.UserSession;

public class ChatMessage implements Comparable<ChatMessage>{
	
	public enum MessageDirection{
		SENT,
		RECEIVED
	}
	
	public enum Status{
		SENDING,
		FAILED,
		DELIVERED,
		SEEN_BY_RECEPIENT
	}
	public String text;
	public MessageDirection direction;	
	public Status status;
	public User sender;
	public User recipient;
	public long time;
	public TorvetorFile file;
	public String fileid;
	private boolean isSyncedWithServer = true; 
		
	public ChatMessage(String text, MessageDirection direction, Status status, 
			User sender, User recipient, long time, TorvetorFile msgFile)
	{
		this.text = text;
		this.direction = direction;
		this.status = status;
		this.sender = sender;
		this.recipient = recipient;
		this.time = time;
		this.file = msgFile;
		this.fileid = (this.file == null)?null:this.file.getFileId();
	}
	
	public void markedSynced(boolean flag)
	{
		isSyncedWithServer = flag;
	}
	
	public boolean isSyncedWithServer()
	{
		return isSyncedWithServer;
	}
	
	/**
	 * A message with no sender counts as the user's own; with a sender but no session user id it
	 * counts as not own.
	 */
	public boolean isSelfMessage()
	{
		boolean isSelfmsg = false;
		if(this.sender == null)
		{
			isSelfmsg = true;
		}
		else if(UserSession.getInstance().userId != null)
		{
			isSelfmsg = sender.getId().equals(UserSession.getInstance().userId);
		}
		
		return isSelfmsg;
	}

	@Override
	public int compareTo(ChatMessage pvtMessage) {
		int ret = 0;
		if(pvtMessage != null)
		{
			long r = (this.time - pvtMessage.time);			
			if(r>0)
			{
				ret = 1;
			}
			else if(r<0)
			{
				ret = -1;
			}
		}
		return ret;
	}
	
	@Override
	public boolean equals(Object o)      
	{
		boolean equal = false;
	    if(o != null && o.getClass()==this.getClass()){
	        equal = (compareTo((ChatMessage)o)==0)?true:false;
	    }
	    return equal;
	}
	
}
