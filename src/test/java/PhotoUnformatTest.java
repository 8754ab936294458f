/*
 * Tests the recovery program end to end through its Swing windows. Each test writes a disk image
 * into a temporary folder, calls the program's main, fills in the main window and clicks its
 * button on a separate thread. It then polls for the dialog that opens and checks that dialog's
 * fields and the files it writes. Every window is disposed after each test, so no stale dialog can
 * satisfy a later lookup.
 */
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the main window as a user would: fills in its fields and clicks its buttons, then watches
 * the dialogs it opens.
 */
public class PhotoUnformatTest {
  static final String JFIF="\377\330\377\340\0\20JFIF", EXIF="\377\330\377\341\0\0Exif";
  @Rule public TemporaryFolder tmp=new TemporaryFolder();
  /**
   * Set by start; joined only after the dialog closes, since the click blocks until then.
   */
  Thread clicker;

  @After public void close_windows() {
    for(Window w: Window.getWindows()) w.dispose();
  }

  /**
   * Builds one 512-byte sector of the fill byte and lays head over its start, with ISO-8859-1
   * mapping each char to one byte.
   */
  static byte[] sector(int fill, String head) {
    byte[] s=new byte[512];
    Arrays.fill(s, (byte)fill);
    byte[] h=head.getBytes(StandardCharsets.ISO_8859_1);
    System.arraycopy(h, 0, s, 0, h.length);
    return s;
  }

  static byte[] join(byte[]... parts) {
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    for(byte[] p: parts) out.writeBytes(p);
    return out.toByteArray();
  }

  // Polls until the check gives something other than null or false, for 20 seconds at most.
  static <T> T await(Callable<T> check) throws Exception {
    // There are 1000 tries 20 ms apart, about 20 seconds in all.
    for(int i=0; i<1000; i++) {
      T t=check.call();
      // Treating FALSE like null lets boolean checks and window lookups share this loop.
      if(t!=null && !Boolean.FALSE.equals(t)) return t;
      Thread.sleep(20);
    }
    throw new AssertionError("Zeitüberschreitung");
  }

  static JDialog showing(String title) {
    // Matches on the title's ending, so the first showing dialog whose title ends that way is
    // returned.
    for(Window w: Window.getWindows())
      if(w instanceof JDialog && w.isShowing() && ((JDialog)w).getTitle().endsWith(title))
        return (JDialog)w;
    return null;
  }

  // Opens the main window as the program does, fills it in and clicks Wiederherstellen! on a
  // thread of its own, since the modal dialog blocks the click until it is disposed.
  void start(String img, String targ, String size) {
    PhotoUnformat.main(new String[0]);
    Frame1 frame=null;
    for(Window w: Window.getWindows())
      if(w instanceof Frame1 && w.isShowing()) frame=(Frame1)w;
    frame.image_txt.setText(img);
    frame.target_txt.setText(targ);
    frame.max_txt.setText(size);
    // Runs the click off the test thread, so the test can keep polling.
    clicker=new Thread(frame.rescue_button::doClick);
    clicker.start();
  }

  Dialog1 dialog() throws Exception {
    return (Dialog1)await(() -> showing(" - Wiederherstellen"));
  }

  // Scans the image to its end and closes the dialog with FERTIG!.
  Dialog1 scan(byte[] data, String size) throws Exception {
    File img=tmp.newFile();
    Files.write(img.toPath(), data);
    start(img.getPath(), tmp.newFolder().getPath(), size);
    Dialog1 d=dialog();
    // FERTIG! on the cancel button marks the end of the scan.
    await(() -> d.cancel_btn.getText().equals("FERTIG!"));
    d.cancel_btn.doClick();
    clicker.join(5000);
    return d;
  }

  static byte[] read(Dialog1 d, String name) throws Exception {
    return Files.readAllBytes(new File(d.target, name).toPath());
  }

