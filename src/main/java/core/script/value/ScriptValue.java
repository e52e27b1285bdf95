package core.script.value;

/**
 * A script value: one int, one string, or a list of strings. For a list, select picks the element
 * that getInt and getString read.
 */
public final class ScriptValue {
  
  private int number;
  
  /** Null when the value is an int or a list. */
  private String text;
  
  /** Null unless the value is a list. */
  private String[] list;
  
  private int index;
  
  public static ScriptValue of(int number) {
    ScriptValue value = new ScriptValue();
    value.number = number;
    return value;
  }
  
  public static ScriptValue of(String text) {
    ScriptValue value = new ScriptValue();
    value.text = text;
    return value;
  }
  
  public static ScriptValue of(String[] list) {
    ScriptValue value = new ScriptValue();
    value.list = list;
    return value;
  }
  
  /** Text is read as a decimal int. */
  public int getInt() {
    if (text == null && list == null)
      return number; 
    return Integer.parseInt(getString());
  }
  
  public String getString() {
    if (list != null)
      return list[index]; 
    if (text != null)
      return text; 
    return String.valueOf(number);
  }
  
  public int length() {
    return (list == null) ? 1 : list.length;
  }
  
  /** Ignored for a single value or an index out of range. */
  public void select(int i) {
    if (list != null && i >= 0 && i < list.length)
      index = i; 
  }
}
