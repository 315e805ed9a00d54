/*
 * Singleton over the jcj_push.db file that keeps push records as ConversationEntity rows. They are
 * looked up by push type and user or checked for an existing conversation name. Each method wraps
 * the helper's database in a new DaoMaster and DaoSession, so no identity cache is kept between
 * calls. The helper is created in the constructor and re-created by the getters if it is null.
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

public class PushDao {

    private static PushDao mInstance = null;

    private DaoMaster.DevOpenHelper devOpenHelper;

    private PushDao() {
        devOpenHelper = new DaoMaster.DevOpenHelper(MyApplication.getAppInstance(), "jcj_push.db", null);
    }

    private SQLiteDatabase getReadableDatabase() {
        if (devOpenHelper == null) {
            devOpenHelper = new DaoMaster.DevOpenHelper(MyApplication.getAppInstance(), "jcj_push.db", null);
        }
        return devOpenHelper.getReadableDatabase();
    }

    private SQLiteDatabase getWritableDatabase() {
        if (devOpenHelper == null) {
            devOpenHelper = new DaoMaster.DevOpenHelper(MyApplication.getAppInstance(), "jcj_push.db", null);
        }
        return devOpenHelper.getWritableDatabase();
    }

    /**
     * The class lock keeps two threads from each creating an instance; OrderDao.getInstance takes
     * the same lock.
     */
    public static PushDao getInstance() {
        synchronized (PushDao.class) {
            if (mInstance == null) {
                mInstance = new PushDao();
            }
            return mInstance;
        }
    }

    public void insert(ConversationEntity entity) {
        DaoMaster daoMaster = new DaoMaster(getWritableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        // Writes the row at once and fills the entity's _id with the generated key.
        daoSession.insert(entity);//插入
    }

    public ConversationEntity queryByPushType(int pushType, String userID) {

        DaoMaster daoMaster = new DaoMaster(getReadableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        ConversationEntityDao dao = daoSession.getConversationEntityDao();

        String sql = "where pushType=? and userID=?";
        // pushType is passed as text, for example 2 becomes "2"; because pushType is an INTEGER
        // column, SQLite converts that text to a number before comparing. Only the first matching
        // row is returned, or null when none match.
        List<ConversationEntity> conversationEntities = dao.queryRaw(sql, "" + pushType, userID);

        if (conversationEntities.isEmpty()) {
            return null;
        }

        return conversationEntities.get(0);
    }

    /**
     * 根据 conversationName 查询
     */
    public boolean queryConversationName(ConversationEntity entity) {
        DaoMaster daoMaster = new DaoMaster(getReadableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        QueryBuilder<ConversationEntity> queryBuilder = daoSession.getConversationEntityDao().queryBuilder();
        // The result is true if at least one row has the same conversationName; the ascending sort
        // does not affect that answer.
        queryBuilder.where(ConversationEntityDao.Properties.ConversationName.eq(entity.getConversationName())).orderAsc(ConversationEntityDao.Properties.ConversationName);
        List<ConversationEntity> list = queryBuilder.list();
        return !list.isEmpty();
    }

    public List<ConversationEntity> queryAll() {
        DaoMaster daoMaster = new DaoMaster(getReadableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        ConversationEntityDao dao = daoSession.getConversationEntityDao();
        // Returns every stored push row as a new list.
        return dao.loadAll();
    }

    public void update(ConversationEntity entity) {
        DaoMaster daoMaster = new DaoMaster(getWritableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        // Updates the row whose _id matches the entity, so the entity must already have a key.
        daoSession.update(entity);
    }

    public void delete(ConversationEntity entity) {
        DaoMaster daoMaster = new DaoMaster(getWritableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        // Removes only the row with the entity's _id.
        daoSession.delete(entity);
    }

    public void deleteAll() {
        DaoMaster daoMaster = new DaoMaster(getWritableDatabase());
        DaoSession daoSession = daoMaster.newSession();
        // Clears every row from this database's table.
        daoSession.deleteAll(ConversationEntity.class);
    }

    public void close() {
        // Closes the helper's connection; a later getter call reopens it.
        devOpenHelper.close();
    }
}
