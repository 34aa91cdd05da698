/*
 * Gathers runtime statistics and writes them to files under the app's folder in external storage.
 * A single lazily created instance keeps the memory snapshots taken by collectMemStats while
 * memoryDebuggingEnabled is set, and the error strings passed to collectErrorStats. printMemStats
 * appends to runtime_stats.txt only snapshots newer than the file's last line, and printErrorStats
 * rewrites error_stats.txt with every stored error. dumpLogcatAndClear hands the logcat dump to a
 * background task and then prints the memory stats on the calling thread, so the two run
 * independently.
 */
package com.peldevik.stats;

import android.os.AsyncTask;
import android.os.Debug;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StatsCollector {
    /**
     * Static switch read on each collectMemStats call; while it is false nothing is recorded.
     */
    public static boolean memoryDebuggingEnabled = false;
    private static StatsCollector collector = null;
    /**
     * Grows with each snapshot and is not trimmed, so printMemStats has to skip entries it already
     * wrote.
     */
    private List<MemStat> stats = null;
    private String memStatFileName;
    private String errStatFileName;
    private String logFileName;
    private List<String> errorList;

    public String getLogFileName() {
        return logFileName;
    }

    private StatsCollector() {
        stats = new ArrayList<MemStat>();
        memStatFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.peldevik/PeldeVik/runtime_stats.txt";
        errStatFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.peldevik/PeldeVik/error_stats.txt";
        logFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.peldevik/PeldeVik/log.txt";
        errorList = new ArrayList<String>();
    }

    /**
     * Creates the instance on the first call; later calls return that same object, so its lists
     * are shared by all callers.
     */
    public static StatsCollector getInstance() {
        if (collector == null)
            collector = new StatsCollector();
        return collector;
    }

    public MemStat collectMemStats() {
        if (!memoryDebuggingEnabled)
            return null;
        MemStat statObject = new MemStat();
        // 1048576 is bytes per megabyte, so 3145728 bytes becomes 3.0. The native heap figures
        // come from Debug, the others from the Java runtime.
        statObject.nativeHeapAllocated = Double.valueOf(Debug.getNativeHeapAllocatedSize()) / 1048576.0d;
        statObject.nativeHeapSize = Double.valueOf(Debug.getNativeHeapSize()) / 1048576.0d;
        statObject.nativeHeapFree = Double.valueOf(Debug.getNativeHeapFreeSize()) / 1048576.0d;
        statObject.maxMemory = Double.valueOf(Runtime.getRuntime().maxMemory()) / 1048576.0d;
        statObject.totalMemory = Double.valueOf(Runtime.getRuntime().totalMemory()) / 1048576.0d;
        statObject.freeMemory = Double.valueOf(Runtime.getRuntime().freeMemory()) / 1048576.0d;
        stats.add(statObject);
        return statObject;
    }

    public void collectErrorStats(String error) {
        errorList.add(error);
    }

    /**
     * The task runs on a background thread, so printMemStats, called right after, does not wait
     * for the logcat file to be written.
     */
    public void dumpLogcatAndClear(boolean clearLog) {
        new WriteLogcatTask().execute(clearLog);
        getInstance().printMemStats();
    }

    public void removeLogFile() {
        File logFile = new File(logFileName);
        if (logFile.exists())
            logFile.delete();
    }

    /**
     * Appends the current logcat buffer to log.txt, creating the file if needed. If the writer
     * cannot be opened it returns before running logcat, so the log is not cleared either.
     */
    public void writeLogcat(boolean clearLog) {
        File logFile = new File(logFileName);
        if (!logFile.exists())
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                Log.e("PeldeVik", "logFile file not created");
            }
        BufferedWriter fLog = null;
        try {
            fLog = new BufferedWriter(new FileWriter(logFile, true));
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }

        Process process = null;
        try {
            // With -d logcat prints its buffer and exits, so reading until readLine returns null
            // collects all of it; -v time puts a timestamp on each line.
            process = Runtime.getRuntime().exec("logcat -v time -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line = " ";
            while ((line = bufferedReader.readLine()) != null) {
                fLog.append(line + "\n");
            }
            bufferedReader.close();
            process.destroy();

            // Clearing comes only after the whole dump is read, so no entry is cleared before it
            // is saved.
            if (clearLog)
                Runtime.getRuntime().exec("logcat -c");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fLog.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole file and returns a view of its last N lines: with 5 lines and N of 1 it is
     * the range 4 to 5, the final line; with fewer than N lines it is all of them. Read errors are
     * printed and the lines read so far are used.
     */
    public List<String> readLastNLines(File file, int N) {
        List<String> lines = new ArrayList<String>();
        List<String> lastNLines;

        String currLine;

        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
            while ((currLine = bufferedReader.readLine()) != null)
                lines.add(currLine);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        lastNLines = lines.subList(lines.size() > N ? lines.size() - N : 0, lines.size());
        return lastNLines;
    }

    public void printMemStats() {
        String DATE_FORMAT = "HH:mm:ss MM/dd/yyyy";
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        int startIndex = 0;
        boolean fileAppend = false;

        File statFile = new File(memStatFileName);
        try {
            if (statFile.exists()) {
                // Skip stats already written, judged by the timestamp on the file's last line
                List<String> lastLine = readLastNLines(statFile, 1);
                // The date pattern has 19 characters and each data line starts with a timestamp in
                // that pattern, so the first 19 characters parse back into a date.
                String dateString = lastLine.get(lastLine.size() - 1).substring(0, DATE_FORMAT.length());
                Date statDate;
                try {
                    statDate = df.parse(dateString);
                    // The file keeps whole seconds, so snapshots are compared in whole seconds too:
                    // the last written one is not newer than its own line. If none is newer,
                    // startIndex ends at stats.size() and nothing is written.
                    for (startIndex = 0; startIndex < stats.size(); startIndex++) {
                        // Truncates to whole seconds: a snapshot at 7750 ms becomes 7000 ms.
                        Date thisDate = new Date(stats.get(startIndex).timeStamp.longValue() / 1000 * 1000);
                        if (thisDate.after(statDate))
                            break;
                    }
                } catch (ParseException e) {
                    // An unreadable last line makes every snapshot count as new, so all of them
                    // are appended again.
                    startIndex = 0;
                }
                fileAppend = true;
            } else
                statFile.createNewFile();

            BufferedWriter out = new BufferedWriter(new FileWriter(statFile, fileAppend));

            // A header block starts a new file and each append of new snapshots, so the file does
            // not end in the dashes when nothing new was written.
            boolean newBlock = !fileAppend || startIndex < stats.size();
            String statLine = "TimeStamp" + "  " + "TotalMemory" + "  " + "Allocated" + "  " +
                    "MaxMemory" + "  " + "nativeHeapSize" + "  " + "nativeHeapAllocated" + "\n";
            if (newBlock)
                out.write(statLine);

            statLine = "---------" + "  " + "-----------" + "  " + "---------" + "  " +
                    "---------" + "  " + "--------------" + "  " + "-------------------" + "\n";
            if (newBlock)
                out.write(statLine);

            for (int i = startIndex; i < stats.size(); i++) {
                MemStat stat = stats.get(i);
                statLine = df.format(new Date(stat.timeStamp.longValue())) + "  ";
                statLine += String.format("%6.2f", stat.totalMemory) + "  ";
                // The Allocated column is total minus free Java memory: 12.00 total and 4.50 free
                // give 7.50.
                statLine += String.format("%6.2f", stat.totalMemory.doubleValue() - stat.freeMemory.doubleValue()) + "  ";
                statLine += String.format("%6.2f", stat.maxMemory) + "  ";
                statLine += String.format("%6.2f", stat.nativeHeapSize) + "  ";
                // Each value is padded to six characters with two decimals, and each line ends
                // with its index and the list size.
                statLine += String.format("%6.2f", stat.nativeHeapAllocated) + " startIdx = " + i + " of " + stats.size() + "\n";
                out.write(statLine);
            }

            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes and recreates the file, so it holds only what is in errorList now; the list is not
     * cleared here, so each call writes the earlier errors again too.
     */
    public void printErrorStats() {
        File statFile = new File(errStatFileName);
        if (statFile.exists())
            statFile.delete();
        try {
            statFile.createNewFile();
            BufferedWriter out = new BufferedWriter(new FileWriter(statFile));
            for (String error : errorList) {
                out.write(error + "\n");
            }

            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class WriteLogcatTask extends AsyncTask<Boolean, Void, Void> {

        @Override
        protected Void doInBackground(Boolean... params) {
            // Reads only the first argument; dumpLogcatAndClear passes exactly one flag.
            boolean clearLog = params[0].booleanValue();
            writeLogcat(clearLog);
            return null;
        }

    }
}
