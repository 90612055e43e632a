/*
 * A toolbar entry: the address it opens and its icon.
 */
package model;

public class ToolbarItem {
    public String url;
    public String icon;
}
