/*
 * Maps a database type to the metadata extractor used for it. Oracle, PostgreSQL, MySQL and SQL
 * Server each get one shared instance, created when the class loads. Any other type, and null,
 * gets the generic JDBC extractor.
 */
package com.valbetia.dbtools.datasyphon.core.database.common.metadata;

import com.valbetia.dbtools.datasyphon.core.database.mysql.metadata.MySqlMetadataExtractor;
import com.valbetia.dbtools.datasyphon.core.database.oracle.metadata.OracleMetadataExtractor;
import com.valbetia.dbtools.datasyphon.core.database.postgres.metadata.PostgreSqlMetadataExtractor;
import com.valbetia.dbtools.datasyphon.core.database.sqlserver.metadata.SqlServerMetadataExtractor;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Factory class to get the appropriate vendor-aware database metadata extractor.
 * <p>
 * Returns implementations of {@link MetadataExtractor} based on the configured
 * {@link DatabaseType}, defaulting to the generic JDBC {@link BaseMetadataExtractor}.
 */
public final class MetadataExtractorFactory {

    /**
     * EnumMap keyed by type; it is filled only in the static block and only read afterwards, so
     * every call for a mapped type returns the same instance.
     */
    private static final Map<DatabaseType, MetadataExtractor> EXTRACTORS = new EnumMap<>(DatabaseType.class);

    static {
        EXTRACTORS.put(DatabaseType.ORACLE, new OracleMetadataExtractor());
        EXTRACTORS.put(DatabaseType.POSTGRESQL, new PostgreSqlMetadataExtractor());
        EXTRACTORS.put(DatabaseType.MYSQL, new MySqlMetadataExtractor());
        EXTRACTORS.put(DatabaseType.SQL_SERVER, new SqlServerMetadataExtractor());
    }

    /**
     * Prevents instantiation of this static factory class.
     */
    private MetadataExtractorFactory() {
    }

    /**
     * Retrieves the specific metadata extractor implementation corresponding to the
     * target database platform.
     *
     * @param databaseType the database platform type
     * @return a fully initialized MetadataExtractor instance
     */
    public static MetadataExtractor getExtractor(DatabaseType databaseType) {
        // Null and unmapped types are not errors: each such call builds a new
        // BaseMetadataExtractor instead of reusing one.
        if (databaseType == null) {
            return new BaseMetadataExtractor();
        }
        MetadataExtractor extractor = EXTRACTORS.get(databaseType);
        return extractor != null ? extractor : new BaseMetadataExtractor();
    }

}
