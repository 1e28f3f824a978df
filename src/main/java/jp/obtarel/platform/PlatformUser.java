/*
 * Wraps the SDK User delivered by PlatformProxy.getCurrentUser. The id, nickname and grade are
 * read from the wrapped object on every call.
 */
package jp.obtarel.platform;

import com.ralnevan.global.android.data.User;

public class PlatformUser
{
    public User User = null;

    public PlatformUser(User user)
    {
        this.User = user;
    }

    public String getId()
    {
        return User.getId();
    }

    public String getNickname()
    {
        return User.getNickname();
    }

    public int getGrade()
    {
        return User.getGrade();
    }
}
