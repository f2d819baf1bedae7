/*
 * Adapts the shared copy engine to an Oracle target. It applies the configured varchar length
 * semantics to DDL and to the session, creates tables from source-native DDL with a
 * dialect-generated fallback, and reshapes values and JDBC bindings for Oracle.
 * inspectVirtualColumns loads the target table's columns from ALL_TAB_COLS into
 * currentTargetColumns. The LOB checks, shouldUseBatchInsert and bindParameter read that cache and
 * fall back to source metadata for columns it lacks. The cache holds only the table last
 * inspected, because each inspection clears it first.
 */
package com.valbetia.dbtools.datasyphon.core.database.oracle.engine;

import com.valbetia.dbtools.datasyphon.core.database.common.cleaner.DdlCleaner;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.database.common.engine.AbstractCopyEngine;
import com.valbetia.dbtools.datasyphon.core.engine.CopyProgressEvent;
import com.valbetia.dbtools.datasyphon.core.engine.CopyTaskConfig;
import com.valbetia.dbtools.datasyphon.core.engine.ErrorResolutionHandler;
import com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.VarcharSemantics;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Target‑aware copy engine for Oracle.
 * Handles virtual column inspection (via Oracle system dictionary) and Oracle-specific validations.
 */
public class OracleCopyEngine extends AbstractCopyEngine {

    private static final Logger logger = LoggerFactory.getLogger(OracleCopyEngine.class);

    /**
     * Holds a target column's type, byte length (DATA_LENGTH) and character length (CHAR_LENGTH).
     * Entries are keyed by upper-cased column name, and dataType is upper-cased, or empty when the
     * dictionary returns null.
     */
    private record TargetColumnInfo(String dataType, int dataLength, int charLength) {}
    // ─── Target Schema Cache ──────────────────────────────────────────────────
    private final Map<String, TargetColumnInfo> currentTargetColumns = new ConcurrentHashMap<>();

    public OracleCopyEngine(CopyTaskConfig config,
                            Consumer<CopyProgressEvent> progressListener,
                            ErrorResolutionHandler errorResolutionHandler) {
        super(config, progressListener, errorResolutionHandler);
    }

    @Override
    protected String getEngineName() {
        return "OracleCopyEngine";
    }

    /**
     * The DDL goes through DdlCleaner whenever a semantics value is set, including AS_IS; with
     * none set, the text is returned unchanged.
     */
    @Override
    protected String adaptColumnDdl(String sql) {
        if (config.getVarcharSemantics() != null) {
            return DdlCleaner.applyVarcharSemantics(sql, config.getVarcharSemantics());
        }
        return sql;
    }

    @Override
    protected void configureSession(Connection targetConn, DatabaseDialect targetDialect) throws SQLException {
        // Null and AS_IS leave the session default untouched. Any other value is written into
        // NLS_LENGTH_SEMANTICS by its enum constant name, so those names must be values Oracle
        // accepts. A failure is only logged and the method returns normally.
        if (config.getVarcharSemantics() != null && config.getVarcharSemantics() != VarcharSemantics.AS_IS) {
            try (Statement stmt = targetConn.createStatement()) {
                stmt.execute("ALTER SESSION SET NLS_LENGTH_SEMANTICS = '" + config.getVarcharSemantics().name() + "'");
                emit(CopyProgressEvent.log("Configured Target Oracle session: NLS_LENGTH_SEMANTICS = " + config.getVarcharSemantics().name()));
            } catch (SQLException ex) {
                logger.warn("Could not set NLS_LENGTH_SEMANTICS on target Oracle: {}", ex.getMessage());
            }
        }
    }

