/*
 * Holds one named variable with an optional string value, type and array flags, and a list of
 * children; an unset value reads back as the text "null".
 */
package jalbevo.ui;

import java.util.ArrayList;

public class Var {
  public String name;
  public boolean hasType;
  public String type;
  public boolean isArray;
  public int arrayOffset;
  public String href;
  public int varsIndex;
  public int numChildren;
  public ArrayList theChildren = new ArrayList();
  protected String val;

  public Var(){name="uninitialized";}
  public Var(String varName)
  {
    name = varName;
  }

  public void setValue(String s) {val = s;}
  public String getValue() { 
    return(isNull() ? "null" : val);
  }
  public boolean isNull() { return val == null; }
}
