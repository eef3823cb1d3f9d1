/*
 * Builds a Swing sequencer window whose 1024-row, 8-column table holds OSC message text, and plays
 * one row per clock tick. On each tick clockAction sends every non-empty cell of the current row
 * as a UDP datagram to the local host on active_port, then moves to the next row, wrapping from
 * loop end f back to loop start s. The list on the right holds message templates that a
 * right-click copies into the selected table cell. The table data and the list model are saved and
 * opened with Java serialization, in that order. Handlers and ticks share iterator, s, f and
 * active_port, and all run on the Swing event thread because Clock.shout dispatches ticks there.
 */
package javaapplication4;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

public class Main extends JFrame implements ActionListener, ClockListener, ChangeListener, MouseListener{
    JTable table;
    JPanel panel;
    JToolBar toolbar;
    JButton start;
    JButton stop;
    JScrollPane scroll;
    Clock clock;
    JLabel lperiod;
    JSpinner period;
    JSpinner loopStart;
    JSpinner loopEnd;
    JLabel lstart;
    JLabel lend;
    JList list;
    JScrollPane listScroll;
    JPanel lPanel;
    JToolBar listTools;
    JButton add;
    JButton remove;
    JButton edit;
    DefaultListModel lmod;
    JSplitPane split;
    DefaultTableModel tmod;
    JMenuBar menubar;
    JMenu file;
    JMenuItem fresh;    
    JMenuItem open;
    JMenuItem save;
    JMenuItem quit;
    JMenuItem port;
    JMenuItem help;
    
    /**
     * array is only read, as the blank grid given to the table model at start and on New.
     */
    Object[][] array;
    /**
     * names and nam both hold the column headers 0 to 7: names for the array form of
     * setDataVector, nam for the Vector form used by open.
     */
    Object[] names;
    Vector<Integer> nam;
    /**
     * s and f are the inclusive first and last rows of the play loop, set by the loop spinners;
     * the defaults cover all 1024 rows.
     */
    int s = 0;
    int f = 1023;
    /**
     * UDP destination port on the local host, changed from the Port menu item.
     */
    int active_port = 1234;  
    
    /**
     * socket, packet and oscar are reused for every send in clockAction.
     */
    DatagramSocket socket;
    DatagramPacket packet;
    OSCPacket oscar;
    
    public Main(){
      super("Canvas");
      setDefaultCloseOperation(EXIT_ON_CLOSE);
      setBounds(400, 400, 600, 400);
      clock = new Clock();
      // Matches the period spinner's starting value of 30; the spinner only updates clock.period
      // on later changes.
      clock.period = 30;
      clock.addListener(this);
      try{
        // Bound to any free local port, since it only sends. If creation fails, socket stays null
        // and each later send throws inside clockAction's catch, which prints it.
        socket = new DatagramSocket();
      }catch(SocketException e){
        System.out.println("socket failure: "+e.getMessage());
      }
      // 1024 rows, matching the 0 to 1023 range of the loop spinners and f's default.
      array = new Object[1024][8];    
      names = new Object[8];    
      nam = new Vector<Integer>();
      menubar = new JMenuBar();
      file = new JMenu("File");
      help = new JMenuItem("Help...");
      fresh = new JMenuItem("New");
      open = new JMenuItem("Open...");
      save = new JMenuItem("Save...");
      quit = new JMenuItem("Quit");
      port = new JMenuItem("Port...");
      fresh.addActionListener(this);
      open.addActionListener(this);
      save.addActionListener(this);
      quit.addActionListener(this);
      port.addActionListener(this);
      help.addActionListener(this);
      file.add(fresh);
      file.add(open);
      file.add(save);
      file.addSeparator();
      file.add(port);
      file.addSeparator();
      file.add(help);
      file.addSeparator();
      file.add(quit);
      menubar.add(file);
      setJMenuBar(menubar);            
      lmod = new DefaultListModel();
      list = new JList(lmod);
      listScroll = new JScrollPane(list);
      lPanel = new JPanel();
      lPanel.setLayout(new BoxLayout(lPanel, BoxLayout.Y_AXIS));
      listTools = new JToolBar();
      listTools.setFloatable(false);
      listTools.setMaximumSize(new Dimension(500, 100));
      add = new JButton("New");
      add.addActionListener(this);
      remove = new JButton("Remove");
      edit = new JButton("Edit");
      remove.addActionListener(this);
      edit.addActionListener(this);
      listTools.add(add);
      listTools.add(edit);
      listTools.add(remove);
      lPanel.add(listTools);
      lPanel.add(listScroll);      
      
      // The minimum of 1 keeps clock.period above zero, which TimeChecker divides by on every pass
      // of its loop.
      period = new JSpinner(new SpinnerNumberModel(30, 1, 1000, 1));
      lperiod = new JLabel(" Period: ");
      period.addChangeListener(this);
      loopStart = new JSpinner(new SpinnerNumberModel(0, 0, 1023, 1));
      lstart = new JLabel(" Loop Start: ");
      loopStart.addChangeListener(this);
      loopEnd = new JSpinner(new SpinnerNumberModel(1023, 0, 1023, 1));
      lend = new JLabel(" Loop End: ");
      loopEnd.addChangeListener(this);
      start = new JButton("Start");
      start.addActionListener(this);
      stop = new JButton("Stop"); 
      stop.addActionListener(this);
      toolbar = new JToolBar();
      toolbar.setFloatable(false);
      toolbar.add(start);
      toolbar.add(stop);
      toolbar.add(lperiod);
      toolbar.add(period);
      toolbar.add(lstart);
      toolbar.add(loopStart);
      toolbar.add(lend);
      toolbar.add(loopEnd);
      toolbar.setMaximumSize(new Dimension(500, 100));
      panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
      panel.add(toolbar);      
      for(int i = 0; i < names.length; i++){
        names[i] = i;
        nam.add(i);
      }
      tmod = new DefaultTableModel(array, names);
      table = new JTable(tmod);
      scroll = new JScrollPane(table);
      // Right-clicks on the table reach mouseClicked, which fills a cell from the template list.
      table.addMouseListener(this);
      split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scroll, lPanel);
      split.setDividerLocation(400);
      JPanel content = new JPanel();
      content.setLayout(new BoxLayout(content, BoxLayout.X_AXIS));
      content.add(split);

