/*
 * The signed-in user's database id, string id and display name.
 */
package model;

public class UserInfo {
    public String userDbId;
    public String userStringId;
    public String userName;
}
