import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Reads sequentially from a bundled resource stream. Each record is prefixed
 * by a 5-byte ASCII length.
 */
public class ResourceReader
{
  /** Read with readFully, so that a stream handing over a few bytes at a time reads whole. */
  DataInputStream stream;

  public ResourceReader(String path)
  {
    this.stream = new DataInputStream(getClass().getResourceAsStream(path));
  }

  public void close() throws IOException
  {
    this.stream.close();
    this.stream = null;
  }

  /**
   * Reads a five-digit ASCII length and skips that many bytes; for example, "00123" skips 123.
   * Read errors are ignored.
   */
  public void skipBlock()
  {
    byte[] n = new byte[5];
    try {
      this.stream.readFully(n);
      int bytes = Integer.parseInt(new String(n));
      this.stream.readFully(new byte[bytes]);
    } catch (Exception e) {}
  }

  public Image readImage()
  {
    byte[] n = new byte[5];
    byte[] buf = null;
    int bytes = 0;
    try {
      this.stream.readFully(n);
      // The record length is the five ASCII digits; "00512" gives a 512-byte image buffer.
      bytes = Integer.parseInt(new String(n));
      buf = new byte[bytes];
      this.stream.readFully(buf);
    } catch (Exception e) {
      System.out.println(new StringBuffer("Load Compressed image error: ").append(e).toString());
    }
    return Image.createImage(buf, 0, bytes);
  }
}
