import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Resource reading and small text helpers. There is one shared instance.
 */
public class PlatformHelper {
   private static final PlatformHelper instance = new PlatformHelper();

   private PlatformHelper() {
   }

   public static PlatformHelper getInstance() {
      return instance;
   }

   /**
    * Reads a whole classpath resource as UTF-8.
    */
   public String readText(String path) throws IOException {
      InputStream in = this.getClass().getResourceAsStream(path);
      if(in == null) {
         throw new IOException("missing resource " + path);
      }

      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[512];
         int n;
         while((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
         }

         return new String(out.toByteArray(), "UTF-8");
      } finally {
         in.close();
      }
   }

   /**
    * The pieces between separators, each trimmed; empty pieces are kept, so "a,,b," gives
    * {"a", "", "b", ""} and "" gives {""}.
    */
   public static String[] split(String text, char separator) {
      Vector pieces = new Vector();
      int start = 0;
      int end;
      while((end = text.indexOf(separator, start)) >= 0) {
         pieces.addElement(text.substring(start, end).trim());
         start = end + 1;
      }

      pieces.addElement(text.substring(start).trim());
      String[] result = new String[pieces.size()];
      pieces.copyInto(result);
      return result;
   }
}
