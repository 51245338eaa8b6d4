/*
 * Reads mount table text line by line and turns each useful line into a Record holding a mount
 * point and a filesystem type. As a Reader it passes raw reads to an inner BufferedReader, while
 * readRecord skips blank and '#' lines and splits the next one on whitespace. The no-argument
 * constructor opens /proc/mounts; the other wraps any Reader, so other text can be parsed the same
 * way.
 */
package cz.talriria.android.aponialib.data;

import cz.talriria.android.aponialib.util.Util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

public class ProcMountsReader extends Reader {

    public static final String MOUNTS_FILE = "/proc/mounts";

    /**
     * Zero-based field indexes after the split; field 0, the device, is ignored.
     */
    private static final int PART_MOUNT_POINT = 1;
    private static final int PART_FILESYSTEM = 2;

    public static class Record{
        public String mountPoint;
        public String fileSystemType;

        @Override
        public String toString() {
            return mountPoint + "[" + fileSystemType + "]";
        }

        /**
         * hashCode and equals both use exactly the two fields and accept nulls, so equal records
         * hash alike.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((fileSystemType == null) ? 0 : fileSystemType.hashCode());
            result = prime * result
                    + ((mountPoint == null) ? 0 : mountPoint.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if(this == obj) {
                return true;
            }
            if(obj == null || !(obj instanceof Record)) {
                return false;
            }
            final Record other = (Record) obj;
            if(!Util.equals(fileSystemType, other.fileSystemType)) {
                return false;
            } else if(!Util.equals(mountPoint, other.mountPoint)) {
                return false;
            }
            return true;
        }
    }

    private final BufferedReader mReader;

    public ProcMountsReader() throws FileNotFoundException{
        mReader = new BufferedReader(new FileReader(MOUNTS_FILE));
    }

    /**
     * Reuses a BufferedReader as is, which avoids wrapping it in a second buffer.
     */
    public ProcMountsReader(Reader in) {
        if(in instanceof BufferedReader){
            mReader = (BufferedReader) in;
        }else{
            mReader = new BufferedReader(in);
        }
    }

    @Override
    public void close() throws IOException {
        mReader.close();
    }

    @Override
    public int read(char[] buffer, int offset, int count) throws IOException {
        return mReader.read(buffer, offset, count);
    }

    /**
     * Parses any line of form:<pre>
     * #       Filesystem                               Mount point                    Type    Size(k) Used(k)  Free(k) Blksize
     * /dev/block/mtdblock3                             /data                          yaffs2  139264  60251   79013   4096
     * </pre>
     *
     * @return Record associated with current line of configuration file or null if there is no more lines (EOF).
     */
    public Record readRecord() throws IOException {
        String line = null;
        while(true){
            line = mReader.readLine();
            if(line==null){
                // end of file
                return null;
            }

            // trim whitespaces
            line = line.trim();

            // skip empty lines
            if(line.length()==0){
                continue;
            }

            // skip comments
            if(line.charAt(0)=='#'){
                continue;
            }

            break;
        }

        // parse
        String[] parts = line.split("\\s+");

        Record result = new Record();
        result.mountPoint = parts[PART_MOUNT_POINT];
        result.fileSystemType = parts[PART_FILESYSTEM];
        return result;
    }


}
