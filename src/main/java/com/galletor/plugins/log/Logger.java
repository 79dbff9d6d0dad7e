package com.galletor.plugins.log;

import galletor.online.chess.MainActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends lines, each with a timestamp, to a log file in the app's files dir.
 */
public class Logger {

    private static final String LOG_FILE_NAME = "log.txt";

    public static void appendLog(String text) throws IOException {
        File logFile = new File(MainActivity.getInstance().getFilesDir(), LOG_FILE_NAME);
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(timestamp + " " + text + "\n");
        }
    }
}