      panel.add(content);
      setContentPane(panel);
      setVisible(true);
    }

    /**
     * One handler for every button and menu item; it branches on the event source, and each branch
     * is independent of the others.
     */
    public void actionPerformed(ActionEvent e){
    
      if(e.getSource() == fresh){
        int response = JOptionPane.showConfirmDialog(null, "Save your work?",
        "New", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);     
        // The work is cleared only once it is saved. Cancel changes nothing.
        if(response == JOptionPane.YES_OPTION && save()){
          // DefaultTableModel copied array into its own vectors, so array is still all null and
          // this restores a blank 1024x8 grid.
          tmod.setDataVector(array,names);
          lmod = new DefaultListModel();
          list.setModel(lmod);
        }
        // No discards the work without saving.
        if(response == JOptionPane.NO_OPTION){
          tmod.setDataVector(array,names);
          lmod = new DefaultListModel();
          list.setModel(lmod);         
        }    
      }  
      if(e.getSource() == start)clock.start();
      if(e.getSource() == stop){
        clock.stop();
        // Rewinding to the loop start makes the next Start replay from the loop's first row; the
        // clock's stop clears the TimeChecker thread, so Start launches a new one.
        iterator = s;
      }
      if(e.getSource() == open) open();
      if(e.getSource() == save) save();
      if(e.getSource() == port){
        // The current port is offered as the default; Cancel returns null and leaves it, and
        // non-numeric input is printed and leaves it too.
        String response = JOptionPane.showInputDialog("localhost port number", active_port);
        try{
          if(response != null) active_port = Integer.valueOf(response);
        }catch(NumberFormatException ex){
          System.out.println("exception: "+ex.getMessage());
        }
      }
      // Cancel, closing the dialog, or a save that is cancelled or fails leaves the application
      // running.
      if(e.getSource() == quit){
        int response = JOptionPane.showConfirmDialog(null, "Save your work?",
        "Quit", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);    
        if(response == JOptionPane.YES_OPTION){
          if(save()) System.exit(0);
        }
        if(response == JOptionPane.NO_OPTION) System.exit(0);
      }
      if(e.getSource() == add){
        // The example text is the dialog's initial value, so it appears ready to edit; Cancel
        // returns null and adds nothing.
        String response = JOptionPane.showInputDialog(this, "Enter an OSC message:", "e.g. /foo ,ifs 43 4.3 bar");
        if(response != null) lmod.addElement(response);
      }
      if(e.getSource() == remove){
        // Removes the first list element equal to the selected message.
        lmod.removeElement(list.getSelectedValue());
      }
      if(e.getSource() == edit){
        // The edited message is appended, so it moves to the end of the list; with nothing
        // selected the dialog starts empty and the result is simply added.
        String response = JOptionPane.showInputDialog(this, "Enter an OSC message:", list.getSelectedValue());
        if(response != null){
          lmod.removeElement(list.getSelectedValue());
          lmod.addElement(response);
        }
      }
      if(e.getSource() == help){
        JOptionPane.showMessageDialog(this, "Canvas 0.1\n\nOSC Messages are in the form /foo ,ifs 43 4.4 bar\nwhere ,ifs represents the typetags.  They must be\nentered in order to work.  To use message templates\nselect a message on the right then highlight a box\nin the table and right click.\n\nFor help or development information contact\nSam at sam@mail.example"); 
      }    

    }
    
    int iterator = 0;
    /**
     * Deserialization filter for open: only the listed classes, those a saved table row vector and
     * DefaultListModel are built from, may be read, and the trailing !* rejects any other class.
     */
    private static final ObjectInputFilter PROJECT_FILTER = ObjectInputFilter.Config.createFilter(
      "java.util.Vector;javax.swing.DefaultListModel;javax.swing.AbstractListModel;"
      + "javax.swing.event.EventListenerList;java.lang.String;java.lang.Number;java.lang.Integer;"
      + "java.lang.Long;java.lang.Float;java.lang.Double;java.lang.Boolean;java.lang.Object;!*");
    /**
     * Reads the two objects in the order save wrote them, the table's row vector and then the list
     * model; any failure, including a class rejected by the filter or a failed cast, is printed.
     */
    public void open(){
      JFileChooser fc = new JFileChooser();
      int response = fc.showOpenDialog(this);
      if(response == JFileChooser.APPROVE_OPTION){
        try(FileInputStream filer = new FileInputStream(fc.getSelectedFile())){
          ObjectInputStream obin = new ObjectInputStream(filer);
          obin.setObjectInputFilter(PROJECT_FILTER);
          Vector data = (Vector) obin.readObject();
          lmod = (DefaultListModel) obin.readObject();
          list.setModel(lmod);
          // The rows come from the file, so the table takes whatever row count was saved; nam
          // supplies the eight column headers.
          tmod.setDataVector(data,nam);
        }catch(Exception e){
          System.out.println("error in open method: "+e.getMessage());
        }
      }      
    }
    
    /**
     * Returns true only when the project was written, so a cancelled or failed save keeps the work.
     */
    public boolean save(){
      JFileChooser fc = new JFileChooser();
      int response = fc.showSaveDialog(this);
      if(response == JFileChooser.APPROVE_OPTION){
        try(FileOutputStream filer = new FileOutputStream(fc.getSelectedFile())){
          ObjectOutputStream obout = new ObjectOutputStream(filer);
          // Order matters: open reads the row vector first and the list model second.
          obout.writeObject(tmod.getDataVector());
          obout.writeObject(lmod);
          // Closing flushes the object stream's buffered bytes before success is reported.
          obout.close();
          return true;
        }catch(Exception e){
          System.out.println("save method error: "+e.getMessage());
        }
      }
      return false;
    }

    /**
     * Plays one row per tick. Example with s = 2 and f = 4: rows 2, 3 and 4 are sent and iterator
     * reaches 5, which is above f, so the next tick restarts at 2. A loop end lowered below the
     * current row likewise sends it back to s on the next tick.
     */
    public void clockAction(){
      if(iterator > f) iterator = s;
      // Highlighting the row being sent shows the play position.
      table.setRowSelectionInterval(iterator,iterator);
      if(array[0][0] != null) System.out.println(""+array[0][0].toString());
      for(int i = 0; i < names.length; i++){
        String value;
        // An empty cell holds no message, so it sends nothing.
        if(table.getModel().getValueAt(iterator, i) != null) value = table.getModel().getValueAt(iterator, i).toString();
        else value = null;
        if(value != null && value.length()>0){
          try{
            // A malformed message or a send failure is printed, and the remaining columns of the
            // row are still sent.
            oscar = new OSCPacket(value);
            // One datagram per cell, addressed to the local host at active_port and sized by the
            // encoded OSC bytes.
            packet = new DatagramPacket(oscar.toByteArray(), oscar.bytesLength(),
            InetAddress.getLocalHost(), active_port);
            socket.send(packet);
          }catch(Exception e) {
            System.out.println("Socket error: "+e.getMessage());
          }
        }
      }
      iterator++;
    }
    /**
     * Spinner changes apply at once: TimeChecker reads clock.period on each pass, and the next
     * tick uses the new s and f. Loop start and end also select their row so the bound is visible.
     */
    public void stateChanged(ChangeEvent e){
      if(e.getSource() == period){
        SpinnerNumberModel n = (SpinnerNumberModel)period.getModel();
        clock.period = n.getNumber().intValue();
      }
      if(e.getSource() == loopStart){
        SpinnerNumberModel n = (SpinnerNumberModel)loopStart.getModel();
        s = n.getNumber().intValue();
        table.setRowSelectionInterval(s,s);        
      }
      if(e.getSource() == loopEnd){
        SpinnerNumberModel n = (SpinnerNumberModel)loopEnd.getModel();
        f = n.getNumber().intValue();
        table.setRowSelectionInterval(f,f);            
      }
    } 
    public static void main(String[] args){
      new Main();
    }
    public void mouseClicked(MouseEvent m){
       // BUTTON3 is the right mouse button. The selected list message is copied into the selected
       // cell only when both a message and a row are selected.
       if(m.getButton() == MouseEvent.BUTTON3)
        if(list.getSelectedValue() != null)
          if(table.getSelectedRow() != -1)
            tmod.setValueAt(list.getSelectedValue(), table.getSelectedRow(), table.getSelectedColumn());
    }
    /**
     * Only clicks are handled; the other mouse events need no action.
     */
    public void mouseEntered(MouseEvent m){
    }
    public void mouseExited(MouseEvent m){
    }
    public void mousePressed(MouseEvent m){
    }
    public void mouseReleased(MouseEvent m){
    
    } 
}
