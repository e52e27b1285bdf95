package core.script.runtime;

import core.script.value.ScriptValue;

/** The arguments of the command being run; GameHost makes it current around onCommand. */
public final class ScriptContext {
  
  static ScriptContext current;
  
  private final ScriptValue[] args;
  
  private int next = 0;
  
  ScriptContext(ScriptValue[] args) {
    this.args = args;
  }
  
  /** The next argument of the current command in order, or null when none are left. */
  public static ScriptValue nextArg() {
    ScriptContext context = current;
    if (context == null || context.next >= context.args.length)
      return null; 
    return context.args[context.next++];
  }
}