    @Override
    protected void executeCreateTable(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect,
                                      DatabaseDialect targetDialect, String sourceSchema, String targetSchema, TableMetadata table) throws SQLException {
        String tableName = table.getTableName();
        String ddl = null;

        // Try to use source native DDL first for the exact structure
        if (sourceDialect.getDatabaseType() == targetDialect.getDatabaseType()) {
            // Native DDL is only tried between databases of the same type; extraction errors are
            // logged and fall through to generated DDL.
            try {
                String nativeDdl = sourceDialect.extractObjectDdl(sourceConn, sourceSchema, tableName, "TABLE");
                // Output that is blank or starts with -- is treated as a comment rather than a
                // statement and is discarded.
                if (nativeDdl != null && !nativeDdl.isBlank() && !nativeDdl.startsWith("--")) {
                    ddl = adaptNativeTableDdl(nativeDdl, sourceSchema, targetSchema);
                }
            } catch (Exception ex) {
                logger.debug("Native DDL extraction failed for table {}: {}", tableName, ex.getMessage());
            }
        }

        // Fallback to dialect generation if native extraction failed or dialects differ
        if (ddl == null || ddl.isBlank()) {
            ddl = targetDialect.generateCreateTableDdl(table, targetSchema);
        }

        // Applied to native and generated DDL alike, so the executed statement always reflects the
        // configured semantics.
        if (config.getVarcharSemantics() != null) {
            ddl = DdlCleaner.applyVarcharSemantics(ddl, config.getVarcharSemantics());
        }

        // When no DDL is available, a warning is emitted and the table is skipped without an
        // exception.
        if (ddl == null || ddl.isBlank()) {
            emit(CopyProgressEvent.log("Warning: No DDL could be generated for table: " + tableName));
            return;
        }

        String execDdl = cleanDdlForJdbc(ddl, "TABLE");
        // Updated before each execution, the fallback below included, so it always holds the
        // statement that ran last.
        this.lastAttemptedTableDdl = execDdl;
        try (Statement stmt = targetConn.createStatement()) {
            stmt.execute(execDdl);
            emit(CopyProgressEvent.log("Created table DDL on target: " + tableName));
            applyTableComments(sourceConn, targetConn, sourceDialect, targetDialect, sourceSchema, targetSchema, table);
        } catch (SQLException e) {
            // If native DDL failed and we haven't already tried the fallback, try it now
            if (sourceDialect.getDatabaseType() == targetDialect.getDatabaseType()) {
                // Only a same-type copy can have run native DDL, so only then is generated DDL a
                // distinct second attempt.
                String fallbackDdl = targetDialect.generateCreateTableDdl(table, targetSchema);
                if (config.getVarcharSemantics() != null) {
                    fallbackDdl = DdlCleaner.applyVarcharSemantics(fallbackDdl, config.getVarcharSemantics());
                }
                // The retry is skipped when the generated text equals the text that just failed,
                // as happens when native extraction had already fallen back to generation.
                if (fallbackDdl != null && !fallbackDdl.equals(ddl)) {
                    String cleanFallback = cleanDdlForJdbc(fallbackDdl, "TABLE");
                    this.lastAttemptedTableDdl = cleanFallback;
                    try (Statement stmt2 = targetConn.createStatement()) {
                        stmt2.execute(cleanFallback);
                        emit(CopyProgressEvent.log("Created table DDL on target (via fallback): " + tableName));
                        applyTableComments(sourceConn, targetConn, sourceDialect, targetDialect, sourceSchema, targetSchema, table);
                        return;
                    } catch (SQLException ex2) {
                        logger.warn("Fallback DDL creation also failed for {}: {}", tableName, ex2.getMessage());
                    }
                }
            }
            // When the retry is skipped or also fails, the original exception is reported and
            // rethrown, not the retry's.
            emit(CopyProgressEvent.log("Warning: Failed to create table DDL for " + tableName + ": " + e.getMessage()));
            throw e;
        }
    }

