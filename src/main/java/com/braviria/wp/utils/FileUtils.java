/*
 * Reports whether anything, file or folder, exists at the path.
 */
package com.braviria.wp.utils;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtils {

    public static boolean isFileExists(String path) {
        return new File(path).exists();
    }
}
