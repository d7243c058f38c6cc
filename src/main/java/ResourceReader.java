import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads sequentially from a bundled resource stream. Each record is prefixed
 * by a 5-byte ASCII length.
 */
public class ResourceReader
{
  InputStream stream;

  public ResourceReader(String path)
  {
    this.stream = getClass().getResourceAsStream(path);
  }

  public void close() throws IOException
  {
    this.stream.close();
    this.stream = null;
  }

  /**
   * Reads a five-digit ASCII length and skips that many bytes; for example, "00123" skips 123.
   * Read errors are ignored. The length and the block are read whole, however few bytes the
   * stream hands over at a time.
   */
  public void skipBlock()
  {
    byte[] n = new byte[5];
    try {
      new DataInputStream(this.stream).readFully(n);
      int bytes = Integer.parseInt(new String(n));
      new DataInputStream(this.stream).readFully(new byte[bytes]);
    } catch (Exception e) {}
  }

  public Image readImage()
  {
    byte[] n = new byte[5];
    byte[] buf = null;
    int bytes = 0;
    try {
      new DataInputStream(this.stream).readFully(n);
      // The record length is the five ASCII digits; "00512" gives a 512-byte image buffer.
      bytes = Integer.parseInt(new String(n));
      buf = new byte[bytes];
      new DataInputStream(this.stream).readFully(buf);
    } catch (Exception e) {
      System.out.println(new StringBuffer("Load Compressed image error: ").append(e).toString());
    }
    Image img = Image.createImage(buf, 0, bytes);
    n = null;
    return img;
  }
}
