/*
 * One row of the Display table: MimeRelDbAdapter copies each String field into the TEXT column of
 * the same name.
 */
package com.mimerel.logic;

import java.io.Serializable;

public class DisplayItem implements Serializable, Cloneable{
  public String Attr_ID;
  public String Attr_Name;
  public String Display_Flag; //显示列
  public String Display_Width; //显示列宽
  public String Display_Seq; //显示顺序
}
