/*
 * Provides a process-wide singleton that gzips a file's text into a fixed file on external storage
 * and extracts zip archives into a directory. All three decompress overloads lead to the
 * InputStream version. That version walks the entries in order and lets an optional
 * DecompressListener rename each one. It writes only paths whose canonical form stays inside the
 * target directory. Failures are printed and reported as false rather than thrown.
 */
package com.dortefen.rn.utils.compress;

import android.os.Environment;
import android.text.TextUtils;

import com.dortefen.rx.storage.module.file.StorageFileReader;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipHelper {
    /**
     * Both callbacks get the target directory and the entry name. Returning null or an empty
     * string keeps the entry's own name; any other value replaces it, resolved against the target
     * directory.
     */
    public interface DecompressListener{
       String decompressFile(String destPath,String zipName);
       String decompressDir(String destPath,String zipName);
    }
    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * creates the instance once.
     */
    private static class InstanceHolder{
        private static final ZipHelper instance=new ZipHelper();
    }
    private ZipHelper(){

    }
    public static ZipHelper getInstance(){
        return InstanceHolder.instance;
    }
    /**
     * Reads the whole file at path as text and writes it UTF-8 encoded through gzip to
     * test.patch.zip in the external storage root, overwriting that file. Errors are only printed.
     */
    public void compression(String path){
            BufferedWriter bw = null;
            try {
                GZIPOutputStream gzipOutputStream = new GZIPOutputStream(new FileOutputStream(new File(Environment.getExternalStorageDirectory()+File.separator+"test.patch.zip")));
                bw = new BufferedWriter(new OutputStreamWriter(gzipOutputStream, "UTF-8"));
                StorageFileReader storageFileReader=new StorageFileReader(new File(path));
                bw.write(storageFileReader.readContent());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing the writer also closes the gzip stream beneath it, which writes the gzip
                // trailer.
                if (null != bw) {
                    try {
                        bw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
    }



    /**
     * Extracts into the directory that contains target, not into target itself. target must have a
     * parent, or getParentFile returns null and the call throws NullPointerException.
     */
    public boolean decompress(File file, File target, final DecompressListener decompressListener){
        try {
            return decompress(new FileInputStream(file),target.getParentFile().getAbsolutePath(), decompressListener);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     *zip文件解压
     * @param zipFile
     * @param targetDir
     * @return
     */
    public boolean decompress(File zipFile, String targetDir,final DecompressListener decompressListener) {
        // A missing zipFile gives false here without opening anything.
        if(zipFile.exists()){
            try {
                return decompress(new FileInputStream(zipFile),targetDir, decompressListener);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * input zip文件解压
     * @param zipInput
     * @param targetDir
     * @return
     */
    public boolean decompress(InputStream zipInput, String targetDir,final DecompressListener decompressListener) {
        // The mkdirs result is ignored; if it fails, opening the first file fails and the whole
        // call returns false.
        File folderFile = new File(targetDir);
        folderFile.mkdirs();
        ZipInputStream zipInputStream=null;
        try {
            zipInputStream = new ZipInputStream(new BufferedInputStream(zipInput));
            ZipEntry zipEntry;
            String szName = "";
            byte[] buffer = new byte[1024];
            int count = 0;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                szName = zipEntry.getName();
                // Such names are dropped before any listener call, even harmless ones: a/../b is
                // skipped although it would resolve inside the target.
                if(szName.contains("../")){
                   new Exception("发现不安全的zip文件解压路径！").printStackTrace();
                   continue;
                }

                if (zipEntry.isDirectory()) {
                    String dirName=null;
                    if(null!=decompressListener){
                       dirName= decompressListener.decompressDir(targetDir,szName);
                    }
                    // The containment check below runs on the final name, so it also covers paths
                    // a listener returns.
                    File dirFile = new File(targetDir, TextUtils.isEmpty(dirName)?szName:dirName);
                    if(!isInsideDir(new File(targetDir, ""), dirFile)){
                        new Exception("发现不安全的zip文件解压路径！").printStackTrace();
                        continue;
                    }
                    folderFile = dirFile;
                    folderFile.mkdirs();
                } else {
                    String fileName=null;
                    if(null!=decompressListener){
                        fileName= decompressListener.decompressFile(targetDir,szName);
                    }
                    File file = new File(targetDir, TextUtils.isEmpty(fileName)?szName:fileName);
                    if(!isInsideDir(new File(targetDir, ""), file)){
                        new Exception("发现不安全的zip文件解压路径！").printStackTrace();
                        continue;
                    }
                    // Parent directories are not created here, so a file entry whose folder was
                    // not made earlier makes the open fail and ends the extraction with false.
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    try {
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // this loop copies exactly one entry.
                        while ((count = zipInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, count);
                        }
                    } finally {
                        fileOutputStream.close();
                    }
                    zipInputStream.closeEntry();
                }
            }
            // Skipped entries do not make the result false. An IOException stops extraction and
            // leaves the files already written on disk.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
           if(null!=zipInputStream){
               try {
                   zipInputStream.close();
               } catch (IOException e) {
                   e.printStackTrace();
               }
           }
        }
          return false;
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. Adding the separator before
     * the prefix test keeps a sibling such as /data/outx from matching the base /data/out; the
     * base itself counts as inside.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }
}
