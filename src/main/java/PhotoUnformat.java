/**
 * Entry point that opens the main window; TITLE labels both windows.
 */
public class PhotoUnformat {
  public final static String TITLE="PhotoUnformat v2.0 (c) 2004 fotowerk.example";
  public static void main (String args[]) {
    new Frame1();
  }
}
