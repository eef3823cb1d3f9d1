package javaapplication4;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class OSCInputStream extends DataInputStream{
      public OSCInputStream(ByteArrayInputStream b){
        super(b);
      }
    // Reads a null-terminated string and skips its padding to a 4-byte boundary.
    public String readString() throws IOException{
      boolean found = false;
      int count = 0;
      byte temp;
      byte[] result = new byte[64];
      while(!found){
        temp = (byte)read();
        if(temp != 0)result[count++] = temp;  
        if(temp == 0){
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
