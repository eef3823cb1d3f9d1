/*
 * Writes OSC strings: the string's bytes, then zero bytes until the total length is a multiple of
 * four, always with at least one zero.
 */
package javaapplication4;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class OSCOutputStream extends DataOutputStream{
    public OSCOutputStream(ByteArrayOutputStream b){
        super(b);
    }
    public void writeString(String s) throws IOException{
      byte[] buffer = s.getBytes();
      boolean complete = false;
      boolean written = false;
      int count = buffer.length;
      while(!complete){
        if(!written){
          write(buffer, 0, buffer.length);
          written = true;
        }    
        write(0);
        // Example: "abc" (3 bytes) gets one zero for 4 bytes, while "abcd" (4 bytes) gets four
        // zeros for 8.
        if((++count % 4) == 0) complete = true; 
      }
    }  
}
