package model;

/**
 * A saved page: its title, its address and its favicon location.
 */
public class BookmarkItem {
    public String title;
    public String link;
    // favicon address without the scheme: host + "/favicon.ico"
    public String image;
}
