import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Modal dialog that reads a disk image in 512-byte sectors on its own thread and writes each run
 * of sectors that starts with an EXIF or JFIF header into a numbered file in the target directory.
 */
public class Dialog1 extends JDialog implements ActionListener, Runnable {
  volatile Thread runner = null;
  File image, target;
  int max_image_size;
  JButton cancel_btn;
  JProgressBar progress;
  JLabel progress_label, found_label;
  int max_sectors, current_sector;
  int found_images;

  Dialog1(JFrame parent, String img, String targ, int size) {
    super(parent,
      PhotoUnformat.TITLE+" - Wiederherstellen", true);
    //noch nicht schließen lassen
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    //Datei, Zielverzeichnis und Bildgröße festlegen
    image=new File(img);
    target=new File(targ);
    max_image_size=size;
    //Konsistenz prüfen
    if(!image.canRead()) {
      JOptionPane.showMessageDialog(this,
        "Die Datei "+image+" ist nicht lesbar oder es wurde keine Datei angegeben!",
        "Fehler",
        JOptionPane.ERROR_MESSAGE);
      // On a check failure the constructor returns before any component is added, so the dialog is
      // never shown and no thread starts.
      return;
    }
    if(!target.canWrite()) {
      JOptionPane.showMessageDialog(this,
        "Das Verzeichnis "+target+" ist nicht schreibbar oder es wurde kein Verzeichnis angegeben!",
        "Fehler",
        JOptionPane.ERROR_MESSAGE);
      return;
    }
    //Statistik-Felder initialisieren
    max_sectors=(int)(image.length()/512);
    // Starts at -1 so the first sector read gets index 0.
    current_sector=-1; found_images=0;
    progress_label=new JLabel(
      "Fortschritt: "+current_sector+"/"+max_sectors);
    found_label=new JLabel(
      "Gefundene Bilder: "+found_images);
    progress=new JProgressBar();
    progress.setMaximum(max_sectors);
    //Abbrechen-Knopf
    cancel_btn=new JButton("abbrechen");
    cancel_btn.addActionListener(this);
    //Komponenten hinzufügen
    JPanel content_pane=new JPanel();
    content_pane.setLayout(new BoxLayout(content_pane, BoxLayout.Y_AXIS));
    content_pane.add(new JLabel("Datenträger-Image: "+image));
    content_pane.add(new JLabel("Dateigröße: "+
      image.length()/1024/1024+" MiB"));
    content_pane.add(new JLabel("Ziel-Verzeichnis: "+target));
    content_pane.add(new JLabel("Maximale Bildgröße: "+max_image_size+" KiB"));
    content_pane.add(new JLabel(" "));
    content_pane.add(progress);
    content_pane.add(progress_label);
    content_pane.add(found_label);
    content_pane.add(new JLabel(" "));
    content_pane.add(cancel_btn);
    //anzeigen
    setContentPane(content_pane);
    pack();
    //Thread starten
    runner = new Thread( this );
    runner.start();
    // For a modal dialog, show() blocks until it is disposed, so the worker thread has to be
    // started before this call.
    show();
  }

  public void run() {
    begin_rescue();
  }
  
  void update_progress() {
    progress.setValue(current_sector);
    progress_label.setText("Fortschritt: "+current_sector+"/"+max_sectors+
      " ("+current_sector*1000L/max_sectors/10.0+"%)");
    found_label.setText("Gefundene Bilder: "+found_images);
  }

  void begin_rescue() {
    byte[] sector = new byte[512];
    FileInputStream stream_in;	//Eingabestream auf den Datenträger
    FileOutputStream stream_out = null;	//Ausgabestream
    int current_image=0;		//Index des Bildes
    boolean image_data=false;		//Sind wir auf einem Bild-Datenbereich?
    //gibt die Anzahl an Sektoren an, die dann gespeichert werden sollen
    int save_count=max_image_size*1024/512;

    try {
      //Stream (r) auf den Datenträger (image) öffnen
      stream_in=new FileInputStream(image);
      //unbegrenzte Schleife...
      while(true) {
        //Datenträger Sektor für Sektor durchgehen
        while(stream_in.read(sector)!=-1) {
          //da ein neuer Sektor eingelesen wurde
          current_sector++;
          //Anzeige im Event-Thread aktualisieren
          SwingUtilities.invokeLater(new Runnable() {
            public void run() { update_progress(); }
          });
          //Sind wir idle?
          if(runner == null) {
            //dann verlasse die Hauptschleife
            break;
          }

          // This runs before the header test, so a header sector that arrives while an image is
          // still open is appended to that image before the next file starts.
          if(image_data) {
            if(save_count>0) {
              //schreibe Sektor in den Ausgabestream
              save_count--; stream_out.write(sector);
            }
            else {
              //schalte den Schreibmodus aus
              image_data=false;
              //schließe den Ausgabestream
              stream_out.close();
            }
          }

          //Die Suchmuster
          if(
            //EXIF Files
            (sector[0]==(byte)0xFF) && 
            (sector[1]==(byte)0xD8) &&
            (sector[6]==(byte)0x45) &&
            (sector[7]==(byte)0x78) &&
            (sector[8]==(byte)0x69) &&
            (sector[9]==(byte)0x66)
          ||
            //JFIF Files
            (sector[0]==(byte)0xFF) && 
            (sector[1]==(byte)0xD8) &&
            (sector[6]==(byte)0x4A) &&
            (sector[7]==(byte)0x46) &&
            (sector[8]==(byte)0x49) &&
            (sector[9]==(byte)0x46)
          ) {
            //JEP, wir sind jetzt im Datenbereich eines Bildes
            //ggf. den bestehenden Ausgabestream schließen
            if(image_data) stream_out.close();

            // Each header resets the budget, and the header sector counts against it: 1500 KiB
            // allows at most 3000 sectors, which is 1,536,000 bytes.
            image_data=true;
            found_images++;
            current_image++;
            save_count=max_image_size*1024/512;

            //Schreibstream (w) im jeweiligen Zielverzeichnis öffnen
            String image_id;
            // Pads to three digits, e.g. 7 becomes img007.jpg and 42 becomes img042.jpg. From 1000
            // on the name simply grows. An existing file with the same name is overwritten.
            if(current_image<100&&current_image>=10)
              image_id="0"+current_image;
            else if(current_image<10)
              image_id="00"+current_image;
            else
              image_id=""+current_image;

            stream_out=new FileOutputStream(
              ""+target+File.separator+
              "img"+image_id+".jpg");

            //Sektor speichern
            save_count--; stream_out.write(sector);
          }
        }
        //jetzt sind wir entweder idle, oder die Liste ist durch
        //Streams schließen
        stream_in.close();
        if(stream_out!=null) stream_out.close();
        // The outer loop always ends after one pass.
        break;
      }
    }
    catch (IOException ioe) {
      System.err.println(ioe);
      // Any I/O error ends the whole program with status 1.
      System.exit(1);
    }
    // Changing the label also changes the default action command, so the next click takes the
    // dispose branch.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() { cancel_btn.setText("FERTIG!"); }
    });
  }

  public void actionPerformed(ActionEvent e) {
    // This only stops the scan. The worker sees null at the next sector, closes its streams and
    // relabels the button.
    if(e.getActionCommand().equals("abbrechen"))
      //Setze runner auf idle
      runner = null;
    else {
      runner = null;
      dispose();
    }
  }
}
