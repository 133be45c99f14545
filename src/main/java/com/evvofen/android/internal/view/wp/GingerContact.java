/*
 * Holds one contact's name, organization and optional email and phone-number lists.
 */
package com.evvofen.android.internal.view.wp;

import java.util.List;

public class GingerContact{
	public List<String> email;
	public String name;
	public List<String> phoneNumber;
	public String organization;
	public GingerContact(String name, List<String> email, List<String> phoneNumber, String organization){
		this.email = email;
		this.name= name;
		this.phoneNumber = phoneNumber;
		this.organization = organization;
	}
	
	/**
	 * Makes a new object that shares the same list instances with the original.
	 */
	@Override
	public GingerContact clone(){
		GingerContact cloneContact = new GingerContact(this.name, this.email, this.phoneNumber, this.organization);
		return cloneContact;
	}
}
