package javaapplication4;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public class OSCInputStream extends DataInputStream{
      public OSCInputStream(ByteArrayInputStream b){
        super(b);
      }
    // Reads a null-terminated string and skips its padding to a 4-byte boundary. The end of the
    // stream also ends the string.
    public String readString() throws IOException{
      boolean found = false;
      int count = 0;
      int next;
      byte temp;
      byte[] result = new byte[64];
      while(!found){
        next = read();
        temp = (byte)next;
        // The buffer doubles when full, so a string of any length fits.
        if(count == result.length) result = Arrays.copyOf(result, count*2);
        if(temp != 0 && next != -1)result[count++] = temp;  
        if(temp == 0 || next == -1){
          // After count characters and the terminator, count+1 bytes are consumed. Skipping
          // 3-(count%4) reaches a 4-byte boundary, e.g. "/foo": 5 read + 3 skipped = 8.
          skip(3-(count % 4));
          found = true;
        }
      }
      return new String(stripZeroes(result, count));
    }
    /**
     * Copies the first index bytes, dropping the unused tail of the buffer.
     */
    private byte[] stripZeroes(byte[] b, int index){
      byte[] temp = new byte[index];
      for(int i = 0; i < temp.length; i++){
        temp[i] = b[i];
      }
      return temp;
    }
}
