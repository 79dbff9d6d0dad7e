package com.galletor.plugins.engine;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A UCI engine program run as a child process, talking over its stdin and stdout.
 */
public class UCIEngineBase implements UCIEngine {

    // Queued after the engine's last line; it is never handed out as a line.
    private static final String END = new String("end of engine output");

    private final File program;
    private final Report report;
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private Process process;

    private UCIEngineBase(File program, Report report) {
        this.program = program;
        this.report = report;
    }

    /**
     * The engine named Native.engines "default": with packageEngine the executable packaged with the
     * app, lib&lt;name&gt;.so in its native library dir (where Android puts packaged executables),
     * else &lt;name&gt; in the app's files dir.
     */
    public static UCIEngine getEngine(Context context, boolean packageEngine, EngineOptions engineOptions, Report report) {
        String name = Native.engines.get("default");
        File program = packageEngine
                ? new File(context.getApplicationInfo().nativeLibraryDir, "lib" + name + ".so")
                : new File(context.getFilesDir(), name);
        return new UCIEngineBase(program, report);
    }

    @Override
    public void initialize() {
        try {
            process = new ProcessBuilder(program.getAbsolutePath()).start();
        } catch (IOException e) {
            report.reportError("Engine " + program + " could not be started: " + e.getMessage());
            lines.add(END);
            return;
        }
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (IOException e) {
                    report.reportError("Engine output could not be read: " + e.getMessage());
                }
                lines.add(END);
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public void writeLineToEngine(String data) {
        if (process == null) {
            return;
        }
        try {
            OutputStream in = process.getOutputStream();
            in.write((data + "\n").getBytes(StandardCharsets.UTF_8));
            in.flush();
        } catch (IOException e) {
            report.reportError("Engine input could not be written: " + e.getMessage());
        }
    }

    @Override
    public String readLineFromEngine(int maxWaitMillis) {
        String line;
        try {
            line = lines.poll(maxWaitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        }
        if (line == END) {
            // Left for any later read, which also gets null.
            lines.add(END);
            return null;
        }
        return line == null ? "" : line;
    }

    @Override
    public void clearOptions() {
        // A process engine starts from the engine's own defaults and this class keeps no option
        // state, so there is nothing to clear.
    }
}
