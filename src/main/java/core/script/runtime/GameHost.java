package core.script.runtime;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import core.script.value.ScriptValue;

/**
 * Loads scripts and runs their functions. Each function is compiled to a flat list of
 * instructions with jumps; every call frame keeps its own program counter and for-loop state, so
 * a script paused by a command goes on right after that command. Expressions run on one shared
 * operand stack.
 */
public final class GameHost {
  
  /** Used by the built-in random(n). */
  public static Random random = new Random();
  
  private static final int PUSH = 0;
  
  private static final int LOAD = 1;
  
  private static final int STORE = 2;
  
  private static final int JZ = 3;
  
  private static final int JMP = 4;
  
  private static final int FORIN = 5;
  
  private static final int NEXT = 6;
  
  private static final int CALL = 7;
  
  private static final int NEG = 8;
  
  /** Opcode of OPS[i] is BINARY + i: 0..1 additive, 2..4 multiplicative, 5..10 comparisons. */
  private static final int BINARY = 9;
  
  private static final String[] OPS = new String[] { "+", "-", "*", "/", "%", "==", "!=", "<", 
      ">", "<=", ">=" };
  
  private static final ScriptValue ZERO = ScriptValue.of(0);
  
  private GameListener listener;
  
  /** Function name to Function, for all loaded scripts. */
  private Hashtable functions = new Hashtable();
  
  /** Script path to its own Hashtable of name to Function. */
  private Hashtable scripts = new Hashtable();
  
  private Hashtable variables = new Hashtable();
  
  private Stack frames = new Stack();
  
  private Stack values = new Stack();
  
  private boolean paused = false;
  
  /* Parser state, used only during load */
  private Vector tokens;
  
  private int pos;
  
  private int lineNumber;
  
  private Function function;
  
  /**
   * Open blocks of the function being parsed as int[] { kind, instruction }: JZ for an if and its
   * jump, JMP for an else and its jump, FORIN for a for and its NEXT.
   */
  private Stack blocks = new Stack();
  
  private static final class Op {
    int op;
    int a;
    int b;
    Object name;
  }
  
  private static final class Function {
    Vector code = new Vector();
    /** Number of for-loop slots a frame needs. */
    int loops;
    
    int emit(int op, int a, int b, Object name) {
      Op o = new Op();
      o.op = op;
      o.a = a;
      o.b = b;
      o.name = name;
      code.addElement(o);
      return code.size() - 1;
    }
  }
  
  private static final class Frame {
    Function function;
    int pc;
    ScriptValue[] lists;
    int[] indexes;
    
    Frame(Function function) {
      this.function = function;
      lists = new ScriptValue[function.loops];
      indexes = new int[function.loops];
    }
  }
  
  public GameHost() {
  }
  
  public void setListener(GameListener listener) {
    this.listener = listener;
  }
  
