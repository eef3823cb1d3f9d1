/*
 * Converts OSC messages between their text form, such as "/foo ,ifs 43 4.3 bar", and their binary
 * form. The String constructor encodes one message, the String[] constructor wraps several in a
 * bundle, and the byte[] constructor decodes either form back to text. messageToBytes and
 * bytesToMessage do the per-message work through OSCOutputStream and OSCInputStream, and each
 * constructor keeps both the bytes and the text for callers.
 */
package javaapplication4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.StringTokenizer;

public class OSCPacket implements Serializable{
  /**
   * dataBytes is the encoded form sent on the wire; dataStrings holds one text message per
   * element.
   */
  private byte[] dataBytes;
  private String[] dataStrings;
  byte[] temp;
  final int MAX_MESSAGES = 128;
  final int MAX_MESSAGE_LENGTH = 512;

  /**
   * An IOException is printed and leaves dataBytes null; number parsing errors, too few arguments
   * or a message with no tokens throw unchecked exceptions out of the constructor.
   */
  public OSCPacket(String message){
    try{
      dataStrings = new String[1];
      dataStrings[0] = message;
      dataBytes = messageToBytes(message);
    }catch(IOException e){
      System.out.println("Exception in OSCPacket constructor: "+e.getMessage());
    }
  }

  /**
   * Bundle layout: the string #bundle padded to 8 bytes, an 8-byte time tag of zero, then each
   * message's length as a 4-byte int followed by its bytes.
   */
  public OSCPacket(String[] s) throws IOException{
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    OSCOutputStream writer = new OSCOutputStream(output);
    writer.writeString("#bundle");
    writer.writeLong(0);
    for(int i = 0; i < s.length; i++){
      byte[] temp = messageToBytes(s[i]);
      writer.writeInt(temp.length);
      writer.write(temp);
    }
    dataBytes = output.toByteArray();
    dataStrings = s;
  } 

  /**
   * Decodes a bundle into one string per element, or any other bytes as a single message; the mark
   * lets the reader rewind after peeking at the first string.
   */
  public OSCPacket(byte[] b) throws IOException{
    ByteArrayInputStream input = new ByteArrayInputStream(b);
    OSCInputStream reader = new OSCInputStream(input);
    dataStrings = new String[MAX_MESSAGES];
    dataBytes = b;
    reader.mark(64);
    String first = reader.readString();

    if(first.equals("#bundle")){
      reader.readLong();
      int count = 0;
      // Each element is read into a buffer of its own length. dataStrings starts with room for
      // MAX_MESSAGES (128) elements and doubles when full.
      while(reader.available() > 0){
        temp = new byte[reader.readInt()];
        reader.read(temp, 0, temp.length);
        if(count == dataStrings.length) dataStrings = Arrays.copyOf(dataStrings, count*2);
        dataStrings[count++] = bytesToMessage(temp);
      }
      // Cuts dataStrings at the first null so its length equals the number of elements read; an
      // array that is exactly full is kept as is.
      for(int i = 0; i < dataStrings.length; i++){
        if(dataStrings[i] == null){
          String[] strunk = new String[i];
          for(int q = 0; q < i; q++){
            strunk[q] = dataStrings[q];
          }
          i = dataStrings.length;
          dataStrings = strunk;
        }
      }  
    }else{
      reader.reset();
      dataStrings = new String[1];
      dataStrings[0] = bytesToMessage(b);
    }
  }
  /**
   * Out-of-range indexes return null instead of throwing.
   */
  public String get(int i){
    if(i<dataStrings.length && i >= 0)return dataStrings[i];
    return null;
  }
  public int bytesLength(){
    return dataBytes.length;
  }
  public int stringsLength(){
    return dataStrings.length;
  }
  public byte[] toByteArray(){
    return dataBytes;
  }
  public String[] toStringArray(){
    return dataStrings;
  }
  /**
   * Tokens split on whitespace, so a string argument cannot contain spaces. Token 0 is the address
   * and token 1 the type tags; each tag after its leading character consumes the next argument
   * token, tracked by p from 2. Example: /foo ,ifs 43 4.3 bar encodes to 8 + 8 + 4 + 4 + 4 = 28
   * bytes. Tag characters other than f, s, i, d and h write nothing and consume no token.
   */
  private byte[] messageToBytes(String message) throws IOException{
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    OSCOutputStream output = new OSCOutputStream(stream); 
    StringTokenizer toker = new StringTokenizer(message);
    String[] s = new String[toker.countTokens()];
    int count = 0;
    while(toker.hasMoreTokens()) s[count++] = toker.nextToken();
    output.writeString(s[0]);
    if(s.length > 1){
      int p = 2;
      output.writeString(s[1]);
      for(int i = 1; i < s[1].length(); i++){
        if(s[1].charAt(i) == 'f')output.writeFloat(Float.parseFloat(s[p++]));
        if(s[1].charAt(i) == 's')output.writeString(s[p++]);
        if(s[1].charAt(i) == 'i')output.writeInt(Integer.parseInt(s[p++]));
        if(s[1].charAt(i) == 'd')output.writeDouble(Double.parseDouble(s[p++]));
        if(s[1].charAt(i) == 'h')output.writeLong(Long.parseLong(s[p++]));
      }
    }
    return stream.toByteArray();
  }  
  /**
   * Reverses messageToBytes: reads the address, then, if bytes remain, the type tags and each
   * argument, joined with spaces into the same text form; the 28 bytes above read back as /foo
   * ,ifs 43 4.3 bar.
   */
  private String bytesToMessage(byte[] message) throws IOException{
    ByteArrayInputStream input = new ByteArrayInputStream(message);
    OSCInputStream reader = new OSCInputStream(input);
    String data = reader.readString();
    if(reader.available() > 0){
      String typeTags = reader.readString();
      data += (" "+typeTags);
      for(int i = 1; i < typeTags.length(); i++){
        if(typeTags.charAt(i) == 'f') data += (" " + String.valueOf(reader.readFloat()));
        if(typeTags.charAt(i) == 's') data += (" "+reader.readString());
        if(typeTags.charAt(i) == 'i') data += (" "+String.valueOf(reader.readInt()));
        if(typeTags.charAt(i) == 'h') data += (" "+String.valueOf(reader.readLong()));
        if(typeTags.charAt(i) == 'd') data += (" "+String.valueOf(reader.readDouble()));
      }
    }
    return data;

  }
  
  private byte[] stripExcess(byte[] b){
    byte[] buffer = b;
    for(int i = 4; i < b.length-8; i+=4){
      if(b[i] == 0 && b[i+1] == 0 && b[i+2] == 0 && b[i+3] == 0 &&
         b[i+4] == 0 && b[i+5] == 0 && b[i+6] == 0 && b[i+7] == 0){
         buffer = new byte[i];
         for(int q = 0; q < i; q++){
           buffer[q] = b[q];
         }
      }
    }
    return buffer;
  }
  /**
   * For a bundle this is the first element's text only.
   */
  @Override
  public String toString(){
    return dataStrings[0];
  }
}
