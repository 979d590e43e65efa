/*
 * Turns a package name into a resource path and asks the class loader for every location of that
 * folder, reading names from plain folders and from jar entries alike. Both paths feed
 * addClassName, which keeps only top-level .class files. Results from all locations merge into one
 * set, so a class found twice counts once.
 */
package com.dortefen.mobile.middle.mis.base.route.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Lists the classes of one package. The app runs from a class path here (class folders and
 * jars), so the names come from the class loader's entries for the package folder.
 */
public class ClassUtil {

    private static final String CLASS_SUFFIX = ".class";

    /**
     * Top-level classes directly in packageName (no nested classes, no sub-packages).
     */
    public static Set<String> getFileNameByPackageName(Context context, String packageName) throws IOException {
        Set<String> classNames = new HashSet<>();
        // For example, com.a.b becomes com/a/b, the form that resource names use.
        String path = packageName.replace('.', '/');
        Enumeration<URL> urls = ClassUtil.class.getClassLoader().getResources(path);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("file".equals(url.getProtocol())) {
                // The file part of a URL is percent-encoded, so a space arrives as %20 and must be
                // decoded before File can find the folder; listFiles gives null when the path is
                // not a readable folder.
                File[] files = new File(URLDecoder.decode(url.getFile(), "UTF-8")).listFiles();
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    addClassName(classNames, packageName, file.getName());
                }
            } else if ("jar".equals(url.getProtocol())) {
                JarFile jarFile = ((JarURLConnection) url.openConnection()).getJarFile();
                Enumeration<JarEntry> entries = jarFile.entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    // Keeps entries directly under the folder: for path com/a, com/a/X.class
                    // passes, while com/a/sub/Y.class has a further slash and is dropped.
                    if (name.startsWith(path + "/") && name.indexOf('/', path.length() + 1) < 0) {
                        addClassName(classNames, packageName, name.substring(path.length() + 1));
                    }
                }
            }
        }
        RLog.i("ClassUtil", "classes in " + packageName + ": " + classNames);
        return classNames;
    }

    private static void addClassName(Set<String> classNames, String packageName, String fileName) {
        // A $ marks nested and anonymous classes, as in Outer$Inner.class.
        if (fileName.endsWith(CLASS_SUFFIX) && fileName.indexOf('$') < 0) {
            classNames.add(packageName + "." + fileName.substring(0, fileName.length() - CLASS_SUFFIX.length()));
        }
    }
}
