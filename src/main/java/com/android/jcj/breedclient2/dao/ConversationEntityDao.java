/*
 * Maps ConversationEntity objects to rows of the CONVERSATION_ENTITY SQLite table through the
 * hooks greenDAO's AbstractDao calls. createTable and dropTable manage the schema. bindValues
 * writes an entity into an insert or update statement. readKey and readEntity turn a cursor row
 * back into a key or an entity, and updateKeyAfterInsert stores the generated row id on the
 * entity. The column order in Properties, createTable, bindValues and readEntity must agree:
 * property index n is bind parameter n+1 and cursor column offset+n, so adding or moving a column
 * means changing all four together.
 */
package com.android.jcj.breedclient2.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.entitys.ConversationEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CONVERSATION_ENTITY".
*/
public class ConversationEntityDao extends AbstractDao<ConversationEntity, Long> {

    public static final String TABLENAME = "CONVERSATION_ENTITY";

    /**
     * Properties of entity ConversationEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Only _id is flagged as primary key, which is why the key type of this DAO is Long.
         */
        public final static Property _id = new Property(0, Long.class, "_id", true, "_id");
        public final static Property ConversationID = new Property(1, String.class, "conversationID", false, "conversationID");
        public final static Property UserID = new Property(2, String.class, "userID", false, "userID");
        public final static Property PushType = new Property(3, int.class, "pushType", false, "pushType");
        public final static Property BadgeNumber = new Property(4, int.class, "badgeNumber", false, "badgeNumber");
        public final static Property ConversationName = new Property(5, String.class, "conversationName", false, "conversationName");
        public final static Property LoginAccount = new Property(6, String.class, "loginAccount", false, "loginAccount");
        public final static Property HeaderUrl = new Property(7, String.class, "headerUrl", false, "headerUrl");
        public final static Property OrderId = new Property(8, String.class, "orderId", false, "orderId");
        /**
         * Unlike the other columns, totalTime and remainTime use upper-case column names, so raw
         * SQL must say TOTAL_TIME and REMAIN_TIME while property-based queries resolve the name on
         * their own.
         */
        public final static Property TotalTime = new Property(9, long.class, "totalTime", false, "TOTAL_TIME");
        public final static Property RemainTime = new Property(10, long.class, "remainTime", false, "REMAIN_TIME");
    }

    /**
     * Constructor without a session, kept for the AbstractDao contract; DaoSession uses the
     * two-argument form.
     */
    public ConversationEntityDao(DaoConfig config) {
        super(config);
    }
    
    public ConversationEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the CREATE succeeds on a database that already has the table; with
        // false it fails there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CONVERSATION_ENTITY\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: _id
                "\"conversationID\" TEXT," + // 1: conversationID
                "\"userID\" TEXT," + // 2: userID
                "\"pushType\" INTEGER NOT NULL ," + // 3: pushType
                "\"badgeNumber\" INTEGER NOT NULL ," + // 4: badgeNumber
                "\"conversationName\" TEXT," + // 5: conversationName
                "\"loginAccount\" TEXT," + // 6: loginAccount
                "\"headerUrl\" TEXT," + // 7: headerUrl
                "\"orderId\" TEXT," + // 8: orderId
                "\"TOTAL_TIME\" INTEGER NOT NULL ," + // 9: totalTime
                "\"REMAIN_TIME\" INTEGER NOT NULL );"); // 10: remainTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONVERSATION_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ConversationEntity entity) {
        // The statement is reused across entities, so bindings are cleared first; any nullable
        // field skipped below is then bound as SQL NULL instead of keeping the previous entity's
        // value.
        stmt.clearBindings();
 
        // A null id is left unbound, so on insert SQLite assigns the next AUTOINCREMENT key, which
        // then comes back through updateKeyAfterInsert.
        Long id = entity.get_id();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String conversationID = entity.getConversationID();
        if (conversationID != null) {
            stmt.bindString(2, conversationID);
        }
 
        String userID = entity.getUserID();
        if (userID != null) {
            stmt.bindString(3, userID);
        }
        // pushType, badgeNumber, totalTime and remainTime are primitives, so they are always
        // bound, matching their NOT NULL columns.
        stmt.bindLong(4, entity.getPushType());
        stmt.bindLong(5, entity.getBadgeNumber());
 
        String conversationName = entity.getConversationName();
        if (conversationName != null) {
            stmt.bindString(6, conversationName);
        }
 
        String loginAccount = entity.getLoginAccount();
        if (loginAccount != null) {
            stmt.bindString(7, loginAccount);
        }
 
        String headerUrl = entity.getHeaderUrl();
        if (headerUrl != null) {
            stmt.bindString(8, headerUrl);
        }
 
        String orderId = entity.getOrderId();
        if (orderId != null) {
            stmt.bindString(9, orderId);
        }
        stmt.bindLong(10, entity.getTotalTime());
        stmt.bindLong(11, entity.getRemainTime());
    }

    /**
     * Same binding as the DatabaseStatement variant for the raw Android statement type; both must
     * stay identical in order and null handling.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ConversationEntity entity) {
        stmt.clearBindings();
 
        Long id = entity.get_id();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String conversationID = entity.getConversationID();
        if (conversationID != null) {
            stmt.bindString(2, conversationID);
        }
 
        String userID = entity.getUserID();
        if (userID != null) {
            stmt.bindString(3, userID);
        }
        stmt.bindLong(4, entity.getPushType());
        stmt.bindLong(5, entity.getBadgeNumber());
 
        String conversationName = entity.getConversationName();
        if (conversationName != null) {
            stmt.bindString(6, conversationName);
        }
 
        String loginAccount = entity.getLoginAccount();
        if (loginAccount != null) {
            stmt.bindString(7, loginAccount);
        }
 
        String headerUrl = entity.getHeaderUrl();
        if (headerUrl != null) {
            stmt.bindString(8, headerUrl);
        }
 
        String orderId = entity.getOrderId();
        if (orderId != null) {
            stmt.bindString(9, orderId);
        }
        stmt.bindLong(10, entity.getTotalTime());
        stmt.bindLong(11, entity.getRemainTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null when the _id column is NULL, for example in a row that has not been given a
        // key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public ConversationEntity readEntity(Cursor cursor, int offset) {
        // The offset lets the entity start anywhere in a wider row; with offset 3, _id is read
        // from column 3 and remainTime from column 13. The arguments follow the order of the
        // constructor's parameters.
        ConversationEntity entity = new ConversationEntity(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // conversationID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // userID
            cursor.getInt(offset + 3), // pushType
            cursor.getInt(offset + 4), // badgeNumber
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // conversationName
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // loginAccount
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // headerUrl
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // orderId
            cursor.getLong(offset + 9), // totalTime
            cursor.getLong(offset + 10) // remainTime
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, ConversationEntity entity, int offset) {
        // Refreshes an existing instance in place with the same column mapping as the
        // constructor-based readEntity, so any cached object reflects the current row.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setConversationID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserID(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPushType(cursor.getInt(offset + 3));
        entity.setBadgeNumber(cursor.getInt(offset + 4));
        entity.setConversationName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLoginAccount(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setHeaderUrl(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setOrderId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setTotalTime(cursor.getLong(offset + 9));
        entity.setRemainTime(cursor.getLong(offset + 10));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(ConversationEntity entity, long rowId) {
        // Writing rowId back onto the entity lets a later update or delete of the same object find
        // its row by _id.
        entity.set_id(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(ConversationEntity entity) {
        // Null-safe, returning null both for a null entity and for one without an id.
        if(entity != null) {
            return entity.get_id();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ConversationEntity entity) {
        // Expects a non-null entity; true once an id has been set, either by the caller or by
        // updateKeyAfterInsert.
        return entity.get_id() != null;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true allows update() on this table; a false value would make greenDAO reject
        // updates.
        return true;
    }

}
