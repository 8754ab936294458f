/*
 * Builds the main window, where the user picks a disk image file, an output directory and a
 * maximum image size in KiB, then starts recovery. The two browse buttons fill the text fields
 * through one shared file chooser. The rescue button reads all three fields and passes them to a
 * new Dialog1, which does the scanning.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Frame1 extends JFrame implements ActionListener {
  JButton image_button, target_button, rescue_button;
  JTextField image_txt, target_txt, max_txt;
  /**
   * Both browse buttons share this chooser, so each branch sets the selection mode again before
   * opening it.
   */
  JFileChooser filechooser = new JFileChooser();

  Frame1() {
    super(PhotoUnformat.TITLE);
    JPanel content_pane = new JPanel(), image_panel = new JPanel(), target_panel = new JPanel();
    image_txt=new JTextField(); target_txt=new JTextField();
    // Preset to the same 1500 KiB that actionPerformed falls back to when the field holds no
    // number.
    max_txt=new JTextField("1500");
    image_button=new JButton("...");
    image_button.addActionListener(this);
    target_button=new JButton("...");
    target_button.addActionListener(this);
    rescue_button=new JButton("Wiederherstellen!");
    rescue_button.addActionListener(this);
    content_pane.setLayout(new BoxLayout(content_pane, BoxLayout.Y_AXIS));
    image_panel.setLayout(new BoxLayout(image_panel, BoxLayout.X_AXIS));
    target_panel.setLayout(new BoxLayout(target_panel, BoxLayout.X_AXIS));
    content_pane.add(new JLabel("Datenträger-Image:"));
    image_panel.add(image_txt); image_panel.add(image_button);
    content_pane.add(image_panel);
    content_pane.add(new JLabel("Ausgabe-Verzeichnis:"));
    target_panel.add(target_txt); target_panel.add(target_button);
    content_pane.add(target_panel);
    content_pane.add(new JLabel("Maximale Bildgröße: (in KiB)"));
    content_pane.add(max_txt);
    content_pane.add(rescue_button);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        // Closing the main window ends the whole JVM, including any recovery thread still running.
        System.exit(0);
      }
    });
    setContentPane(content_pane); pack(); show();
  }

  public void actionPerformed(ActionEvent e) {
    // Only the three buttons register this listener, so the source is always a JButton.
    JButton b = (JButton)e.getSource();
    //Welcher Button wurde gedrückt?
    if(b==image_button) {
      filechooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      if(filechooser.showOpenDialog(this) ==
        JFileChooser.APPROVE_OPTION) {
        image_txt.setText(filechooser.getSelectedFile().getAbsolutePath());
      }
    }
    else if(b==target_button) {
      filechooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      if(filechooser.showSaveDialog(this) ==
        JFileChooser.APPROVE_OPTION) {
        target_txt.setText(filechooser.getSelectedFile().getAbsolutePath());
      }
    }
    else if(b==rescue_button) {
      int size = 1500 ;
      //Wert aus max_txt auslesen (wenn es eine Zahl ist)
      try { size=Integer.parseInt(max_txt.getText()); }
      catch (NumberFormatException nfe) {}
      // The field texts are passed unchanged. Dialog1 opens modal with this frame as its parent.
      new Dialog1(this, image_txt.getText(), target_txt.getText(), size);
    }
  }
}
