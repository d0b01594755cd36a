package io.abit.alerter2.object;

/**
 * The logged-in user as the server's Login answer gives it. PushId is the push client id that the
 * push SDK hands over; it is sent with every summary request.
 */
public class User {
    public String UserName;
    public String Uid;
    public String Token;
    public String PushId;
}
