/*
 * Appends lines to a single file. The constructor creates the file if it is absent. Each append
 * reopens the file, seeks to its end, writes the text plus CRLF and closes it, printing any error
 * instead of throwing.
 */
package app.config;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileLogger
{
    public File file = null;
    public FileLogger(String filePath)
    {

        file = new File(filePath);
        // if file doesnt exists, then create it
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void append(String text)
    {
        try {
            text = text + "\r\n";
            RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            raf.seek(file.length());
            raf.write(text.getBytes());
            raf.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