  /**
   * Reads a UTF-8 script from the classpath and adds its functions. A missing or bad script adds
   * nothing and prints why.
   */
  public void load(String path) {
    Hashtable found = new Hashtable();
    InputStream in = getClass().getResourceAsStream(path);
    if (in == null) {
      System.out.println(new StringBuffer().append("script ").append(path).append(" not found")
          .toString());
      return;
    } 
    try {
      try {
        StringBuffer text = new StringBuffer();
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        char[] buffer = new char[512];
        int n;
        while ((n = reader.read(buffer, 0, buffer.length)) > 0)
          text.append(buffer, 0, n); 
        parse(text.toString(), found);
      } finally {
        in.close();
      } 
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("script ").append(path).append(" not loaded: ")
          .append(e.getMessage()).toString());
      return;
    } 
    unload(path);
    scripts.put(path, found);
    for (Enumeration names = found.keys(); names.hasMoreElements();) {
      Object name = names.nextElement();
      functions.put(name, found.get(name));
    } 
  }
  
  /** Drops the functions of a script; frames already running keep their code. */
  public void unload(String path) {
    Hashtable found = (Hashtable)scripts.remove(path);
    if (found == null)
      return; 
    for (Enumeration names = found.keys(); names.hasMoreElements();) {
      Object name = names.nextElement();
      if (functions.get(name) == found.get(name))
        functions.remove(name); 
    } 
  }
  
  /** Starts a loaded function on top of the call stack; an unknown name does nothing. */
  public void call(String name) {
    Function f = (Function)functions.get(name);
    if (f != null)
      frames.push(new Frame(f)); 
  }
  
  /** Runs until the call stack is empty or the script is paused; true when nothing is left. */
  public boolean step() {
    while (!paused && !frames.empty()) {
      Frame frame = (Frame)frames.peek();
      if (frame.pc >= frame.function.code.size()) {
        frames.pop();
      } else {
        execute(frame);
      } 
    } 
    return frames.empty();
  }
  
  public void pause() {
    paused = true;
  }
  
  public void resume() {
    paused = false;
  }
  
  public boolean isPaused() {
    return paused;
  }
  
  public void stop() {
    frames.removeAllElements();
    values.removeAllElements();
    paused = false;
  }
  
  public boolean isRunning() {
    return !frames.empty();
  }
  
  private void execute(Frame frame) {
    Op o = (Op)frame.function.code.elementAt(frame.pc++);
    switch (o.op) {
      case PUSH:
        values.push(o.name);
        break;
      case LOAD:
        ScriptValue value = (ScriptValue)variables.get(o.name);
        values.push((value == null) ? ZERO : value);
        break;
      case STORE:
        variables.put(o.name, values.pop());
        break;
      case JZ:
        if (((ScriptValue)values.pop()).getInt() == 0)
          frame.pc = o.a; 
        break;
      case JMP:
        frame.pc = o.a;
        break;
      case FORIN:
        frame.lists[o.a] = (ScriptValue)values.pop();
        frame.indexes[o.a] = 0;
        break;
      case NEXT:
        ScriptValue list = frame.lists[o.a];
        int i = frame.indexes[o.a];
        if (i >= list.length()) {
          frame.pc = o.b;
        } else {
          list.select(i);
          variables.put(o.name, ScriptValue.of(list.getString()));
          frame.indexes[o.a] = i + 1;
        } 
        break;
      case CALL:
        call((String)o.name, o.a, o.b != 0);
        break;
      case NEG:
        values.push(ScriptValue.of(-((ScriptValue)values.pop()).getInt()));
        break;
      default:
        ScriptValue right = (ScriptValue)values.pop();
        ScriptValue left = (ScriptValue)values.pop();
        values.push(ScriptValue.of(binary(o.op - BINARY, left, right)));
    } 
  }
  
  /**
   * A statement call of a loaded function pushes its frame. Otherwise random or a listener
   * command runs; in an expression its result (null as 0) is pushed.
   */
  private void call(String name, int count, boolean statement) {
    ScriptValue[] args = new ScriptValue[count];
    for (int i = count - 1; i >= 0; i--) {
      args[i] = (ScriptValue)values.pop();
      args[i].select(0);
    } 
    Function f = (Function)functions.get(name);
    if (statement && f != null) {
      frames.push(new Frame(f));
      return;
    } 
    ScriptValue result = null;
    if (name.equals("random")) {
      result = ScriptValue.of(random.nextInt(args[0].getInt()));
    } else if (listener != null) {
      ScriptContext saved = ScriptContext.current;
      ScriptContext context = new ScriptContext(args);
      ScriptContext.current = context;
      try {
        result = listener.onCommand(context, name);
      } finally {
        ScriptContext.current = saved;
      } 
    } 
    if (!statement)
      values.push((result == null) ? ZERO : result); 
  }
  
  /** == and != compare text, the rest use ints. */
  private static int binary(int op, ScriptValue left, ScriptValue right) {
    if (op == 5)
      return left.getString().equals(right.getString()) ? 1 : 0; 
    if (op == 6)
      return left.getString().equals(right.getString()) ? 0 : 1; 
    int x = left.getInt();
    int y = right.getInt();
    switch (op) {
      case 0:
        return x + y;
      case 1:
        return x - y;
      case 2:
        return x * y;
      case 3:
        return x / y;
      case 4:
        return x % y;
      case 7:
        return (x < y) ? 1 : 0;
      case 8:
        return (x > y) ? 1 : 0;
      case 9:
        return (x <= y) ? 1 : 0;
      default:
        return (x >= y) ? 1 : 0;
    } 
  }
  
  private void parse(String text, Hashtable found) {
    String name = null;
    function = null;
    blocks.removeAllElements();
    lineNumber = 0;
    int start = 0;
    while (start < text.length()) {
      int end = text.indexOf('\n', start);
      if (end < 0)
        end = text.length(); 
      String line = text.substring(start, end).trim();
      start = end + 1;
      lineNumber++;
      if (line.length() == 0 || line.charAt(0) == '#')
        continue; 
      tokenize(line);
      String first = next();
      if (function == null) {
        if (!first.equals("function"))
          error("function expected"); 
        name = identifier();
        function = new Function();
      } else if (first.equals("function")) {
        error("end expected");
      } else if (first.equals("end")) {
        if (blocks.empty()) {
          found.put(name, function);
          function = null;
        } else {
          int[] block = (int[])blocks.pop();
          if (block[0] == FORIN) {
            function.emit(JMP, block[1], 0, null);
            ((Op)function.code.elementAt(block[1])).b = function.code.size();
          } else {
            ((Op)function.code.elementAt(block[1])).a = function.code.size();
          } 
        } 
      } else if (first.equals("else")) {
        int[] block = blocks.empty() ? null : (int[])blocks.peek();
        if (block == null || block[0] != JZ)
          error("else without if"); 
        int jump = function.emit(JMP, 0, 0, null);
        ((Op)function.code.elementAt(block[1])).a = function.code.size();
        block[0] = JMP;
        block[1] = jump;
      } else if (first.equals("if")) {
        expression();
        blocks.push(new int[] { JZ, function.emit(JZ, 0, 0, null) });
      } else if (first.equals("for")) {
        String variable = identifier();
        expect("in");
        expression();
        int slot = blocks.size();
        if (function.loops <= slot)
          function.loops = slot + 1; 
        function.emit(FORIN, slot, 0, null);
        blocks.push(new int[] { FORIN, function.emit(NEXT, slot, 0, variable) });
      } else {
        pos--;
        String target = identifier();
        if (accept("=")) {
          expression();
          function.emit(STORE, 0, 0, target);
        } else {
          expect("(");
          callArguments(target, true);
        } 
      } 
      if (pos < tokens.size())
        error("end of line expected"); 
    } 
    if (function != null)
      error("end expected"); 
  }
  
  /** Splits a line; a string token keeps its opening quote only. */
  private void tokenize(String line) {
    tokens = new Vector();
    pos = 0;
    int i = 0;
    while (i < line.length()) {
      char c = line.charAt(i);
      int j = i + 1;
      if (c <= ' ') {
        i++;
        continue;
      } 
      if (c == '"') {
        if ((j = line.indexOf('"', j)) < 0)
          error("unclosed string"); 
        tokens.addElement(line.substring(i, j));
        i = j + 1;
        continue;
      } 
      if (isWordChar(c, false)) {
        while (j < line.length() && isWordChar(line.charAt(j), true))
          j++; 
      } else if (c >= '0' && c <= '9') {
        while (j < line.length() && line.charAt(j) >= '0' && line.charAt(j) <= '9')
          j++; 
      } else if ("=!<>".indexOf(c) >= 0 && j < line.length() && line.charAt(j) == '=') {
        j++;
      } else if ("+-*/%(),=<>".indexOf(c) < 0) {
        error("bad character");
      } 
      tokens.addElement(line.substring(i, j));
      i = j;
    } 
  }
  
  private static boolean isWordChar(char c, boolean digits) {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' 
      || (digits && c >= '0' && c <= '9');
  }
  
  /** The next token, or "" at the end of the line. */
  private String next() {
    return (pos < tokens.size()) ? (String)tokens.elementAt(pos++) : "";
  }
  
  private boolean accept(String token) {
    if (pos < tokens.size() && token.equals(tokens.elementAt(pos))) {
      pos++;
      return true;
    } 
    return false;
  }
  
  private void expect(String token) {
    if (!accept(token))
      error(new StringBuffer().append(token).append(" expected").toString()); 
  }
  
  private String identifier() {
    String token = next();
    if (token.length() == 0 || !isWordChar(token.charAt(0), false))
      error("name expected"); 
    return token;
  }
  
  private void error(String message) {
    throw new IllegalArgumentException(new StringBuffer().append("line ").append(lineNumber)
        .append(": ").append(message).toString());
  }
  
  /** Parses arguments after "(" up to ")" and emits the call. */
  private void callArguments(String name, boolean statement) {
    int count = 0;
    if (!accept(")")) {
      do {
        expression();
        count++;
      } while (accept(","));
      expect(")");
    } 
    function.emit(CALL, count, statement ? 1 : 0, name);
  }
  
  /** Comparisons, over sums, over products, over unary operands; all left-associative. */
  private void expression() {
    sum();
    for (int op; (op = operator(5, 10)) >= 0;) {
      sum();
      function.emit(BINARY + op, 0, 0, null);
    } 
  }
  
  private void sum() {
    product();
    for (int op; (op = operator(0, 1)) >= 0;) {
      product();
      function.emit(BINARY + op, 0, 0, null);
    } 
  }
  
  private void product() {
    unary();
    for (int op; (op = operator(2, 4)) >= 0;) {
      unary();
      function.emit(BINARY + op, 0, 0, null);
    } 
  }
  
  /** Takes the next token if it is one of OPS[from..to] and returns its index, else -1. */
  private int operator(int from, int to) {
    for (int op = from; op <= to; op++) {
      if (accept(OPS[op]))
        return op; 
    } 
    return -1;
  }
  
  private void unary() {
    if (accept("-")) {
      unary();
      function.emit(NEG, 0, 0, null);
      return;
    } 
    String token = next();
    char c = (token.length() > 0) ? token.charAt(0) : ' ';
    if (c == '"') {
      function.emit(PUSH, 0, 0, ScriptValue.of(token.substring(1)));
    } else if (c >= '0' && c <= '9') {
      function.emit(PUSH, 0, 0, ScriptValue.of(Integer.parseInt(token)));
    } else if (c == '(') {
      expression();
      expect(")");
    } else if (isWordChar(c, false)) {
      if (accept("(")) {
        callArguments(token, false);
      } else {
        function.emit(LOAD, 0, 0, token);
      } 
    } else {
      error("expression expected");
    } 
  }
}
