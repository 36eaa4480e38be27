/*
 * Plain mutable holder for one notification's delay in milliseconds, id, texts, icon strings and
 * user info.
 */
package com.pellelix.ufm2;

public class NotificationData
{
    public long DelayMS;
    public int Id;
    public String Title;
    public String Text;
    public String SmallIcon;
    public String LargeIcon;

    public String UserInfo;
}
