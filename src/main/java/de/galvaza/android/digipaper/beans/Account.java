/*
 * Serializable holder for one account's flag, status text, user name and used and maximum counts.
 */
package de.galvaza.android.digipaper.beans;

import java.io.Serializable;

public class Account implements Serializable {

  private static final long serialVersionUID = 1L;

  public boolean isAccount = false;
  public String status = "";
  public String user = "";
  public int used = 0;
  public int maximum = 0;

}
