/*
 * A menu entry: its title, the address it opens and its icon address.
 */
package model;

public class MenuItem {
    public String title;
    public String url;
    // 0: section header, 1: item
    public int type;
    public String iconUrl;
}
