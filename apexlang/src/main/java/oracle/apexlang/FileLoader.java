/*
 * Builds maps from a relative file name to an APEXAppFile from three sources: a zip file on disk,
 * a zip input stream, or a directory tree. Zip entries are read into memory at once, while
 * directory files are wrapped so that their bytes are read from disk only when asked for. Optional
 * lists of regular expressions select files by whole-name match, and a null or empty list keeps
 * every file. loadAPEXLangSourceFiles chooses the directory or zip reader by inspecting the given
 * path.
 */
package oracle.apexlang;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class FileLoader {

  public Map<String, APEXAppFile> getFilesFromZip( String zipFilePath )
    throws IOException {
    Map<String, APEXAppFile> fileMap = new HashMap<>();

    try ( ZipFile zipFile = new ZipFile( zipFilePath ) ) {
      Enumeration<? extends ZipEntry> entries = zipFile.entries();

      while ( entries.hasMoreElements() ) {
        ZipEntry entry = entries.nextElement();
        if ( !entry.isDirectory() ) {
          try ( InputStream inputStream = zipFile.getInputStream( entry ) ) {
            // Double slashes in entry names are collapsed so keys use single-slash paths; the
            // stream-based reader below keeps names unchanged.
            String filename = entry.getName().replaceAll( "//", "/" );
            APEXAppFile content = new APEXAppFile( inputStream.readAllBytes() );
            fileMap.put( filename, content );
          }
        }
      }
    }

    return fileMap;
  }

  public Map<String, APEXAppFile> getFilesFromZipInputStream( InputStream in )
    throws IOException {
    return getFilesFromZipInputStream( in, null );
  }

  public Map<String, APEXAppFile> getFilesFromZipInputStream( InputStream in,
    List<String> filters )
    throws IOException {
    Map<String, APEXAppFile> fileMap = new HashMap<>();

    try ( ZipInputStream zis = new ZipInputStream( in ) ) {
      ZipEntry entry;
      while ( (entry = zis.getNextEntry()) != null ) {
        if ( !entry.isDirectory() ) {

          String filename = entry.getName();

          // String.matches needs the regex to match the full entry name, so the filter ".*\.json"
          // keeps "pages/p1.json" but "json" alone keeps nothing.
          if ( filters == null || filters.isEmpty()
            || filters.stream().anyMatch( filter -> filename.matches( filter ) ) ) {


            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;
            // zis.read returns -1 at the end of the current entry rather than the whole archive,
            // so this loop copies exactly one entry's bytes.
            while ( (bytesRead = zis.read( buffer )) != -1 ) {
              baos.write( buffer, 0, bytesRead );
            }

            APEXAppFile content = new APEXAppFile( baos.toByteArray() );
            fileMap.put( filename, content );

          }
        }
      }
    }

    return fileMap;
  }

  public Map<String, APEXAppFile> getFilesFromDirectory( String directoryPath )
    throws IOException {
    return getFilesFromDirectory( directoryPath, null );
  }

  public Map<String, APEXAppFile> getFilesFromDirectory( String directoryPath, List<String> patterns )
    throws IOException {
    return getFilesFromDirectory( directoryPath, patterns, "" );
  }

  private Map<String, APEXAppFile> getFilesFromDirectory( String directoryPath, List<String> patterns, String path )
    throws IOException {
    Map<String, APEXAppFile> fileMap = new HashMap<>();

    try ( Stream<Path> stream = Files.list( Paths.get( directoryPath ) ) ) {

      List<Path> directoryContent = stream.collect( Collectors.toList() );
      for ( Path filePath : directoryContent ) {
        if ( Files.isDirectory( filePath ) ) {
          // Recursion passes the subdirectory's real path plus a growing prefix, so starting at
          // "src", the file "src/pages/page.json" is keyed "pages/page.json", and patterns are
          // matched against that relative key.
          fileMap.putAll( getFilesFromDirectory( filePath.toString(), patterns, path + filePath.getFileName() + "/" ) );
        }
        else {

          String filename = path + filePath.getFileName().toString();

          //match the file against all patterns in the patterns list
          if ( patterns == null || patterns.isEmpty()
            || patterns.stream().anyMatch( pattern -> filename.matches( pattern ) ) ) {

            // Nothing is read here; the deferred file reads the content when its bytes are
            // requested.
            APEXAppFile content = new DeferredAPEXAppFile( filePath );
            fileMap.put( filename, content );

          }
        }
      }
    }

    return fileMap;
  }

  public Map<String, APEXAppFile> loadAPEXLangSourceFiles( String sourcePath )
    throws IOException {
    Map<String, APEXAppFile> fileMap = new HashMap<>();

    Path path = Paths.get( sourcePath );
    if ( Files.isDirectory( path ) ) {
      fileMap = this.getFilesFromDirectory( sourcePath );
    }
    else {
      // A path that is neither a directory nor named with ".zip" yields an empty map rather than
      // an error.
      if ( path.toString().endsWith( ".zip" ) ) {
        fileMap = this.getFilesFromZip( sourcePath );
      }
    }

    return fileMap;
  }

  /**
   * Returns the suffix from the last dot, dot included: "app.page.json" gives ".json" and "README"
   * gives "".
   */
  public static String getFileExtension( String filename ) {

    int lastDotIndex = filename.lastIndexOf( "." );

    if ( lastDotIndex == -1 ) {
      return "";
    }
    else {
      return filename.substring( lastDotIndex );
    }

  }

  /**
   * Wraps a file path and reads its bytes with Files.readAllBytes whenever getContentBytes finds
   * no stored bytes, wrapping an IOException in UncheckedIOException because the overridden method
   * declares no checked exceptions.
   */
  private static final class DeferredAPEXAppFile
    extends APEXAppFile {

    final Path path;

    private DeferredAPEXAppFile( final Path path ) {
      this.path = path;
    }

    @Override
    public byte[] getContentBytes() {

      // The bytes read are returned but not stored, so each call reads the file again unless bytes
      // were set on this object.
      byte[] bytes = super.getContentBytes();

      if ( bytes == null ) {
        try {
          bytes = Files.readAllBytes( path );
        }
        catch ( IOException e ) {
          throw new UncheckedIOException( e );
        }
      }

      return bytes;
    }

  }

}
