/*
 * Maps a database type to its SQL dialect: Oracle, MySQL, PostgreSQL or SQL Server. Each call
 * builds a new dialect, because OracleDialect caches the character set of the first database it
 * reads, and a shared instance would keep that value after the user switches servers. A null type
 * gives null, since there is no generic dialect.
 */
package com.valbetia.dbtools.datasyphon.core.database.common.dialect;

import com.valbetia.dbtools.datasyphon.core.database.mysql.dialect.MySqlDialect;
import com.valbetia.dbtools.datasyphon.core.database.oracle.dialect.OracleDialect;
import com.valbetia.dbtools.datasyphon.core.database.postgres.dialect.PostgresDialect;
import com.valbetia.dbtools.datasyphon.core.database.sqlserver.dialect.SqlServerDialect;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;

public final class DatabaseDialectFactory {

    private DatabaseDialectFactory() {
    }

    /**
     * Returns a new dialect for the type, or null when the type is null.
     */
    public static DatabaseDialect getDialect(DatabaseType type) {
        if (type == null) {
            return null;
        }
        return switch (type) {
            case ORACLE -> new OracleDialect();
            case MYSQL -> new MySqlDialect();
            case POSTGRESQL -> new PostgresDialect();
            case SQL_SERVER -> new SqlServerDialect();
        };
    }
}
