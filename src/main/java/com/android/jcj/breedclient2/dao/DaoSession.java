/*
 * Holds the one ConversationEntityDao for a database connection. The constructor clones the shared
 * config for that DAO and gives the copy an identity scope of the requested type. It then builds
 * the DAO against this session and registers it, so session-level insert, update and delete calls
 * on ConversationEntity reach it. clear() empties that identity scope.
 */
package com.android.jcj.breedclient2.dao;

import com.entitys.ConversationEntity;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * @see AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig conversationEntityDaoConfig;

    private final ConversationEntityDao conversationEntityDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope apart from other sessions built from the
        // same config map.
        conversationEntityDaoConfig = daoConfigMap.get(ConversationEntityDao.class).clone();
        conversationEntityDaoConfig.initIdentityScope(type);

        conversationEntityDao = new ConversationEntityDao(conversationEntityDaoConfig, this);

        registerDao(ConversationEntity.class, conversationEntityDao);
    }
    
    public void clear() {
        conversationEntityDaoConfig.clearIdentityScope();
    }

    public ConversationEntityDao getConversationEntityDao() {
        return conversationEntityDao;
    }

}
