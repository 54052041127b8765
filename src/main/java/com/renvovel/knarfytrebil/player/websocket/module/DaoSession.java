/*
 * Builds a greenDAO session that exposes one DAO, MessageInfoDao, for MessageInfo entities. The
 * constructor copies that DAO's config from the supplied map, gives the copy an identity scope of
 * the requested type, builds the DAO on it and registers it with the base session. clear empties
 * that identity scope.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final MessageInfoDao messageInfoDao;

    private final DaoConfig messageInfoDaoConfig;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // The map must hold an entry for MessageInfoDao, otherwise get returns null and clone
        // throws NullPointerException. The identity scope is set on the clone, not on the map's
        // entry.
        messageInfoDaoConfig = daoConfigMap.get(MessageInfoDao.class).clone();
        messageInfoDaoConfig.initIdentityScope(type);

        messageInfoDao = new MessageInfoDao(messageInfoDaoConfig, this);

        registerDao(MessageInfo.class, messageInfoDao);
    }
    
    public void clear() {
        messageInfoDaoConfig.clearIdentityScope();
    }

    public MessageInfoDao getMessageInfoDao() {
        return messageInfoDao;
    }

}
