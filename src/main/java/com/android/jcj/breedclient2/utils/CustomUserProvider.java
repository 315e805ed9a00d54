/*
 * Answers the chat kit's profile requests. fetchProfiles asks findUser about each requested id and
 * hands every match to the callback in a single call with a null error. findUser tries
 * MyApplication.partUsers first. It then compares the id with the login's own id and with each
 * company's user id, and builds a profile from the login's nick name and photo.
 */
package com.android.jcj.breedclient2.utils;

import cn.leancloud.chatkit.LCChatKitUser;
import cn.leancloud.chatkit.LCChatProfileProvider;
import cn.leancloud.chatkit.LCChatProfilesCallBack;

import com.android.jcj.breedclient2.application.MyApplication;
import com.entitys.LoginEntity;
import com.entitys.UserCompanyEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat profiles for user ids: the users put in MyApplication.partUsers, and the logged-in person
 * (LoginEntity: nick name and photo) under the user id of each of its companies. Other ids get no
 * profile, so the chat screens show the id itself.
 */
public class CustomUserProvider implements LCChatProfileProvider {

    private static CustomUserProvider customUserProvider;

    /**
     * Synchronized so that two threads asking at the same time cannot each build an instance.
     */
    public synchronized static CustomUserProvider getInstance() {
        if (null == customUserProvider) {
            customUserProvider = new CustomUserProvider();
        }
        return customUserProvider;
    }

    private CustomUserProvider() {
    }

    @Override
    public void fetchProfiles(List<String> userIdList, LCChatProfilesCallBack profilesCallBack) {
        List<LCChatKitUser> userList = new ArrayList<LCChatKitUser>();
        // Ids without a match are dropped, so the list given to done can be shorter than
        // userIdList and keeps its order. An empty input gives an empty list.
        for (String userId : userIdList) {
            LCChatKitUser user = findUser(userId);
            if (user != null) {
                userList.add(user);
            }
        }
        profilesCallBack.done(userList, null);
    }

    private LCChatKitUser findUser(String userId) {
        if (userId == null) {
            return null;
        }
        // The first equal id in partUsers wins, even over a match with the login below.
        for (LCChatKitUser user : MyApplication.getAppInstance().partUsers) {
            if (userId.equals(user.getUserId())) {
                return user;
            }
        }
        LoginEntity login = LoginEntity.getInstance();
        // Example: with login id "u1" and companies "c1" and "c2", the ids "u1", "c1" and "c2" all
        // get the same nick name and photo, while "c3" gets null.
        boolean own = userId.equals(login.getUserID());
        List<UserCompanyEntity> companies = login.getUserCompanyEntities();
        // A null company list skips the loop, so only the login's own id can match.
        if (!own && companies != null) {
            for (UserCompanyEntity company : companies) {
                if (userId.equals(company.getUserID())) {
                    own = true;
                    break;
                }
            }
        }
        return own ? new LCChatKitUser(userId, login.getNickName(), login.getPhoto()) : null;
    }
}
