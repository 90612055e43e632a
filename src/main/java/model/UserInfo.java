package model;

public class UserInfo {
    public Object userDbId;
    public Object userStringId;
    public Object userName;
}
