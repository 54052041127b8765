// Stand-in for the JMessage IM SDK's GroupInfo (an IM group, not rebuilt): no server lists its
// members, so the list stays empty.
package cn.jpush.im.android.api.model;

import java.util.ArrayList;
import java.util.List;

public class GroupInfo {
    private final long groupId;
    private final List<UserInfo> members = new ArrayList<>();

    public GroupInfo(long groupId) {
        this.groupId = groupId;
    }

    public long getGroupID() {
        return groupId;
    }

    public List<UserInfo> getGroupMembers() {
        return members;
    }
}
