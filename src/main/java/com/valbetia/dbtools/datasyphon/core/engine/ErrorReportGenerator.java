/*
 * Builds the HTML error report written after a copy run with failures. The page is self-contained
 * (inline CSS, UTF-8, no external resources): a header with the run's figures and the rerun profile
 * path, then one row per failed object in list order with its name, type, phase, error, SQLSTATE,
 * copied rows and the failed SQL. Every value is HTML-escaped, since SQL and error text carry
 * '<', '>', '&' and quotes. The caller writes the returned text to a file.
 */
package com.valbetia.dbtools.datasyphon.core.engine;

import com.valbetia.dbtools.datasyphon.core.model.FailedObjectEntry;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

public final class ErrorReportGenerator {

    private static final String CSS = """
            body{font-family:-apple-system,'Segoe UI',Helvetica,Arial,sans-serif;margin:24px;color:#1f2328;background:#fff}
            h1{font-size:22px;margin:0 0 12px;color:#cf222e}
            table{border-collapse:collapse;width:100%;margin-top:12px}
            th,td{border:1px solid #d0d7de;padding:6px 8px;text-align:left;vertical-align:top;font-size:13px}
            th{background:#f6f8fa}
            .summary th{width:200px}
            .hint{color:#57606a;font-size:12px}
            pre{margin:0;white-space:pre-wrap;word-break:break-word;font-family:Menlo,Consolas,monospace;font-size:12px;background:#f6f8fa;padding:6px}
            """;

    private ErrorReportGenerator() {
    }

    /**
     * Returns the whole report page; never null. The list is only read, and a null list or null
     * values render as empty.
     */
    public static String generateHtmlReport(String profileName, String sourceDatabaseName, String targetDatabaseName,
                                            long totalCopiedRows, int totalSelectedTables, int failedCount,
                                            String duration, List<FailedObjectEntry> failedObjects, File rerunProfileFile) {
        StringBuilder sb = new StringBuilder(4096);
        sb.append("<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n<meta charset=\"UTF-8\">\n")
          .append("<title>DataSyphon Error Report - ").append(esc(profileName)).append("</title>\n")
          .append("<style>\n").append(CSS).append("</style>\n</head>\n<body>\n")
          .append("<h1>DataSyphon Error Report</h1>\n<table class=\"summary\">\n");
        row(sb, "Profile", profileName);
        row(sb, "Source database", sourceDatabaseName);
        row(sb, "Target database", targetDatabaseName);
        row(sb, "Generated", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        row(sb, "Duration", duration);
        row(sb, "Rows copied", String.format("%,d", totalCopiedRows));
        row(sb, "Tables selected", String.valueOf(totalSelectedTables));
        row(sb, "Failed objects", String.valueOf(failedCount));
        sb.append("<tr><th>Rerun profile</th><td>")
          .append(rerunProfileFile != null ? esc(rerunProfileFile.getAbsolutePath()) : "")
          .append("<div class=\"hint\">Open this profile in DataSyphon to copy only the failed tables again.</div></td></tr>\n")
          .append("</table>\n");

        sb.append("<table>\n<tr><th>#</th><th>Object</th><th>Type</th><th>Phase</th><th>Error</th>")
          .append("<th>SQLSTATE</th><th>Copied rows</th><th>Failed SQL</th></tr>\n");
        if (failedObjects != null) {
            int n = 0;
            for (FailedObjectEntry e : failedObjects) {
                sb.append("<tr><td>").append(++n)
                  .append("</td><td>").append(esc(e.getObjectName()))
                  .append("</td><td>").append(esc(e.getObjectType()))
                  .append("</td><td>").append(esc(e.getPhase()))
                  .append("</td><td>").append(esc(e.getErrorMessage()))
                  .append("</td><td>").append(esc(e.getSqlState()))
                  .append("</td><td>").append(String.format("%,d", e.getCopiedRows()))
                  .append("</td><td><pre>").append(esc(e.getFailedSql()))
                  .append("</pre></td></tr>\n");
            }
        }
        sb.append("</table>\n</body>\n</html>\n");
        return sb.toString();
    }

    private static void row(StringBuilder sb, String label, String value) {
        sb.append("<tr><th>").append(label).append("</th><td>").append(esc(value)).append("</td></tr>\n");
    }

    /** Escapes the five HTML special characters; null becomes an empty string. */
    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '&' -> out.append("&amp;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                default -> out.append(c);
            }
        }
        return out.toString();
    }
}
