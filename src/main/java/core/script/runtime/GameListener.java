package core.script.runtime;

import core.script.value.ScriptValue;

/** Receives the script commands that are neither script functions nor built-ins. */
public interface GameListener {
  
  /**
   * Runs command; its arguments come from ScriptContext.nextArg(). Returns the result, or null
   * for none (read as 0 in an expression).
   */
  ScriptValue onCommand(ScriptContext context, String command);
}
