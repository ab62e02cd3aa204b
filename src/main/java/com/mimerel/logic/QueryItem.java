/*
 * One row of the Query table; MimeRelDbAdapter stores Group in the GroupQ column.
 */
package com.mimerel.logic;

import java.io.Serializable;

public class QueryItem implements Serializable, Cloneable{
	public String Friend_ID;
	public String Friend_Name;
	public String Group;
	public String Attr_Name;
	public String Attr_Value;
}
