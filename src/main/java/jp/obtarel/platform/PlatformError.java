/*
 * Wraps an SDK Error and exposes its code and description. Both getters read the public Error
 * field, so that field must be non-null.
 */
package jp.obtarel.platform;

public class PlatformError
{
    public com.ralnevan.global.android.lang.Error Error = null;
	
    public PlatformError(com.ralnevan.global.android.lang.Error error)
    {
        this.Error = error;
    }
	
    public int getCode()
    {
        return Error.getCode();
    }
	
    public String getDescription()
    {
        return Error.getDescription();
    }
}
