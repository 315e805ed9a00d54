/*
 * Singleton over the jcj_order.db file that stores orders as ConversationEntity rows in its own
 * CONVERSATION_ENTITY table, looked up by orderId. Like the other DAOs here, each method opens a
 * new DaoMaster and DaoSession on the helper's database, so nothing is cached between calls.
 * Because the file is separate, rows written here are not seen by ConversationDao or PushDao.
 */
package com.android.jcj.breedclient2.db;

import android.database.sqlite.SQLiteDatabase;

import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.dao.ConversationEntityDao;
import com.android.jcj.breedclient2.dao.DaoMaster;
import com.android.jcj.breedclient2.dao.DaoSession;
import com.entitys.ConversationEntity;

import java.util.List;

/**
 * 订单数据库操作
 */

public class OrderDao {

    /**
     * Created lazily inside getInstance under a class-object lock.
     */
    private static OrderDao mInstance;

    private DaoMaster.DevOpenHelper devOpenHelper;

    private OrderDao() {
        devOpenHelper = new DaoMaster.DevOpenHelper(MyApplication.getAppInstance(), "jcj_order.db", null);
    }

    private SQLiteDatabase getReadableDatabase() {
        if (devOpenHelper == null) {
            devOpenHelper = new DaoMaster.DevOpenHelper(MyApplication.getAppInstance(), "jcj_order.db", null);
        }
        return devOpenHelper.getReadableDatabase();
    }

    private SQLiteDatabase getWritableDatabase() {
        if (devOpenHelper == null) {
            devOpenHelper = new DaoMaster.DevOpenHelper(MyApplication.getAppInstance(), "jcj_order.db", null);
        }
        return devOpenHelper.getWritableDatabase();
    }

    public static OrderDao getInstance() {
        // The lock is PushDao's class object, so creating this instance and creating PushDao's
        // instance share one monitor.
        synchronized (PushDao.class) {
            if (mInstance == null) {
                mInstance = new OrderDao();
            }
            return mInstance;
        }
    }

    public void insert(ConversationEntity entity) {
        // A fresh session per call writes the row straight away and fills the entity's _id with
        // the new row id.
        DaoMaster daoMaster = new DaoMaster(getWritableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        daoSession.insert(entity);//插入
    }

    public ConversationEntity queryByOrdId(String orderId) {

        DaoMaster daoMaster = new DaoMaster(getReadableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        ConversationEntityDao dao = daoSession.getConversationEntityDao();

        String sql = "where orderId=?";
        // Concatenation turns a null orderId into the text "null", so the query then matches only
        // rows whose orderId is that text; the first match is returned, or null when none match.
        List<ConversationEntity> conversationEntities = dao.queryRaw(sql, "" + orderId);

        if (conversationEntities.isEmpty()) {
            return null;
        }

        return conversationEntities.get(0);
    }

    public List<ConversationEntity> queryAll() {
        DaoMaster daoMaster = new DaoMaster(getReadableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        ConversationEntityDao dao = daoSession.getConversationEntityDao();
        return dao.loadAll();
    }

    public void update(ConversationEntity entity) {
        DaoMaster daoMaster = new DaoMaster(getWritableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        // The row is found by the entity's _id, which must already be set.
        daoSession.update(entity);
    }

    public void delete(ConversationEntity entity) {
        DaoMaster daoMaster = new DaoMaster(getWritableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        // Deletes by _id, so only the row with that key is removed.
        daoSession.delete(entity);
    }

    public void deleteAll() {
        DaoMaster daoMaster = new DaoMaster(getWritableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        // Clears the table in jcj_order.db only; the other database files are untouched.
        daoSession.deleteAll(ConversationEntity.class);
    }

    public void close() {
        // Closes the helper's connection; a later call reopens it through the same helper.
        devOpenHelper.close();
    }
}