  @Test public void recovers_jfif_and_exif_images() throws Exception {
    // Sector 0 is empty, a three-sector JFIF image follows, and a two-sector EXIF image closes the
    // image file; 1500 KiB is far larger than all 3072 bytes.
    byte[] jfif=join(sector(1, JFIF), sector(2, ""), sector(3, "\377\330\377\333"));
    byte[] exif=join(sector(4, EXIF), sector(5, ""));
    Dialog1 d=scan(join(sector(0, ""), jfif, exif), "1500");
    // Only the first 1536 bytes are compared, so img001 may run past the JFIF sectors.
    assertArrayEquals(jfif, Arrays.copyOf(read(d, "img001.jpg"), jfif.length));
    assertArrayEquals(exif, read(d, "img002.jpg"));
    assertFalse(new File(d.target, "img003.jpg").exists());
    assertEquals("Gefundene Bilder: 2", d.found_label.getText());
  }

  @Test public void cuts_images_at_the_size_in_kib() throws Exception {
    byte[] data=join(sector(1, JFIF), new byte[3001*512]);
    // A size of 1 KiB cuts the image after 1024 bytes, which is two sectors.
    assertArrayEquals(Arrays.copyOf(data, 1024), read(scan(data, "1"), "img001.jpg"));
    // A size that is not a number is expected to fall back to 1500 KiB, or 1536000 bytes; the 3002
    // sectors here, 1537024 bytes, are just enough to reach the cut.
    assertEquals(1500*1024, read(scan(data, "keine Zahl"), "img001.jpg").length);
  }

  @Test public void cancel_stops_the_scan_and_closes() throws Exception {
    File img=tmp.newFile();
    // A 1 GiB image keeps the scan running long enough for the cancel to land mid-scan.
    try(RandomAccessFile f=new RandomAccessFile(img, "rw")) { f.setLength(1L<<30); }
    start(img.getPath(), tmp.newFolder().getPath(), "1500");
    Dialog1 d=dialog();
    await(() -> d.current_sector>0);
    d.cancel_btn.doClick();
    await(() -> d.cancel_btn.getText().equals("FERTIG!"));
    // Stopping short of the last sector index shows the cancel ended the scan early.
    assertTrue(d.current_sector<d.max_sectors-1);
    d.cancel_btn.doClick();
    clicker.join(5000);
    assertFalse(d.isShowing());
    assertFalse(clicker.isAlive());
  }

  @Test public void scans_images_of_4_gib() throws Exception {
    File img=tmp.newFile();
    try(RandomAccessFile f=new RandomAccessFile(img, "rw")) {
      // 4L<<30 bytes is 8388608 sectors, too many bytes for an int.
      f.write(sector(1, JFIF)); f.setLength(4L<<30);
    }
    start(img.getPath(), tmp.newFolder().getPath(), "1500");
    Dialog1 d=dialog();
    File out=new File(d.target, "img001.jpg");
    await(() -> out.length()==1500*1024);
    d.cancel_btn.doClick();
    await(() -> d.cancel_btn.getText().equals("FERTIG!"));
    assertTrue(Arrays.stream(d.getContentPane().getComponents()).anyMatch(c ->
      c instanceof JLabel && ((JLabel)c).getText().equals("Dateigröße: 4096 MiB")));
    // Setting the last sector by hand checks that the label shows 99.9% rather than rounding up to
    // 100%.
    d.current_sector=d.max_sectors-1;
    d.update_progress();
    assertEquals("Fortschritt: 8388607/8388608 (99.9%)", d.progress_label.getText());
  }

  void assert_error(String img, String targ) throws Exception {
    start(img, targ, "1500");
    JDialog error=await(() -> showing("Fehler"));
    // A dispose that comes while the box is still being shown can be lost, so it is repeated.
    await(() -> { error.dispose(); clicker.join(100); return !clicker.isAlive(); });
    // Each leftover Dialog1 must never have started its runner.
    for(Window w: Window.getWindows())
      if(w instanceof Dialog1) assertNull(((Dialog1)w).runner);
  }

  @Test public void unreadable_image_or_missing_folder_is_an_error() throws Exception {
    // An empty path serves as the unreadable image; the next case uses a target folder that does
    // not exist.
    assert_error("", tmp.getRoot().getPath());
    assert_error(tmp.newFile().getPath(), new File(tmp.getRoot(), "fehlt").getPath());
  }
}
