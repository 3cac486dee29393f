/*
 * Holds one application file as a raw byte array and converts it to and from UTF-8 text (or a
 * given charset) and an uppercase hex string. The text and hex readers all go through
 * getContentBytes, so a subclass that overrides it, like the loader's deferred file, supplies the
 * bytes to every view. A null byte array reads back as a null string, while the hex setter turns
 * null or empty input into an empty array.
 */
package oracle.apexlang;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class APEXAppFile {

  private byte[] contentBytes;

  public APEXAppFile() {

  }

  public APEXAppFile( byte[] bytes ) {

    this.contentBytes = bytes;

  }

  public APEXAppFile( String fileContent ) {

    // A null string leaves contentBytes null, the same state as the no-argument constructor.
    if (fileContent != null)
    {
      this.contentBytes = fileContent.getBytes(StandardCharsets.UTF_8);
    }

  }

  public byte[] getContentBytes() {
    return contentBytes;
  }

  protected final void setContentBytes( byte[] contentBytes ) {
    this.contentBytes = contentBytes;
  }

  @Override
  public final String toString() {
    return getContentString();
  }

  public final String getContentString() {
    byte[] bytes = getContentBytes();
    if ( bytes == null ) {
      return null;
    }
    return new String( bytes, StandardCharsets.UTF_8 );
  }

  public final void setContentString( String fileContent ) {
    if ( fileContent != null ) {
      this.contentBytes = fileContent.getBytes(StandardCharsets.UTF_8);
    }
    else {
      this.contentBytes = null;
    }
  }

  public final String getContentString( java.nio.charset.Charset charset ) {
    byte[] bytes = getContentBytes();
    if ( bytes == null ) {
      return null;
    }
    return new String( bytes, charset );
  }

  public final String getContentHex() {
    byte[] bytes = getContentBytes();

    if ( bytes == null ) {
      return null;
    }

    StringBuilder hexContent = new StringBuilder();

    for ( byte b : bytes ) {
      // Formatting a byte with %02X treats negative values as unsigned, so -1 becomes "FF" and
      // each byte yields exactly two digits.
      hexContent.append( String.format( "%02X", b ) );
    }

    return hexContent.toString();
  }

  protected final void setContentHex( String hexContent ) {
    if (hexContent == null || hexContent.isEmpty() )
    {
      this.contentBytes = new byte[0];
      return;
    }
    else if ( hexContent.length() % 2 != 0 ) {
      // An odd-length string gets a leading zero, so "ABC" is read as "0ABC" and gives the bytes
      // 0x0A and 0xBC.
      hexContent = "0" + hexContent;
    }

    byte[] rawBytes = new byte[hexContent.length() / 2];

    for ( int i = 0; i < hexContent.length(); i += 2 ) {
      String byteString = hexContent.substring( i,i + 2 );
      rawBytes[i / 2] = (byte) Integer.parseInt( byteString, 16 );
    }

    this.contentBytes = rawBytes;

  }

}
