import java.io.IOException;
import java.util.Vector;

/**
 * Parses the .anu text format: one command per line, tokens separated by single spaces, blank
 * lines and lines starting with '#' ignored. Commands: "anim N", "frame", "fill x y w h RRGGBB",
 * "rect x y w h RRGGBB", "text x y RRGGBB words..." and "box x y w h".
 */
public class AnimLoader {
   /**
    * The images flag would ask for bitmap frames; the .anu format draws shapes only, so it is not
    * read.
    */
   public static AnimData load(String path, boolean images, PlatformHelper helper) throws IOException {
      AnimData data = new AnimData();
      data.name = path;
      String[] lines = PlatformHelper.split(helper.readText(path), '\n');
      Vector frames = null;
      AnimData.Frame frame = null;
      for(int i = 0; i < lines.length; i++) {
         String line = lines[i];
         if(line.length() == 0 || line.charAt(0) == '#') {
            continue;
         }

         String[] t = PlatformHelper.split(line, ' ');
         String command = t[0];
         if(command.equals("anim")) {
            int anim = Integer.parseInt(t[1]);
            while(data.anims.size() <= anim) {
               data.anims.addElement(new Vector());
            }

            frames = (Vector)data.anims.elementAt(anim);
         } else if(command.equals("frame")) {
            frame = new AnimData.Frame();
            frames.addElement(frame);
         } else if(command.equals("box")) {
            frame.boxes.addElement(new int[] {Integer.parseInt(t[1]), Integer.parseInt(t[2]),
                  Integer.parseInt(t[3]), Integer.parseInt(t[4])});
         } else if(command.equals("text")) {
            frame.ops.addElement(new int[] {AnimData.TEXT, Integer.parseInt(t[1]),
                  Integer.parseInt(t[2]), 0, 0, Integer.parseInt(t[3], 16)});
            frame.texts.addElement(line.substring(line.indexOf(t[3]) + t[3].length() + 1));
         } else {
            frame.ops.addElement(new int[] {command.equals("fill") ? AnimData.FILL : AnimData.RECT,
                  Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3]),
                  Integer.parseInt(t[4]), Integer.parseInt(t[5], 16)});
            frame.texts.addElement(null);
         }
      }

      return data;
   }
}
