/*
 * Maps the body of login and registration replies: a token plus the user record. User has only
 * getters, so its values come from Gson parsing. Item.setId is the single setter in this
 * structure.
 */
package me.sui.arizona.model.bean.result;

/**
 * 登录(1003)和注册(1002)回复的body：{"token":"...","info":{用户}}
 */
public class LoginResult {
    private String token;
    private User info;

    public String getToken() {
        return token;
    }

    public User getInfo() {
        return info;
    }

    /**
     * 用户信息。登录时存为"UserInfoJson"，修改信息(1011)回复的body也是这个对象。
     * 没有设置过的school、majorGroup、building为null。
     */
    public static class User {
        /**
         * Sent by EditCommentActivity as the string form of this int, e.g. 42 becomes "42".
         */
        private int id;
        private String cellphone;
        private String nickName;
        private String avatar;
        /**
         * An int field, so a missing key parses to 0, while the object fields below stay null
         * instead.
         */
        private int startYear;
        private String room;
        private Item school;
        private Item majorGroup;
        private Item building;

        public int getId() {
            return id;
        }

        public String getCellphone() {
            return cellphone;
        }

        public String getNickName() {
            return nickName;
        }

        public String getAvatar() {
            return avatar;
        }

        public int getStartYear() {
            return startYear;
        }

        public String getRoom() {
            return room;
        }

        public Item getSchool() {
            return school;
        }

        public Item getMajorGroup() {
            return majorGroup;
        }

        public Item getBuilding() {
            return building;
        }

        /** 学校、专业、楼栋都只有id和name */
        public static class Item {
            /**
             * Defaults to 0 when the key is absent.
             */
            private int id;
            private String name;

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public String getName() {
                return name;
            }
        }
    }
}
