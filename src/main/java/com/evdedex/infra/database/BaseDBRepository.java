/*
 * Base for table repositories: each instance builds its own DBUtilities on the shared database
 * helper and binds it to the given table name.
 */
package com.evdedex.infra.database;

public abstract class BaseDBRepository {

    private final DBUtilities dbUtilities;

    public BaseDBRepository(String tableName) {
        dbUtilities = new DBUtilities(DatabaseManager.getInstance().getDBHelper());

        dbUtilities.init(tableName);
    }

    protected DBUtilities getDB() {
        return dbUtilities;
    }
}
