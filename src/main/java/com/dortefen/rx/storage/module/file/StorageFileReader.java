/*
 * Reads back a file that was written field by field, using one DataInputStream opened in the
 * constructor. It offers fixed-size int and long reads, raw byte reads and read-to-end string
 * reads. When the file cannot be opened, the stream stays null and every read returns its failure
 * value (-1 or null) instead of throwing. IO errors are printed and also turned into failure
 * values. Callers read fields in the order they were written and call safeClose when done.
 */
package com.dortefen.rx.storage.module.file;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class StorageFileReader {

    private static final int BUFFER = 1024;

    private File mFile;
    private DataInputStream mInputStream ;

    public StorageFileReader(File file){
        mFile = file;
        try {
            // A FileNotFoundException leaves mInputStream null, and the null checks in every read
            // rely on that.
            mInputStream = new DataInputStream(new FileInputStream(mFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public File getFile(){
        return mFile;
    }

    // 读取单个字节，读取出错时返回 0
    private int read(){
        if (mInputStream == null){
            return -1;
        }
        try {
            // Returns a byte as 0 to 255, or -1 at end of stream.
            return mInputStream.read();
        }  catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int readInt(){
        if (mInputStream == null){
            return -1;
        }
        try {
            // Reads four bytes big-endian; a stored -1 and a failure both come back as -1.
            return mInputStream.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public long readLong(){
        if (mInputStream == null){
            return -1;
        }
        try {
            // Reads eight bytes big-endian; a failure also returns -1.
            return mInputStream.readLong();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public String readString(){
        if (mInputStream == null){
            return null;
        }
        ByteArrayOutputStream outPut = null;
        try {
            outPut = new ByteArrayOutputStream();
            byte[] data = new byte[1024 * 4];
            int count = -1;
            // Consumes every remaining byte in 4096-byte chunks, so this must be the last read on
            // this reader.
            while((count = mInputStream.read(data))!=-1){
                outPut.write(data, 0, count);
            }
            // Decodes the bytes with the platform default charset.
            return new String(outPut.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outPut != null){
                try {
                    outPut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public int read(byte[] buffer){
        if (mInputStream == null){
            return -1;
        }
        try {
            // Returns the count actually read, which can be less than buffer.length, or -1 at end
            // of stream.
            return mInputStream.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public String readContent(){
        // Gives the same result as readString but with a 1024-byte buffer; it also consumes the
        // rest of the stream.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(BUFFER);
        byte[] temp = new byte[BUFFER];
        int num;
        try {
            if (mInputStream == null) {
                return null;
            }
            while((num = mInputStream.read(temp, 0, BUFFER))!=-1){
                outputStream.write(temp, 0, num);
            }
            byte[] data = outputStream.toByteArray();
            return new String(data);
        }catch (IOException e){
            e.printStackTrace();
        }
        return null;
    }

    // 适用于读取已知长度的字节
    private byte[] streamToBytes(int length){
        byte[] buffer = new byte[length];
        int pos = 0;
        try {
            if (mInputStream == null) {
                return buffer;
            }
            // A single read can return fewer bytes than asked for, so the loop keeps reading until
            // length bytes arrive or the stream ends.
            while(pos < length){
               int np =  this.mInputStream.read(buffer, pos, length - pos);
                if(np == -1) break;
                pos += np;
            }
            // On a short stream this exception is caught below and the partly filled buffer is
            // still returned: asking for 10 bytes with 6 left yields a 10-byte array whose last 4
            // bytes are zero.
            if(pos != length) {
                throw new IOException("Expected " + length + " bytes, read " + pos + " bytes");
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        return buffer;
    }

    public void safeClose(){
        if (mInputStream != null){
            try {
                // Closing the DataInputStream also closes the FileInputStream it wraps.
                mInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
