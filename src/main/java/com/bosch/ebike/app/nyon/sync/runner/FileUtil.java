package com.bosch.ebike.app.nyon.sync.runner;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Utility class for reading and writing files. This class provides only static utility methods.
 */
public class FileUtil {

    /**
     * Checks if a directory exists, and if not, tries to create it.
     *
     * @param absolutePathToDirectory A string containing the absolute path to the directory to check.
     * @return True, if the directory exists or was successfully created, false otherwise.
     */
    public static boolean ensureDirectory(String absolutePathToDirectory) {
        // check if the path is valid
        if (TextUtils.isEmpty(absolutePathToDirectory)) {
            return false;
        }

        // try to access directory or create it
        File dir = new File(absolutePathToDirectory);
        if (!dir.exists()) {
            // mkdir creates only the last path element, so a missing parent directory makes this
            // return false.
            return dir.mkdir();
        } else {
            return true;
        }
    }

    /**
     * Writes a string to a file.
     *
     * @param fileContent      The content to be written.
     * @param absoluteFilePath The absolute path of the file to write the content to.
     * @param shouldAppend     True, if the new content should be appended to existing content of the file.
     * @return True in the case of success, false on error.
     */
    public static boolean writeFile(String fileContent, String absoluteFilePath, boolean shouldAppend) {
        try {
            // A missing parent directory or an unwritable path lands in the catch and returns
            // false.
            FileOutputStream out = new FileOutputStream(absoluteFilePath, shouldAppend);
            return writeToStream(out, fileContent);
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    private static boolean writeToStream(OutputStream outputStream, String content) {
        // The writer uses the platform default charset, and readFile decodes the same way, so both
        // sides must run with matching defaults.
        OutputStreamWriter bw = new OutputStreamWriter(outputStream);
        try {
            bw.write(content);
            // Closing the writer flushes it and also closes the file stream.
            bw.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Reads a file and returns its content as {@link String}.
     *
     * @param absoluteFilePath The absolute path of the file to be read.
     * @return The files content as {@link String} in the case of success, null otherwise.
     */
    public static String readFile(String absoluteFilePath) {
        try {
            FileInputStream in = new FileInputStream(absoluteFilePath);
            return readStream(in);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    private static String readStream(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }

        try {
            InputStreamReader isr = new InputStreamReader(inputStream);
            BufferedReader bf = new BufferedReader(isr);
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = bf.readLine()) != null) {
                // readLine drops line terminators, so a file holding "a", a newline, then "b"
                // comes back as "ab".
                builder.append(line);
            }
            inputStream.close();
            // An empty file yields an empty string, not null; null means the read failed.
            return builder.toString();
        } catch (IOException e) {
            return null;
        }
    }
}
