/*
 * Both write methods discard their text, and file is never assigned here.
 */
package app.config;

import java.io.File;

public class NoOpLogger
{
    public File file = null;
    public void writeLine(String text)
    {

    }
    public void write(String text)
    {

    }
}
