/*
 * Singleton over the jcj_conversation.db database that inserts, looks up by login account, updates
 * and deletes ConversationEntity rows. Each method wraps the helper's SQLiteDatabase in a new
 * DaoMaster and DaoSession, so no identity cache is kept between calls. The helper is created in
 * the constructor and re-created by the getters if it is null. close() shuts its connection, and
 * the next getter call reopens it through the same helper.
 */
package com.android.jcj.breedclient2.db;

import android.database.sqlite.SQLiteDatabase;

import com.android.jcj.breedclient2.application.MyApplication;
import com.android.jcj.breedclient2.dao.ConversationEntityDao;
import com.android.jcj.breedclient2.dao.DaoMaster;
import com.android.jcj.breedclient2.dao.DaoSession;
import com.entitys.ConversationEntity;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class ConversationDao {

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static ConversationDao mInstance = null;

    private DaoMaster.DevOpenHelper devOpenHelper;

    private ConversationDao() {
        // The application context comes from MyApplication, so the helper is not tied to any
        // activity; the null argument selects the default cursor factory.
        devOpenHelper = new DaoMaster.DevOpenHelper(MyApplication.getAppInstance(), "jcj_conversation.db", null);
    }

    private SQLiteDatabase getReadableDatabase() {
        if (devOpenHelper == null) {
            devOpenHelper = new DaoMaster.DevOpenHelper(MyApplication.getAppInstance(), "jcj_conversation.db", null);
        }
        return devOpenHelper.getReadableDatabase();
    }

    private SQLiteDatabase getWritableDatabase() {
        if (devOpenHelper == null) {
            devOpenHelper = new DaoMaster.DevOpenHelper(MyApplication.getAppInstance(), "jcj_conversation.db", null);
        }
        return devOpenHelper.getWritableDatabase();
    }

    /**
     * Synchronizing on the class object keeps two threads from each creating an instance.
     */
    public static ConversationDao getInstance() {
        synchronized (ConversationDao.class) {
            if (mInstance == null) {
                mInstance = new ConversationDao();
            }
            return mInstance;
        }
    }

    public void insert(ConversationEntity entity) {
        // Every call builds a fresh master and session, so the insert writes straight to the
        // database, and the entity's _id is filled from the new row id.
        DaoMaster daoMaster = new DaoMaster(getWritableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        daoSession.insert(entity);//插入
    }

    public ConversationEntity queryAppLogin(String loginAccount) {

        DaoMaster daoMaster = new DaoMaster(getReadableDatabase());
        ConversationEntityDao dao = daoMaster.newSession().getConversationEntityDao();

        // queryRaw appends this clause to a SELECT over the table and binds loginAccount to the
        // placeholder; only the first matching row is returned, or null when none match.
        String sql = "where loginAccount=?";
        List<ConversationEntity> conversationEntities = dao.queryRaw(sql, loginAccount);

        if (conversationEntities.isEmpty()) {
            return null;
        }

        return conversationEntities.get(0);
    }

    public String queryConversationID(String loginAccount) {
        DaoMaster daoMaster = new DaoMaster(getReadableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        QueryBuilder<ConversationEntity> queryBuilder = daoSession.getConversationEntityDao().queryBuilder();
        // Sorting by LoginAccount, the column being matched, puts no order among equal matches, so
        // which row's conversationID is returned follows SQLite's result order.
        queryBuilder.where(ConversationEntityDao.Properties.LoginAccount.eq(loginAccount)).orderAsc(ConversationEntityDao.Properties.LoginAccount);
        List<ConversationEntity> list = queryBuilder.list();
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0).getConversationID();
    }

    public List<ConversationEntity> queryAll() {
        DaoMaster daoMaster = new DaoMaster(getReadableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        ConversationEntityDao dao = daoSession.getConversationEntityDao();
        // loadAll returns every row in the table as a new list.
        return dao.loadAll();
    }

    public void update(ConversationEntity entity) {
        DaoMaster daoMaster = new DaoMaster(getWritableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        // The row is matched by _id, so the entity must carry one, for example from a query or
        // from a prior insert.
        daoSession.update(entity);
    }

    public void deleteByLoginAccount(String loginAccount) {
        DaoMaster daoMaster = new DaoMaster(getReadableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        ConversationEntityDao dao = daoSession.getConversationEntityDao();
        String sql = "where loginAccount=?";
        // Only the first row with this login account is deleted; any further rows with the same
        // account remain.
        List<ConversationEntity> conversationEntities = dao.queryRaw(sql, loginAccount);
        if (conversationEntities.isEmpty()) {
            return;
        }
        daoSession.delete(conversationEntities.get(0));
    }

    public void deleteAll() {
        DaoMaster daoMaster = new DaoMaster(getWritableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        // Removes every row from CONVERSATION_ENTITY in this database file.
        daoSession.deleteAll(ConversationEntity.class);
    }

    public void close() {
        devOpenHelper.close();
    }
}
