/*
 * One row of the Master table, written and deleted by MimeRelDbAdapter by Master_ID.
 */
package com.mimerel.logic;

import java.io.Serializable;

public class MasterItem implements Serializable, Cloneable {
	public String Master_ID;
	public String Email;
	public String Password;
}
