/*
 * Runs each test against a fresh Main and a UDP receiver bound to a free port. A button press is
 * queued on the event thread and returns a future; while it waits, the test thread polls for the
 * dialog it opens, fills in and clicks that dialog, and only then waits on the future, because the
 * action cannot finish until the modal dialog closes. Datagrams that arrive are decoded with
 * OSCPacket and compared in text form.
 */
package javaapplication4;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives a real Main as a user would: presses its buttons and menu items on the event thread and
 * answers the dialogs they open. Packets are received on a free port set through File > Port....
 */
public class MainTest {
    /**
     * These are UIManager keys, not labels; reply() compares each button's text with the label
     * stored under the key, so the match does not depend on the locale.
     */
    static final String OK = "OptionPane.okButtonText";
    static final String CANCEL = "OptionPane.cancelButtonText";
    static final String NO = "OptionPane.noButtonText";
    static final String YES = "OptionPane.yesButtonText";
    Main main;
    DatagramSocket receiver;

    @BeforeEach
    public void open() throws Exception{
      // Port 0 asks the system for any free port, and getLocalPort() later reports which one.
      receiver = new DatagramSocket(0);
      // A receive that gets nothing fails after 5 s rather than hanging the test.
      receiver.setSoTimeout(5000);
      main = new Main();
    }

    @AfterEach
    public void close() throws Exception{
      // Ticking is stopped before the window is disposed on the event thread.
      main.clock.stop();
      SwingUtilities.invokeAndWait(main::dispose);
      receiver.close();
    }

    @Test
    public void startSendsTheRowsFilledCellsAndLoopsUntilStopRewinds() throws Exception{
      answer(main.port, "" + receiver.getLocalPort(), OK);
      // Arguments are value, row and column: row 0 gets cells in columns 0, 3 and 7, the one in
      // column 3 being malformed.
      main.tmod.setValueAt("/row ,i 0", 0, 0);
      main.tmod.setValueAt("/bad ,i x", 0, 3);
      main.tmod.setValueAt("/last ,s x", 0, 7);
      main.tmod.setValueAt("/row ,i 1", 1, 3);
      main.tmod.setValueAt("/row ,i 2", 2, 0);
      SwingUtilities.invokeAndWait(() -> {
        main.period.setValue(50);
        main.loopStart.setValue(1);
        main.loopEnd.setValue(2);
      });
      // Expected order: row 0 sends columns 0 and 7 and skips column 3, row 1 sends column 3, row
      // 2 sends column 0, and then the loop returns to row 1.
      press(main.start).get(10, SECONDS);
      // Empty and malformed cells send nothing; after row 2 (Loop End) the loop goes back to row 1 (Loop Start).
      for(String expected : new String[]{"/row ,i 0", "/last ,s x", "/row ,i 1", "/row ,i 2", "/row ,i 1"})
        assertEquals(expected, receive());
      // Twenty-five milliseconds is half the 50 ms period, so stop lands between ticks.
      Thread.sleep(25);
      press(main.stop).get(10, SECONDS);
      // Drains datagrams still in flight; the loop ends only after 300 ms pass with nothing
      // received.
      receiver.setSoTimeout(300);
      try{
        while(true) receive();
      }catch(SocketTimeoutException e){
      }
      receiver.setSoTimeout(5000);
      // The first message after a restart must come from row 1, the Loop Start, not row 0 and not
      // the row where playback stopped.
      press(main.start).get(10, SECONDS);
      assertEquals("/row ,i 1", receive());
    }

    @Test
    public void portTakesANumberAndKeepsThePreviousForANonNumber() throws Exception{
      answer(main.port, "" + receiver.getLocalPort(), OK);
      // The non-number must leave the port from the first answer in place.
      answer(main.port, "not a port", OK);
      main.tmod.setValueAt("/p ,i 7", 0, 0);
      // Called directly to send the current row once; receiving on the first port shows that the
      // bad entry changed nothing.
      main.clockAction();
      assertEquals("/p ,i 7", receive());
    }

    @Test
    public void newEditAndRemoveChangeTheMessageList() throws Exception{
      answer(main.add, "/a ,i 1", OK);
      answer(main.add, "/b ,i 2", OK);
      // Cancel must add nothing, even though text was typed.
      answer(main.add, "/never ,i 0", CANCEL);
      assertEquals(List.of("/a ,i 1", "/b ,i 2"), messages());
      SwingUtilities.invokeAndWait(() -> main.list.setSelectedIndex(0));
      // After editing the first entry the list reads /b then /c, so the edited message is checked
      // in last place.
      answer(main.edit, "/c ,i 3", OK);
      assertEquals(List.of("/b ,i 2", "/c ,i 3"), messages());
      SwingUtilities.invokeAndWait(() -> main.list.setSelectedIndex(0));
      press(main.remove).get(10, SECONDS);
      assertEquals(List.of("/c ,i 3"), messages());
    }

    @Test
    public void rightClickCopiesTheSelectedMessageIntoTheSelectedCell() throws Exception{
      SwingUtilities.invokeAndWait(() -> {
        main.lmod.addElement("/r ,i 5");
        main.list.setSelectedIndex(0);
        main.table.changeSelection(3, 2, false, false);
        // A left click on the selected cell must not copy the message, as the next assertion
        // checks.
        main.table.dispatchEvent(click(MouseEvent.BUTTON1));
      });
      assertNull(main.tmod.getValueAt(3, 2));
      // Only the right button copies into the selected cell, row 3, column 2.
      SwingUtilities.invokeAndWait(() -> main.table.dispatchEvent(click(MouseEvent.BUTTON3)));
      assertEquals("/r ,i 5", main.tmod.getValueAt(3, 2));
    }

