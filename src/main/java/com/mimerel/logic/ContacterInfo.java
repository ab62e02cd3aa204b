/*
 * Holds one contact's name, phone, email and address, all starting empty.
 */
package com.mimerel.logic;

public class ContacterInfo {

	public String Name = "";
	public String Phone = "";
	public String Email = "";
	public String Address = "";
	
}
