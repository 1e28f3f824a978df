/*
 * Wraps a BalanceButton so code outside the SDK can enable, size, show and refresh it. Each method
 * forwards straight to the wrapped button.
 */
package jp.obtarel.platform;

import android.view.ViewGroup;

import com.ralnevan.global.android.bank.ui.BalanceButton;

public final class PlatformBalanceButton
{
    /**
     * Set by the constructor. PlatformProxy.getBalanceButton builds this wrapper from the button
     * the service returns. If it is null, every forwarding method throws.
     */
    public BalanceButton Button = null;

    public PlatformBalanceButton(BalanceButton button)
    {
        this.Button = button;
    }

    public void setClickable(boolean isClickable)
    {
        this.Button.setClickable(isClickable);
    }

    public void setLayoutParams(ViewGroup.LayoutParams layoutParams)
    {
        this.Button.setLayoutParams(layoutParams);
    }

    public void setVisibility(int visibility)
    {
        this.Button.setVisibility(visibility);
    }

    public void update()
    {
        this.Button.update();
    }
}