    @Test
    public void saveNewAndOpenRestoreTheProjectAndOpenIgnoresOtherFiles(@TempDir Path dir) throws Exception{
      main.tmod.setValueAt("/s ,i 9", 5, 1);
      main.lmod.addElement("/m ,f 0.5");
      File project = dir.resolve("song").toFile();
      // Yes to saving on New, then cancelling the file dialog, keeps the work.
      CompletableFuture<Void> done = press(main.fresh);
      // This option pane has no text field, so null skips typing and only Yes is clicked.
      reply(null, YES);
      JFileChooser chooser = showing(JFileChooser.class);
      SwingUtilities.invokeAndWait(chooser::cancelSelection);
      done.get(10, SECONDS);
      assertEquals("/s ,i 9", main.tmod.getValueAt(5, 1));
      choose(main.save, project);
      // Answering No on New clears the table and the list without saving.
      answer(main.fresh, null, NO);
      assertNull(main.tmod.getValueAt(5, 1));
      assertEquals(0, main.list.getModel().getSize());
      choose(main.open, project);
      assertEquals("/s ,i 9", main.tmod.getValueAt(5, 1));
      assertEquals("/m ,f 0.5", main.list.getModel().getElementAt(0));
      // Neither a text file nor a stream holding a class that save() never writes is opened.
      File text = dir.resolve("notes.txt").toFile();
      Files.writeString(text.toPath(), "not a project");
      File foreign = dir.resolve("foreign").toFile();
      try(ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(foreign))){
        // Written in the same shape as a saved table and list, but with a Date in a cell; opening
        // it must leave the current project unchanged.
        out.writeObject(new Vector<Object>(List.of(new Vector<Object>(List.of(new Date())))));
        out.writeObject(new DefaultListModel<String>());
      }
      for(File other : new File[]{text, foreign}){
        choose(main.open, other);
        assertEquals("/s ,i 9", main.tmod.getValueAt(5, 1));
        assertEquals("/m ,f 0.5", main.list.getModel().getElementAt(0));
      }
    }

    /** Presses a button or menu item on the event thread; the future completes when the action has. */
    CompletableFuture<Void> press(Object source){
      // invokeLater is used as the executor, so actionPerformed runs on the event thread and the
      // future completes only when it returns, which is after any modal dialog it shows has
      // closed.
      return CompletableFuture.runAsync(() -> main.actionPerformed(
        new ActionEvent(source, ActionEvent.ACTION_PERFORMED, "")), SwingUtilities::invokeLater);
    }

    /** Presses source, types text (if any) into the option pane it opens, and clicks the button. */
    void answer(Object source, String text, String button) throws Exception{
      CompletableFuture<Void> done = press(source);
      reply(text, button);
      done.get(10, SECONDS);
    }

    void reply(String text, String button) throws Exception{
      JOptionPane pane = showing(JOptionPane.class);
      SwingUtilities.invokeAndWait(() -> {
        if(text != null) find(JTextField.class, pane).setText(text);
        // Every button in the pane is searched, and only the one whose text equals the label for
        // the given key is clicked.
        for(AbstractButton b : findAll(AbstractButton.class, pane, new Vector<AbstractButton>()))
          if(b.getText().equals(UIManager.getString(button))) b.doClick();
      });
    }

    /** Presses source and approves file in the file chooser it opens. */
    void choose(Object source, File file) throws Exception{
      CompletableFuture<Void> done = press(source);
      JFileChooser chooser = showing(JFileChooser.class);
      SwingUtilities.invokeAndWait(() -> {
        chooser.setSelectedFile(file);
        chooser.approveSelection();
      });
      done.get(10, SECONDS);
    }

    static <T extends Component> T showing(Class<T> type) throws Exception{
      // Polls for up to 500 × 20 ms = 10 s before failing.
      for(int i = 0; i < 500; i++){
        for(Window w : Window.getWindows()){
          // Only showing JDialogs are searched, so the main window is never matched.
          T found = w instanceof JDialog && w.isShowing() ? find(type, w) : null;
          if(found != null) return found;
        }
        Thread.sleep(20);
      }
      throw new AssertionError("no dialog shows a " + type.getSimpleName());
    }

    static <T extends Component> T find(Class<T> type, Component c){
      List<T> found = findAll(type, c, new Vector<T>());
      return found.isEmpty() ? null : found.get(0);
    }

    static <T extends Component> List<T> findAll(Class<T> type, Component c, List<T> found){
      // Search is depth-first with a parent before its children, so find() returns the first match
      // in that order.
      if(type.isInstance(c)) found.add(type.cast(c));
      if(c instanceof Container)
        for(Component child : ((Container) c).getComponents()) findAll(type, child, found);
      return found;
    }

    MouseEvent click(int button){
      // A single click at (10, 10) on the table, with no popup trigger, carrying only the given
      // button.
      return new MouseEvent(main.table, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 1, false, button);
    }

    List<Object> messages(){
      // Takes a snapshot of the list model as a plain list so assertEquals can compare it with
      // List.of.
      return Collections.list(main.lmod.elements());
    }

    String receive() throws Exception{
      DatagramPacket p = new DatagramPacket(new byte[512], 512);
      receiver.receive(p);
      // Trimming the buffer to the received length means the decoder sees no trailing zero bytes
      // from the 512-byte buffer.
      return new OSCPacket(Arrays.copyOf(p.getData(), p.getLength())).toString();
    }
}
