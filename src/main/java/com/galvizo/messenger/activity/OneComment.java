/*
 * Holds one chat bubble's data: its side, its delivery status, its text and its time in
 * milliseconds, where 0 means not yet sent.
 */
package com.galvizo.messenger.activity;

public class OneComment {

	public static int SEND;
	public static int RECEIVED = 1;
	public static int READ = 2;
	
	public boolean left;
	public int status;
	public long dataLong;
	public String comment;
	
	public OneComment(boolean left, int status, String comment, long dataLong) {
		this.left = left;
		this.status = status;
		this.dataLong = dataLong;
		this.comment = comment;
	}

}
