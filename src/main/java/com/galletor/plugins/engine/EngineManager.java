/*
 * Keeps one shared engine session that relays text commands from the plugin to a UCI engine and
 * pushes the engine's replies back to the JavaScript callback. processCommand starts an engine or
 * forwards the command to the running one. startEngine builds and initializes the engine, starts a
 * background thread that polls its output, then sends the first "uci". Each output line that is
 * not empty and does not start with "id" or "option" is posted to the UI thread and delivered to
 * the callback stored by the latest start command. The activity and the callback are read by both
 * the caller's thread and the monitor thread.
 */
package com.galletor.plugins.engine;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public class EngineManager {
    /**
     * Created on the first getInstance call and kept in this static field from then on.
     */
    private static EngineManager instance;
    
    private EngineOptions engineOptions;

    /**
     * Replaced on every processCommand call; the monitor thread uses it to post results to the UI
     * thread.
     */
    private Activity activity;

    public Context getContext() {
        return this.activity;
    }
	
    private UCIEngine uciEngine = null;
    private Thread engineMonitor;

    private EngineManager() {

    }
    
    public static EngineManager getInstance() {
        if(instance == null) {
            instance = new EngineManager();
        }
        return instance;
    }

    /**
     * Set only by a start command and cleared by "quit".
     */
    private CallbackContext callbackContext;
    /**
     * Only "uci" and "uci play" start an engine, and only plain "uci" passes true as
     * packageEngine; an engine already running is sent "quit" first. Any other command is dropped
     * while no engine is running. After "quit" a new engine needs another "uci".
     */
    public boolean processCommand(String command, CallbackContext callbackContext, Activity activity) {
        this.activity = activity;
        if("uci".equals(command) || "uci play".equals(command)){
            if(uciEngine != null) {
                // The old engine is only told to quit; its monitor thread keeps its own reference
                // and stops when a read returns null or the line "quit".
                uciEngine.writeLineToEngine("quit");
            }
            this.callbackContext = callbackContext;
            startEngine(activity.getApplicationContext(), "uci".equals(command));
        } else if(uciEngine != null) {
            uciEngine.writeLineToEngine(command);
            if("quit".equals(command)) {
                this.callbackContext = null;
                this.uciEngine = null;
                this.engineMonitor = null; 
            }
        }
        return true;
    }

    private final void startEngine(Context context, final boolean packageEngine) {        
        uciEngine = UCIEngineBase.getEngine(context, packageEngine, engineOptions,
                new UCIEngine.Report() {
                    public void reportError(String msg) {
                    }
        });
        
        uciEngine.initialize();
        // Captured in a final local so the monitor keeps reading this engine even after uciEngine
        // is replaced or set to null.
        final UCIEngine uci = uciEngine;
        engineMonitor = new Thread(new Runnable() {
            public void run() {
                monitorLoop(uci);
            }
        });
        engineMonitor.start();
        
        uciEngine.clearOptions();
        uciEngine.writeLineToEngine("uci");
        
        getNumCPUs();
    }

    // returns the number of CPUs according to the /proc/stat Linux interface
    // (1 if there is an error of any kind), or Native.getCPUs() if that is larger
    private static final int getNumCPUs() {
        int cpus;
        try {
            FileReader fr = new FileReader("/proc/stat");
            BufferedReader in = new BufferedReader(fr, 8192);
            cpus = 0;
            String line;
            do {
                line = in.readLine();
                if (line == null) {
                    break;
                }
                int len = line.length();
                // Counts per-core lines such as "cpu0" or "cpu3" and skips the aggregate "cpu"
                // line, whose fourth character is a space; four core lines give 4.
                if ((len >= 4) && line.startsWith("cpu") && Character.isDigit(line.charAt(3))) {
                    cpus++;
                }
            } while (true);
            in.close();
            if (cpus < 1) {
                cpus = 1;
            }
        } catch (IOException e) {
            cpus = 1;
        }
        return Math.max(cpus, Native.getCPUs());
    }
    
    private final void monitorLoop(UCIEngine uci) {
        while (true) {
            if (Thread.currentThread().isInterrupted()) 
                break;
            // Waits at most 50 ms per read; the interrupt checks before and after it let the
            // thread stop between lines.
            String s = uci.readLineFromEngine(50 /* maxWaitMillis */ );
            if (s == null) 
                break;
            if (Thread.currentThread().isInterrupted())
                break;
            if ("quit".equals(s)) {
                break;
            }
            processEngineOutput(uci, s);
            if (Thread.currentThread().isInterrupted())
                break;
        }
    }
    
    private void processEngineOutput(UCIEngine uci, final String command) {
        if (command.length() == 0) {
            return;
        }
        // Handshake lines such as "id name …" or "option name …" are dropped, while lines like
        // "uciok" or "bestmove e2e4" are forwarded.
        if (command.startsWith("id") || command.startsWith("option")) {
            return;
        }
        // Copied before posting, so the line goes to the callback that was current when it was
        // read.
        final CallbackContext _callbackContext = this.callbackContext;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PluginResult r = new PluginResult(PluginResult.Status.OK, command);
                // Keeps the JavaScript callback open so later engine lines can use it too.
                r.setKeepCallback(true);
                // After "quit" the captured callback can be null, and the line is then dropped.
                if(_callbackContext != null) {
                    _callbackContext.sendPluginResult(r);    
                }
            }
        });
        
    }
}
