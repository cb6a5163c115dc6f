/*
 * Holds one discussion message as a plain bean: the sender name, the text and the send time as
 * strings, plus an int id that can be set but has no getter.
 */
package com.dalvera.yyyl.chat;

/**
 * 讨论区的一条消息
 */
public class ChatMsgEntity {

	private String name;
	private String message;
	private String sendTime;
	private int id;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public void setId(int id) {
		this.id = id;
	}
}
