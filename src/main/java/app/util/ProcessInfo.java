/*
 * Finds the current process name by reading the first line of /proc/<pid>/cmdline and caches it in
 * a static field. The pid is looked up lazily and kept as well. A read failure leaves the cached
 * name null, so the next call tries again.
 */
package app.util;

import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Objects;

public class ProcessInfo {
    public static int pid;
    public static String processName;

    public static String getProcessName() {
        if ( processName == null ) {
            if ( pid == 0 ) pid = android.os.Process.myPid();
            String name = null;
            if ( pid > 0 ) {
                BufferedReader reader = null;
                try {
                    String fileName = "/proc/" + pid + "/cmdline";
                    // The disk-read allowance covers only the file open and is restored in
                    // finally, even if the open throws.
                    StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskReads();
                    try {
                        reader = new BufferedReader( new FileReader( fileName ) );
                    } finally {
                        StrictMode.setThreadPolicy( savedPolicy );
                    }
                    // cmdline pads with NUL characters, and trim strips them because they fall at
                    // or below U+0020. An empty file makes readLine return null, and
                    // requireNonNull then throws a NullPointerException, which the IOException
                    // catch below does not handle.
                    name = Objects.requireNonNull( reader.readLine(), "null reference" ).trim();
                } catch ( IOException ignored ) {
                    // an unreadable cmdline leaves the name unset
                } finally {
                    if ( reader != null ) {
                        try {
                            reader.close();
                        } catch ( IOException ignored ) {
                            // close failures do not affect the result
                        }
                    }
                }
            }
            // A null stored here keeps the outer check true, so the lookup repeats on the next
            // call.
            processName = name;
        }
        return processName;
    }
}
