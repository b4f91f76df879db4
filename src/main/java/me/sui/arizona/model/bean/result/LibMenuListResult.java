/*
 * Only the nested Menu type carries data, because the outer class declares no fields. A Menu pairs
 * a JSON key with its display text. LibMenuAdapter uses valueKey both to find the category's
 * documents and, after stripping non-digits, to get the category number.
 */
package me.sui.arizona.model.bean.result;

/**
 * 文库分类菜单。LibraryFragment按2005回复的body键(category1...)生成Menu，存入session.menuList。
 */
public class LibMenuListResult {

    public static class Menu {
        /** 从0起连续编号 */
        private int id;
        /** body中的键，如"category1" */
        private String valueKey;
        /** 显示的分类名 */
        private String text;

        public void setId(int id) {
            this.id = id;
        }

        public String getValueKey() {
            return valueKey;
        }

        public void setValueKey(String valueKey) {
            this.valueKey = valueKey;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
