/*
 * Holds one helper's role, phone, response flag, location and name, and converts it to
 * FriendsData, mapping type "doc" to the doctor status, "vol" to volunteer and any other value to
 * the user status.
 */
package hl.doctor.helper;

import hl.doctor.friends.bean.FriendsData;
import hl.doctor.utils.ConstantUtils;

public class HelperData {
    public String type;//类型
    public String tel;
    public boolean isRespond;//已响应
    public double lat;
    public double lon;
    public String user;

    public FriendsData toFriendsData() {
        FriendsData friendsData = new FriendsData();
        friendsData.setName(this.user);
        friendsData.setTel(this.tel);
        // type must be non-null, because equals is called on it directly.
        friendsData.setStatus(this.type.equals("doc") ? ConstantUtils.STATUS_DOCTOR : (this.type.equals("vol") ? ConstantUtils.STATUS_VOLUNTEER : ConstantUtils.STATUS_USER));
        return friendsData;
    }
}
