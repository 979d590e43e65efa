/*
 * Writes a file field by field through one DataOutputStream opened in the constructor. If opening
 * fails, the error is kept and passed as the cause of an IOException thrown from every write
 * method, so callers see the failure at their first write. Callers call safeClose when they are
 * done.
 */
package com.dortefen.rx.storage.module.file;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageFileWriter {

    private File mFile;
    private DataOutputStream mOutputStream;
    private FileNotFoundException mOpenError;

    public StorageFileWriter(File file){
        mFile = file;
        try {
            // FileOutputStream opened this way truncates any existing content of the file.
            mOutputStream = new DataOutputStream(new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            mOpenError = e;
            e.printStackTrace();
        }
    }

    public File getFile(){
        return mFile;
    }

    public void writeInt(int value)throws IOException{
        // If the file could not be opened, writes throw an IOException.
        if (mOutputStream == null){
            throw new IOException("File could not be opened: " + mFile, mOpenError);
        }
        mOutputStream.writeInt(value);
    }

    public void writeLong(long value)throws IOException{
        if (mOutputStream == null){
            throw new IOException("File could not be opened: " + mFile, mOpenError);
        }
        mOutputStream.writeLong(value);
    }

    public void writeString(String value)throws IOException{
        if (mOutputStream == null){
            throw new IOException("File could not be opened: " + mFile, mOpenError);
        }
        // Writes the UTF-8 bytes with no length prefix, so a reader has to read this string up to
        // the end of the stream.
        mOutputStream.write(value.getBytes("UTF-8"));
    }
    public void write(byte[] buffer) throws IOException{
        if (mOutputStream == null){
            throw new IOException("File could not be opened: " + mFile, mOpenError);
        }
        mOutputStream.write(buffer);
    }

    public void safeClose(){
        if (mOutputStream != null){
            try {
                // DataOutputStream.close flushes before it closes the wrapped FileOutputStream.
                mOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
