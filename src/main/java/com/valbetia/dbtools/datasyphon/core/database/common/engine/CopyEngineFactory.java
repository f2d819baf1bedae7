/*
 * Chooses the copy engine for a task by the target database type: Oracle, MySQL and PostgreSQL
 * targets get their own engine, while SQL Server and any other or missing type run the shared
 * pipeline of AbstractCopyEngine under a named engine. The factory never throws and never starts
 * the engine; a config that cannot run still yields an engine whose run reports FAILED.
 */
package com.valbetia.dbtools.datasyphon.core.database.common.engine;

import com.valbetia.dbtools.datasyphon.core.database.mysql.engine.MySqlCopyEngine;
import com.valbetia.dbtools.datasyphon.core.database.oracle.engine.OracleCopyEngine;
import com.valbetia.dbtools.datasyphon.core.database.postgres.engine.PostgreSqlCopyEngine;
import com.valbetia.dbtools.datasyphon.core.engine.CopyProgressEvent;
import com.valbetia.dbtools.datasyphon.core.engine.CopyTaskConfig;
import com.valbetia.dbtools.datasyphon.core.engine.ErrorResolutionHandler;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;

import java.util.function.Consumer;

public final class CopyEngineFactory {

    private CopyEngineFactory() {
    }

    /**
     * Builds the engine for the target type of the config. The handler may be null, in which
     * case every failure is ignored and the run goes on.
     */
    public static CopyEngine createEngine(CopyTaskConfig config,
                                          Consumer<CopyProgressEvent> progressListener,
                                          ErrorResolutionHandler errorResolutionHandler) {
        DatabaseType targetType = config != null && config.getTargetConfig() != null
                ? config.getTargetConfig().getDatabaseType() : null;
        if (targetType == DatabaseType.ORACLE) {
            return new OracleCopyEngine(config, progressListener, errorResolutionHandler);
        }
        if (targetType == DatabaseType.MYSQL) {
            return new MySqlCopyEngine(config, progressListener, errorResolutionHandler);
        }
        if (targetType == DatabaseType.POSTGRESQL) {
            return new PostgreSqlCopyEngine(config, progressListener, errorResolutionHandler);
        }
        return new GenericCopyEngine(config, progressListener, errorResolutionHandler,
                targetType == DatabaseType.SQL_SERVER ? "SqlServerCopyEngine" : "GenericCopyEngine");
    }

    /**
     * Runs the shared pipeline unchanged; it only supplies the name shown in the STARTED message.
     */
    private static final class GenericCopyEngine extends AbstractCopyEngine {
        private final String engineName;

        GenericCopyEngine(CopyTaskConfig config, Consumer<CopyProgressEvent> progressListener,
                          ErrorResolutionHandler errorResolutionHandler, String engineName) {
            super(config, progressListener, errorResolutionHandler);
            this.engineName = engineName;
        }

        @Override
        protected String getEngineName() {
            return engineName;
        }
    }
}
