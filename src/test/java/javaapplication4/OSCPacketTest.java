/*
 * Checks OSCPacket round trips: message text such as "/foo ,ifs 43 4.3 bar" encodes to OSC bytes
 * and decodes back to the same text, including long strings, a string ending the buffer, the
 * 8-byte tags h and d, and a bundle built from several messages.
 */
package javaapplication4;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

public class OSCPacketTest {
    @Test
    public void messageTextGivesPaddedBigEndianBytesAndDecodesBack() throws Exception{
      ByteArrayOutputStream expected = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(expected);
      // "/foo" and ",ifs" are four bytes each, so each takes four NULs to fill an 8-byte block;
      // DataOutputStream then writes the int and float big-endian, and "bar" plus one NUL fills 4
      // bytes.
      out.writeBytes("/foo\0\0\0\0,ifs\0\0\0\0");
      out.writeInt(43);
      out.writeFloat(4.3f);
      out.writeBytes("bar\0");
      OSCPacket packet = new OSCPacket("/foo ,ifs 43 4.3 bar");
      assertArrayEquals(expected.toByteArray(), packet.toByteArray());
      assertEquals("/foo ,ifs 43 4.3 bar", new OSCPacket(packet.toByteArray()).toString());
      // The 8-byte tags h and d.
      String wide = "/x ,hd 5000000000 2.5";
      assertEquals(wide, new OSCPacket(new OSCPacket(wide).toByteArray()).toString());
    }

    @Test
    public void longStringsAndAStringAtTheEndOfTheBytesDecode() throws Exception{
      // An address of 71 characters and an argument of 130 check padding across many 4-byte
      // blocks.
      String wide = "/" + "a".repeat(70) + " ,s " + "b".repeat(130);
      assertEquals(wide, new OSCPacket(new OSCPacket(wide).toByteArray()).toString());
      // The raw bytes of "/foo" have no terminating NUL, so decoding must stop at the end of the
      // array.
      assertEquals("/foo", new OSCPacket("/foo".getBytes()).toString());
    }

    @Test
    public void bundleDecodesBackToItsMessages() throws Exception{
      String[] messages = {"/a ,i 1", "/bb ,s hello", "/ccc ,f 0.5"};
      // The string-array constructor builds a bundle, which toStringArray() splits back into its
      // messages in order.
      byte[] bytes = new OSCPacket(messages).toByteArray();
      assertArrayEquals(messages, new OSCPacket(bytes).toStringArray());
    }
}