    @Override
    protected void inspectVirtualColumns(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect, DatabaseDialect targetDialect, TableMetadata table, String sourceSchema, String targetSchema) {
        // Clearing first means a skipped or failed lookup leaves the cache empty, so later checks
        // use source metadata rather than another table's columns.
        currentTargetColumns.clear();

        // The source schema is used when no target schema is given; with neither schema, or
        // without a target connection, nothing is read.
        String checkSchema = targetSchema != null ? targetSchema : sourceSchema;
        Connection checkConn = targetConn;
        if (checkSchema != null && checkConn != null) {
            String oracleCatalogSql = "SELECT COLUMN_NAME, DATA_TYPE, DATA_LENGTH, CHAR_LENGTH, VIRTUAL_COLUMN FROM ALL_TAB_COLS " +
                    "WHERE OWNER = ? AND TABLE_NAME = ? AND HIDDEN_COLUMN = 'NO'";
            try (PreparedStatement ps = checkConn.prepareStatement(oracleCatalogSql)) {
                // Both names are upper-cased because Oracle's dictionary stores unquoted
                // identifiers in upper case.
                ps.setString(1, checkSchema.toUpperCase());
                ps.setString(2, table.getTableName().toUpperCase());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String colName = rs.getString("COLUMN_NAME");
                        String dataType = rs.getString("DATA_TYPE");
                        // getInt returns 0 for a NULL length, which shouldUseBatchInsert treats as
                        // short.
                        int dataLen = rs.getInt("DATA_LENGTH");
                        int charLen = rs.getInt("CHAR_LENGTH");
                        String isVirt = rs.getString("VIRTUAL_COLUMN");

                        if (colName != null) {
                            // Every visible column is cached, virtual or not, because the LOB and
                            // length checks need the target type of each inserted column.
                            currentTargetColumns.put(colName.toUpperCase(), new TargetColumnInfo(dataType != null ? dataType.toUpperCase() : "", dataLen, charLen));
                        }

                        // This runs even when other columns are already flagged; columns that are
                        // already flagged are left alone, so each column is logged at most once
                        // per inspection.
                        if ("YES".equalsIgnoreCase(isVirt) && colName != null) {
                            ColumnMetadata col = table.findColumn(colName);
                            if (col != null && !col.isVirtualColumn()) {
                                col.setVirtualColumn(true);
                                logger.info("Detected virtual column via Oracle dictionary: {}.{}", table.getTableName(), colName);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                logger.debug("Failed to inspect Oracle target columns dynamically for table {}: {}", table.getTableName(), ex.getMessage());
            }
        }
    }

    /**
     * Check if the target column is defined as CLOB, LONG or XML in the target database,
     * falling back to the source column type when the target column is unknown.
     */
    private boolean isTargetClobColumn(ColumnMetadata col) {
        if (col == null) return false;
        if (col.getName() != null) {
            TargetColumnInfo info = currentTargetColumns.get(col.getName().toUpperCase());
            // A cached target type always decides, even when it is not a LOB. For example, a
            // source TEXT column created as VARCHAR2 on the target gives false.
            if (info != null && !info.dataType().isEmpty()) {
                String dt = info.dataType();
                return dt.contains("CLOB") || dt.contains("LONG") || dt.contains("XML");
            }
        }
        // Without a cached target type, the source type name or JDBC type decides, and TEXT and
        // the long character JDBC types also count as CLOB.
        String type = col.getTypeName() != null ? col.getTypeName().toUpperCase() : "";
        return type.contains("CLOB") || type.contains("TEXT") || type.contains("LONG") || type.contains("XML") ||
               col.getDataType() == java.sql.Types.CLOB || col.getDataType() == java.sql.Types.NCLOB ||
               col.getDataType() == java.sql.Types.LONGVARCHAR || col.getDataType() == java.sql.Types.LONGNVARCHAR;
    }

    /**
     * Check if the target column is defined as BLOB in the target database,
     * falling back to the source column type when the target column is unknown.
     */
    private boolean isTargetBlobColumn(ColumnMetadata col) {
        if (col == null) return false;
        if (col.getName() != null) {
            TargetColumnInfo info = currentTargetColumns.get(col.getName().toUpperCase());
            if (info != null && !info.dataType().isEmpty()) {
                String dt = info.dataType();
                // Only BLOB counts here, so byte arrays bound to a RAW target column are handled
                // by the 2000-byte rule in bindParameter.
                return dt.contains("BLOB");
            }
        }
        String type = col.getTypeName() != null ? col.getTypeName().toUpperCase() : "";
        return type.contains("BLOB") || col.getDataType() == java.sql.Types.BLOB ||
               col.getDataType() == java.sql.Types.LONGVARBINARY;
    }

    @Override
    protected Object sanitizeValueForTarget(DatabaseDialect targetDialect, Object val, ColumnMetadata col) {
        // Only Timestamp and Date values can change, and only when their year is out of range;
        // every other value passes through as is.
        if (val == null) return null;

        if (val instanceof Timestamp ts) {
            LocalDateTime ldt = ts.toLocalDateTime();
            int year = ldt.getYear();
            // A year above 9999 is clamped to the last second of 9999, keeping the fractional
            // seconds. For example, year 10000 at 08:15:30.5 becomes 9999-12-31 23:59:59.5.
            if (year > 9999) {
                logger.warn("Date year {} exceeds Oracle max year 9999 for column {}. Clamping to 9999-12-31 23:59:59.", year, col.getName());
                return Timestamp.valueOf(LocalDateTime.of(9999, 12, 31, 23, 59, 59, ts.getNanos()));
            }
            // Year 0 and years below -4712 are replaced with the start of year 1, dropping the
            // time of day; years from -4712 to -1 pass unchanged.
            if (year < -4712 || year == 0) {
                logger.warn("Date year {} is out of Oracle valid range (-4712 to 9999, non-zero) for column {}. Adjusting to 0001-01-01.", year, col.getName());
                return Timestamp.valueOf(LocalDateTime.of(1, 1, 1, 0, 0, 0));
            }
        } else if (val instanceof Date d) {
            LocalDate ld = d.toLocalDate();
            int year = ld.getYear();
            // Dates follow the same year rules but carry no time, so the upper clamp is simply
            // 9999-12-31.
            if (year > 9999) {
                logger.warn("Date year {} exceeds Oracle max year 9999 for column {}. Clamping to 9999-12-31.", year, col.getName());
                return Date.valueOf(LocalDate.of(9999, 12, 31));
            }
            if (year < -4712 || year == 0) {
                logger.warn("Date year {} is out of Oracle valid range for column {}. Adjusting to 0001-01-01.", year, col.getName());
                return Date.valueOf(LocalDate.of(1, 1, 1));
            }
        }

        return val;
    }

    @Override
    protected boolean shouldUseBatchInsert(TableMetadata table, List<ColumnMetadata> insertCols) {
        // Returns false at the first column that calls for single-row inserts and true otherwise,
        // including for an empty column list.
        for (ColumnMetadata col : insertCols) {
            // Force single-row inserts if any column is CLOB or BLOB in the TARGET DB
            if (isTargetClobColumn(col) || isTargetBlobColumn(col)) {
                return false;
            }
            if (col.getName() != null) {
                TargetColumnInfo info = currentTargetColumns.get(col.getName().toUpperCase());
                if (info != null) {
                    // A target length above 1000 also forces single-row inserts; for example, a
                    // VARCHAR2(4000) target column has DATA_LENGTH 4000 and disables batching.
                    if (info.charLength() > 1000 || info.dataLength() > 1000) {
                        return false;
                    }
                }
            }
            String type = col.getTypeName() != null ? col.getTypeName().toUpperCase() : "";
            // JSON types and source sizes above 1000 are checked even when the target column is
            // known, so either side can rule batching out.
            if (type.contains("JSON") || col.getColumnSize() > 1000) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void bindParameter(PreparedStatement stmt, int paramIndex, Object val, ColumnMetadata col) throws SQLException {
        boolean targetIsClob = isTargetClobColumn(col);
        boolean targetIsBlob = isTargetBlobColumn(col);

        // Nulls are typed by the target LOB kind, with CLOB checked before BLOB, and otherwise by
        // the source JDBC type.
        if (val == null) {
            if (targetIsClob) {
                stmt.setNull(paramIndex, java.sql.Types.CLOB);
            } else if (targetIsBlob) {
                stmt.setNull(paramIndex, java.sql.Types.BLOB);
            } else {
                stmt.setNull(paramIndex, col.getDataType());
            }
            return;
        }

        if (val instanceof Blob blob) {
            stmt.setBlob(paramIndex, blob.getBinaryStream());
            return;
        }
        if (val instanceof byte[] bytes) {
            // Stream the bytes when the target column is BLOB or the value exceeds 2000 bytes
            if (targetIsBlob || bytes.length > 2000) {
                // For example, 1500 bytes bound to a RAW target column go through setBytes, while
                // 2500 bytes are streamed as a BLOB.
                stmt.setBlob(paramIndex, new ByteArrayInputStream(bytes));
            } else {
                stmt.setBytes(paramIndex, bytes);
            }
            return;
        }
        if (val instanceof Clob clob) {
            if (targetIsClob) {
                stmt.setClob(paramIndex, clob.getCharacterStream());
            } else {
                // For a non-CLOB target, the whole Clob is read into memory as one String, with
                // its length cast to int.
                String s = clob.getSubString(1, (int) clob.length());
                stmt.setString(paramIndex, s);
            }
            return;
        }
        if (val instanceof String str) {
            if (targetIsClob) {
                stmt.setClob(paramIndex, new StringReader(str));
                return;
            }
            // Bind strings longer than 32767 UTF-8 bytes as CLOB
            int utf8ByteLen = str.getBytes(StandardCharsets.UTF_8).length;
            // The limit counts UTF-8 bytes, not characters. For example, 20000 characters of two
            // bytes each make 40000 bytes and bind as a CLOB, while 30000 ASCII characters bind as
            // a plain string.
            if (utf8ByteLen > 32767) {
                stmt.setClob(paramIndex, new StringReader(str));
            } else {
                stmt.setString(paramIndex, str);
            }
            return;
        }

        // Fallback to base binder for standard types
        super.bindParameter(stmt, paramIndex, val, col);
    }
}
