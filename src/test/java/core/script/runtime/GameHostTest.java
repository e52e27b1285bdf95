/*
 * Runs functions of the script /test.s through GameHost with the test itself as listener, so every
 * script command reaches onCommand. There "log" appends its arguments to a buffer, "list" and
 * "twice" return values to the script, and "wait" pauses the host. Each test calls a script
 * function, steps the host, and compares the log; step answers true only once the function has
 * finished.
 */
package core.script.runtime;

import static org.junit.Assert.*;
import org.junit.Before;
import org.junit.Test;
import core.script.value.ScriptValue;

public class GameHostTest implements GameListener {
  
  private GameHost host;
  
  private StringBuffer log = new StringBuffer();
  
  @Before
  public void setUp() {
    host = new GameHost();
    host.setListener(this);
    host.load("/test.s");
  }
  
  public ScriptValue onCommand(ScriptContext context, String command) {
    // Pausing from inside the command makes the current step return false.
    if (command.equals("wait"))
      host.pause(); 
    if (command.equals("list"))
      return ScriptValue.of(new String[] { "a", "b", "c" }); 
    if (command.equals("twice")) {
      int n = ScriptContext.nextArg().getInt();
      assertEquals("二十", ScriptContext.nextArg().getString());
      // A third nextArg must be null, so "twice" takes exactly two arguments.
      assertNull(ScriptContext.nextArg());
      return ScriptValue.of(n * 2);
    } 
    if (command.equals("log")) {
      for (ScriptValue v; (v = ScriptContext.nextArg()) != null;)
        log.append(v.getString()).append(' '); 
      log.append(';');
    } 
    return null;
  }
  
  @Test
  public void pausedScriptWaitsThenGoesOnAfterTheCommand() {
    host.call("pauses");
    assertFalse(host.step());
    // While paused, a further step adds nothing to the log.
    assertFalse(host.step());
    assertTrue(host.isPaused());
    assertEquals("a ;", log.toString());
    host.resume();
    // After resume, the script runs on to its next wait and logs "c".
    assertFalse(host.step());
    assertEquals("a ;c ;", log.toString());
    host.resume();
    assertTrue(host.step());
    assertEquals("a ;c ;done ;", log.toString());
  }
  
  @Test
  public void argumentsAndResultPassThroughTheListener() {
    host.call("args");
    assertTrue(host.step());
    assertEquals("41 是 ;", log.toString());
  }
  
  @Test
  public void forLoopWalksAList() {
    host.call("walk");
    assertTrue(host.step());
    assertEquals("1 a ;2 b ;3 c ;", log.toString());
  }
}
